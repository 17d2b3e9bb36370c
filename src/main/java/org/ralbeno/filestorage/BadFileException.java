/*
 * Checked exception raised when a stored file fails its checks, optionally with a cause.
 */
package org.ralbeno.filestorage;

public class BadFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadFileException(String message) {
		super(message);
	}

	public BadFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
