/*
 * Maps a file id to the directory that holds its file.
 */
package org.ralbeno.filestorage;

public interface DirectorySelector {
	public String getDirectory(long fileId);
}
