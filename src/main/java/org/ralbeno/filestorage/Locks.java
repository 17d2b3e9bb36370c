package org.ralbeno.filestorage;

/**
 * A fixed set of lock objects; an id always gets the same one, ids that share it wait on each
 * other.
 */
public class Locks {
	private final Object[] locks;

	public Locks(int count) {
		locks = new Object[count];
		for (int i = 0; i < count; i++) {
			locks[i] = new Object();
		}
	}

	public Object getLock(long id) {
		return locks[Math.floorMod(id, locks.length)];
	}
}
