/*
 * Serves the remote file operations by delegating to a FileStorage. Save, delete, get and
 * scaled-image calls each bump a call counter first and a success counter only when storage
 * reports true or returns data; their exceptions are logged at warning level and turned into false
 * or null. Scaling reads one stored chunk, shrinks it with ImageUtils and re-encodes it as JPEG.
 * The constructor also sets up CaptureUtil from the ffmpeg properties.
 */
package org.ralbeno.fileserver.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralbeno.fileserver.FileService;
import org.ralbeno.filestorage.FileStorage;

public class FileServiceImpl extends UnicastRemoteObject implements FileService {
	private static final Logger LOGGER = Logger.getLogger(FileServiceImpl.class.getName());
	private static final long serialVersionUID = 1L;

	public static String KEY_FFMPEG_PATH = "ffmpeg.path";
	public static String KEY_FFMPEG_TEMPDIR = "ffmpeg.tempdir";

	private FileStorage storage;
	private final long startTime = System.currentTimeMillis();

	/**
	 * Each pair counts every invocation, then only those where storage returned true or non-null
	 * data.
	 */
	private AtomicLong funcSaveFile = new AtomicLong();
	private AtomicLong funcSaveFileSuccess = new AtomicLong();

	private AtomicLong funcDeleteFile = new AtomicLong();
	private AtomicLong funcDeleteFileSuccess = new AtomicLong();

	private AtomicLong funcGetFile = new AtomicLong();
	private AtomicLong funcGetFileSuccess = new AtomicLong();

	private AtomicLong funcGetScaledImage = new AtomicLong();
	private AtomicLong funcGetScaledImageSuccess = new AtomicLong();

	private AtomicLong funcGetVideoPreview = new AtomicLong();
	private AtomicLong funcGetVideoPreviewSuccess = new AtomicLong();
	
	/**
	 * The UnicastRemoteObject constructor exports this object for RMI; the ffmpeg temp directory
	 * defaults to ./temp/ when the property is absent.
	 */
	public FileServiceImpl(FileStorage storage, Properties properties) throws RemoteException {
		this.storage = storage;
		CaptureUtil.init(properties.getProperty(KEY_FFMPEG_PATH), properties.getProperty(KEY_FFMPEG_TEMPDIR, "./temp/"));
	}
	
	@Override
	public String testConnection() {
		return new Date().toString();
	}

	/**
	 * Any exception is logged and reported as false, the same answer as a write that storage
	 * refused.
	 */
	public boolean saveFile(long id, List<byte[]> bytes) {
		funcSaveFile.incrementAndGet();
		try {
			boolean result = storage.saveFile(id, bytes);
			if (result) {
				funcSaveFileSuccess.incrementAndGet();
			}
			return result;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "", ex);
		}
		return false;
	}

	/**
	 * Deleting an id with no stored file counts as success, because FileStorage.removeFile returns
	 * true for a missing file.
	 */
	@Override
	public boolean deleteFile(long id) {
		funcDeleteFile.incrementAndGet();
		try {
			boolean result = storage.removeFile(id);
			if (result) {
				funcDeleteFileSuccess.incrementAndGet();
			}
			return result;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "", ex);
		}
		return false;
	}

	/**
	 * Null covers a missing file, a bad header, a missing chunk and a read failure alike; only the
	 * log tells them apart.
	 */
	@Override
	public byte[] getFile(long id, int index) {
		funcGetFile.incrementAndGet();
		try {
			byte[] result = storage.getFile(id, index);
			if (result != null) {
				funcGetFileSuccess.incrementAndGet();
			}
			return result;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "", ex);
		}
		return null;
	}

	/**
	 * A missing file returns null before the success counter is touched; the result is JPEG
	 * whatever format was stored.
	 */
	@Override
	public byte[] getScaledImage(long id, int index, int width, int height) {
		funcGetScaledImage.incrementAndGet();
		try {
			byte[] bytes = storage.getFile(id, index);
			if (bytes == null) {
				return null;
			}

			BufferedImage image = ImageUtils.createBufferedImage(bytes);
			image = ImageUtils.createThumbnail(image, width, height);
			bytes = ImageUtils.writeJPEG(new ByteArrayOutputStream(), image).toByteArray();
			if (bytes != null) {
				funcGetScaledImageSuccess.incrementAndGet();
			}
			return bytes;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "cant get scaled image. fileId=" + id, ex);
		}
		return null;
	}

	@Override
	public String getLocalFilename(long id) {
		return storage.getFileName(id);
	}
	
	/**
	 * Splits a millisecond span into days and hours:minutes:seconds, e.g. 90,061,000 ms gives
	 * 90,061 s, 1,501 min, 25 h and 1 day, printed as 01 01:01:01.
	 */
	public static String toTime(long milis) {
		long seconds = milis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		long hour = hours % 24;
		long minute = minutes % 60;
		long second = seconds % 60;

		return digit2(days) + " " + digit2(hour) + ":"
				+ digit2(minute) + ":" + digit2(second);
	}

	/**
	 * Pads only values below ten, so 123 days prints as 123.
	 */
	private static String digit2(long x) {
		return x < 10 ? "0" + x : "" + x;
	}
	
	private static String doubleToString2(double r) {
		return String.format("%.2f", r).replace(',', '.');
	}	
}
