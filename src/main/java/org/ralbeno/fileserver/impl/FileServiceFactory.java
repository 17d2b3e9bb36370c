/*
 * Builds the FileService that Main exposes, over a given storage.
 */
package org.ralbeno.fileserver.impl;

import org.ralbeno.fileserver.FileService;
import org.ralbeno.filestorage.FileStorage;

public interface FileServiceFactory {

	public abstract FileService createFileService(FileStorage fileStorage);

}
