/*
 * Remote interface through which RMI clients save, delete and read stored files by numeric id,
 * fetch one chunk or a scaled image, and learn the server-side path.
 */
package org.ralbeno.fileserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface FileService extends Remote {
	public String testConnection() throws RemoteException;
	public boolean saveFile(long id, List<byte[]> bytes) throws RemoteException;
	public boolean deleteFile(long id) throws RemoteException;
	public byte[] getFile(long id, int chunk) throws RemoteException;
	public byte[] getScaledImage(long id, int index, int width, int height) throws RemoteException;
	public String getLocalFilename(long id) throws RemoteException;
}
