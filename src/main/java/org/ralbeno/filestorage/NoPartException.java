/*
 * Thrown when a chunk index is at or beyond a stored file's chunk count.
 */
package org.ralbeno.filestorage;

public class NoPartException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoPartException(long id, int count, int index) {
		super("no part in file [id=" + id + ", count=" + count + ", index" + index);
	}
}
