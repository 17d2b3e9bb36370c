/*
 * Accumulates how many operations ran and how long they took, in total and for the current period;
 * a shared scheduler resets the period figures every ten minutes for each counter made through
 * create. Durations are kept in whole milliseconds, and reads and updates synchronize on the
 * counter.
 */
package org.ralbeno.filestorage;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TimeCounter implements Serializable {
	private static final long serialVersionUID = 1L;

	private long periodStart = System.currentTimeMillis();

	private long countPeriod;
	private long count;

	private long timePeriod;
	private long time;

	/**
	 * Truncates to milliseconds, so 1,999,999 ns adds 1 ms and any call under 1 ms adds 0 while
	 * still being counted.
	 */
	public void trackTimeNano(long duration) {
		trackTime(TimeUnit.NANOSECONDS.toMillis(duration));
	}

	public synchronized void trackTime(long duration) {
		count++;
		countPeriod++;
		time += duration;
		timePeriod += duration;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized double getAverageDuration() {
		return count > 0 ? (1.0 * time / count) : 0;
	}

	public synchronized double getAverageDurationPeriod() {
		return countPeriod > 0 ? (1.0 * timePeriod / countPeriod) : 0;
	}

	/**
	 * Scales the period count to one second, e.g. 300 calls over 60,000 ms give 5.0; a zero
	 * elapsed time is taken as 1 ms so the division stays defined.
	 */
	public synchronized double getCountPerSec() {
		long diff = System.currentTimeMillis() - periodStart;
		if (diff == 0) {
			diff = 1;
		}
		return 1.0 * countPeriod * TimeUnit.SECONDS.toMillis(1) / diff;
	}

	private synchronized void afterPeriod() {
		periodStart = System.currentTimeMillis();
		countPeriod = 0;
		timePeriod = 0;
	}

	/**
	 * Private so counters are made only through create and therefore always have a reset
	 * scheduled.
	 */
	private TimeCounter() {
	}

	// a daemon thread, so that a program using FileStorage as a library still ends
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TimeCounter");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * The first reset runs at once, then every ten minutes on the shared thread.
	 */
	public static TimeCounter create() {
		final TimeCounter c = new TimeCounter();
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				c.afterPeriod();
			}
		}, 0, 10, TimeUnit.MINUTES);
		return c;
	}
}
