/*
 * Stores each file id as one disk file, named by the id, in the directory a DirectorySelector
 * picks. In chunked mode a file opens with a header of the 8-byte id, a one-byte chunk count and a
 * 4-byte length per chunk, followed by the chunks back to back; otherwise the parts are written
 * with no header and read back as one chunk. Each read, check, save, existence test and delete
 * holds the monitor of the object Locks hands out for the id, and records its duration in a
 * TimeCounter. Saving writes a temp file in the target directory and renames it over the stored
 * file.
 */
package org.ralbeno.filestorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileStorage {
	private static final Logger LOGGER = Logger.getLogger(FileStorage.class.getName());

	private Locks locks = new Locks(4 * 1024);
	private TimeCounter timeCounterGet = TimeCounter.create();
	private TimeCounter timeCounterSave = TimeCounter.create();
	private TimeCounter timeCounterDelete = TimeCounter.create();
	private TimeCounter timeCounterExist = TimeCounter.create();
	/**
	 * Files carry no marker of their mode, so a file written in one mode is misread in the other;
	 * the flag must match the files already on disk.
	 */
	private boolean writeChunks = true;

	private DirectorySelector directorySelector;

	public FileStorage(boolean writeChunks, DirectorySelector directorySelector) {
		this.directorySelector = directorySelector;
		this.writeChunks = writeChunks;
	}

	public boolean isWriteChunks() {
		return writeChunks;
	}

	/**
	 * Close failures are only logged, so cleanup in a finally block never hides the original
	 * exception.
	 */
	private static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "", ex);
		}
	}

	/**
	 * Callers can synchronize on this object to group several operations on one id; monitors are
	 * reentrant, so the storage methods still run inside such a block.
	 */
	public Object getFileLock(long id) {
		return locks.getLock(id);
	}

	/**
	 * Reads every chunk into its own array, in header order.
	 */
	public byte[][] getFullFile(long id) throws FileNotFoundException, BadFileException, NoPartException {
		synchronized (getFileLock(id)) {
			long T = System.nanoTime();
			final String fileName = getFileName(id);
			File file = null;
			FileInputStream fileInput = null;
			byte[][] bytes = null;
			try {
				file = new File(fileName);
				fileInput = new FileInputStream(file);
				DataInputStream in = new DataInputStream(new BufferedInputStream(fileInput));

				if (writeChunks) {
					long fid = in.readLong();
					if (fid != id) {
						throw new BadFileException("id != file.id (" + id + ", " + fid + ")");
					}
					// A header that parses but whose lengths run past the end of the data surfaces
					// as EOFException and becomes BadFileException.
					int count = in.readByte();
					bytes = new byte[count][];
					for (int i = 0; i < count; i++) {
						int chunkSize = in.readInt();
						bytes[i] = new byte[chunkSize];
					}
				} else {
					// Without a header the whole file is one chunk; the length is cast to int.
					final int size = (int) file.length();
					bytes = new byte[1][];
					bytes[0] = new byte[size];
				}

				for (int i = 0; i < bytes.length; i++) {
					in.readFully(bytes[i]);
				}

				in.close();
			} catch (FileNotFoundException ex) {
				throw ex;
			} catch (BadFileException ex) {
				throw ex;
			} catch (EOFException ex) {
				throw new BadFileException("some chunk len is wrong", ex);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "ex while full reading file: id=" + id + ", filename=" + fileName, ex);
			} finally {
				close(fileInput);
			}
			timeCounterGet.trackTimeNano(System.nanoTime() - T);
			return bytes;
		}
	}

	/**
	 * True in chunked mode only when the header id matches and the header plus the declared chunk
	 * lengths equal the file size; e.g. chunks of 100 and 50 bytes need 8 + 1 + 2 × 4 = 17 header
	 * bytes, so a 167-byte file. A truncated header gives false, while any other exception,
	 * including a missing file, is rethrown. In plain mode any file that opens passes.
	 */
	public boolean checkFile(long id) throws Exception {
		synchronized (getFileLock(id)) {
			final String fileName = getFileName(id);
			File file = null;
			FileInputStream fileInput = null;
			boolean result;
			try {
				file = new File(fileName);
				fileInput = new FileInputStream(file);
				// Only the header is read here, so a small buffer is enough.
				DataInputStream in = new DataInputStream(new BufferedInputStream(fileInput, 32));
				if (writeChunks) {
					long fid = in.readLong();
					result = fid == id;
					if (result) {
						int count = in.readByte();
						// Starts at 9 for the 8-byte id and the 1-byte count already read.
						long bytesRead = 9;
						long fileLen = 0;
						for (int i = 0; i < count; i++) {
							int chunkSize = in.readInt();
							fileLen += chunkSize;
							bytesRead += 4;
						}
						result = fileLen + bytesRead == file.length();
					}
				} else {
					result = true;
				}
				in.close();
			} catch (EOFException ex) {
				LOGGER.log(Level.WARNING, "ex while check file: id=" + id + " , filename=" + fileName, ex);
				return false;
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "ex while check file: id=" + id + " , filename=" + fileName, ex);
				throw ex;
			} finally {
				close(fileInput);
			}
			return result;
		}
	}

	/**
	 * Returns one chunk. In plain mode the index is ignored and the whole file comes back.
	 */
	public byte[] getFile(long id, int index) throws FileNotFoundException, BadFileException, NoPartException {
		final int bufferSize = writeChunks ? 64 : 8192;
		synchronized (getFileLock(id)) {
			long T = System.nanoTime();
			final String fileName = getFileName(id);
			File file = null;
			FileInputStream fileInput = null;
			byte[] bytes = null;
			try {
				file = new File(fileName);
				fileInput = new FileInputStream(file);
				DataInputStream in = new DataInputStream(new BufferedInputStream(fileInput, bufferSize));

				int size;
				if (writeChunks) {
					long fid = in.readLong();
					if (fid != id) {
						throw new BadFileException("id != file.id (" + id + ", " + fid + ")");
					}
					int count = in.readByte();
					// An index at or past the count is rejected, while a negative index matches no
					// header entry and yields an empty array.
					if (index >= count) {
						throw new NoPartException(id, count, index);
					}
					// With chunk lengths 10, 20 and 30, index 2 skips 30 bytes and reads 30; index
					// 1 skips 10 and reads 20.
					int skip = 0;
					size = 0;
					// the whole header has to be read so the stream ends up at the start of the data
					for (int i = 0; i < count; i++) {
						int s = in.readInt();
						if (i < index) {
							skip += s;
						} else if (i == index) {
							size = s;
						}
					}
					in.skipBytes(skip);
				} else {
					size = (int) file.length();
				}

				bytes = new byte[size];
				in.readFully(bytes);

				in.close();
			} catch (NoPartException ex) {
				LOGGER.log(Level.WARNING, "no part in file: id=" + id + ", part=" + index + ", filename=" + fileName, ex);
				throw ex;
			} catch (FileNotFoundException ex) {
				throw ex;
			} catch (BadFileException ex) {
				throw ex;
			} catch (EOFException ex) {
				throw new BadFileException("some chunk len is wrong", ex);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "ex while reading file: id=" + id + ", part=" + index + ", filename=" + fileName, ex);
			} finally {
				close(fileInput);
			}
			timeCounterGet.trackTimeNano(System.nanoTime() - T);
			return bytes;
		}
	}

	/**
	 * Wraps one array as a single part.
	 */
	public boolean saveFile(long id, byte[] bytes) {
		return saveFile(id, Arrays.asList(bytes));
	}

	/**
	 * Returns true only when the temp file was fully written and renamed onto the stored name; the
	 * lock for the id is held throughout.
	 */
	public boolean saveFile(long id, List<byte[]> parts) {
		boolean ok = false;
		synchronized (getFileLock(id)) {
			final long T = System.nanoTime();
			final String dir = getDirectoryName(id);
			final String fileName = getFileName(id);
			FileOutputStream fout = null;
			File tempFile = null;
			try {
				File directory = Utils.checkOrCreateDirectories(dir);
				// The temp file sits in the target directory so the finished file can be moved
				// into place by renaming.
				tempFile = File.createTempFile("img", ".tmp." + id, directory);

				fout = new FileOutputStream(tempFile);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fout));
				if (writeChunks) {
					out.writeLong(id);
					// The count is written as one byte and read back with the signed readByte, so
					// at most 127 parts round-trip.
					out.writeByte(parts.size());
					for (byte[] b : parts) {
						// A null part is recorded as length zero and contributes no data, so it
						// reads back as an empty chunk.
						int s = b != null ? b.length : 0;
						out.writeInt(s);
					}
				}
				for (byte[] b : parts) {
					if (b != null) {
						out.write(b);
					}
				}

				// Flushing and closing inside the try sends a failing final write into the catch,
				// which discards the temp file.
				out.flush();
				out.close();
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "ex while save file: id=" + id + ", filename=" + fileName, ex);
				close(fout);
				// a partly written temp file must not replace the stored one
				if (tempFile != null) {
					tempFile.delete();
					tempFile = null;
				}
			} finally {
				close(fout);
				if (tempFile != null) {
					File file = new File(fileName);
					// renameTo may fail when the target exists, so the old file is moved aside
					// under a timestamped name and the rename retried; the old copy is then
					// deleted on success or moved back on failure.
					ok = tempFile.renameTo(file);
					if (!ok) {
						if (file.exists()) {
							File oldTemp = new File(fileName + "." + System.currentTimeMillis());
							if (file.renameTo(oldTemp)) {
								ok = tempFile.renameTo(file);
								if (ok) {
									oldTemp.delete();
								} else {
									LOGGER.log(Level.SEVERE, "cant restore temp file. id=" + id + ", filename=" + fileName);
									tempFile.delete();
									oldTemp.renameTo(file);
								}
							} else {
								LOGGER.log(Level.SEVERE, "cant restore temp file (!!) . id=" + id + ", filename=" + fileName);
								tempFile.delete();
							}
						} else {
							LOGGER.log(Level.SEVERE, "cant restore temp file (!) . id=" + id + ", filename=" + fileName);
							tempFile.delete();
						}
					}
				}
			}
			// Failed saves are timed too.
			timeCounterSave.trackTimeNano(System.nanoTime() - T);
		}
		return ok;
	}

	public boolean isFileExist(long id) {
		synchronized (getFileLock(id)) {
			final long T = System.nanoTime();
			File file = new File(getFileName(id));
			boolean result = file.exists();
			timeCounterExist.trackTimeNano(System.nanoTime() - T);
			return result;
		}
	}

	/**
	 * A missing file counts as removed, so deleting the same id twice returns true both times.
	 */
	public boolean removeFile(long id) {
		boolean ok = false;
		synchronized (getFileLock(id)) {
			final long T = System.nanoTime();
			final String fileName = getFileName(id);
			try {
				File file = new File(fileName);
				if (file.exists()) {
					ok = file.delete();
				} else {
					ok = true;
				}
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "ex while remove file: id=" + id + ", filename=" + fileName, ex);
			}
			timeCounterDelete.trackTimeNano(System.nanoTime() - T);
		}
		return ok;
	}

	/**
	 * The name is the directory plus the decimal id, e.g. id 42 gives the selected directory
	 * followed by /42.
	 */
	public String getFileName(long id) {
		return getDirectoryName(id) + "/" + id;
	}

	public String getDirectoryName(long id) {
		return directorySelector.getDirectory(id);
	}

	public TimeCounter getTimeCounterDelete() {
		return timeCounterDelete;
	}

	public TimeCounter getTimeCounterGet() {
		return timeCounterGet;
	}

	public TimeCounter getTimeCounterSave() {
		return timeCounterSave;
	}
}
