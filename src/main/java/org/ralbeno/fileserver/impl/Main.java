/*
 * Boots the file server: main loads server.properties from the working directory, builds a
 * FileStorage rooted at the configured directory, wraps it in a FileService through a factory and
 * binds that service in a newly created RMI registry. Constructors only build objects;
 * rebindService must be called afterwards to publish the service. The extra constructors let
 * callers supply their own factory, or ready-made storage and service.
 */
package org.ralbeno.fileserver.impl;

import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralbeno.fileserver.FileService;
import org.ralbeno.filestorage.FileStorage;
import org.ralbeno.filestorage.selectors.ModSelector;

public class Main {
	private static final Logger LOGGER = Logger.getLogger(Main.class.getName());

	public static final String KEY_ROOT_DIRECTORY = "fileserver.rootDirectory";
	public static final String KEY_RMI_PORT = "fileserver.rmiPort";
	public static final String KEY_SERVICE_NAME = "fileserver.servicename";

	private Properties properties;
	private FileService fileService;
	private FileStorage fileStorage;
	
	/**
	 * Storage runs with writeChunks off, so saved parts are stored back to back with no header and
	 * read back as one chunk.
	 */
	public static FileStorage createFileStorage(Properties properties) {
		final String rootDirectory = properties.getProperty(KEY_ROOT_DIRECTORY);
		LOGGER.info("filestorage root directory: " + rootDirectory);
		return new FileStorage(false, new ModSelector(rootDirectory, 2, 256));
	}	
	
	/**
	 * Returns null when construction fails, for example when RMI export throws; the error is
	 * logged as severe.
	 */
	public static FileServiceImpl createFileService(FileStorage storage, Properties properties) {
		try {
			return new FileServiceImpl(storage, properties);
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "cant create file service", ex);
		}
		return null;
	}
	
	/**
	 * The anonymous factory captures properties so that the service also receives the ffmpeg
	 * settings.
	 */
	public Main(Properties properties) {
		this(properties, new FileServiceFactory() {
			
			@Override
			public FileService createFileService(FileStorage fileStorage) {
				return Main.createFileService(fileStorage, properties);
			}
		});
		
	}
	
	public Main(Properties properties, FileServiceFactory fileServiceFactory) {
		this.properties = properties;
		this.fileStorage = createFileStorage(properties);
		this.fileService = fileServiceFactory.createFileService(fileStorage);
	}
	
	public Main(Properties properties, FileStorage fileStorage, FileService fileService) {
		this.properties = properties;
		this.fileStorage = fileStorage;
		this.fileService = fileService;
	}
	
	public FileService getFileService() {
		return fileService;
	}
	
	public FileStorage getFileStorage() {
		return fileStorage;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the port property is missing or not a
	 * number. The registry is created in this JVM rather than looked up, and rebind replaces any
	 * earlier binding under the same name.
	 */
	public void rebindService() throws RemoteException {
		int rmiPort = Integer.parseInt(properties.getProperty(KEY_RMI_PORT));
		String name = properties.getProperty(KEY_SERVICE_NAME);
		
		LOGGER.info("fileservice.rmiport: " + rmiPort);
		LOGGER.info("fileservice.name: " + name);
		
		Registry registry = LocateRegistry.createRegistry(rmiPort);
		registry.rebind(name, fileService);
		LOGGER.info("fileservice binded!");
	}

	public static void main(String[] args) {
		try {
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream("server.properties")) {
				properties.load(in);
			}
			
			new Main(properties).rebindService();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
