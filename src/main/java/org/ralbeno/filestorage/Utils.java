/*
 * Moves stored files, whose names are numeric ids, into the directory that a DirectorySelector or
 * FileStorage picks for each id. It also provides the directory walk and the file copy that the
 * move uses. The public moveStorage overloads wrap their target in a Destination. The private
 * moveStorage then walks the root with traverse, parses each name as an id, creates the target
 * directory and moves the file while holding that id's lock. moveFile renames, copies and then
 * deletes, or, when no MoveType is given, renames and falls back to copying.
 */
package org.ralbeno.filestorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {
  private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

  /**
   * Returns the File whether or not it now exists as a directory.
   */
  public static File checkOrCreateDirectories(String directoryName) {
    File dir = new File(directoryName);
    if (!dir.isDirectory()) {
      dir.mkdirs();
    }
    return dir;
  }

  public static interface FileProcessor {

    void processFile(File file);

  }

  public static enum MoveType {
    COPY, RENAME
  }

  /**
   * Gives moveStorage the target directory for an id and the object to synchronize on while that
   * id's file is moved.
   */
  private static interface Destination {

    String getDirectory(long id);

    Object getLock(long id);

  }

  private static class DirectorySelectorDestination implements Destination {
    private DirectorySelector directorySelector;
    /**
     * A single lock serves every id, so moves through this destination run one at a time.
     */
    private Object lock = new Object();

    public DirectorySelectorDestination(DirectorySelector directorySelector) {
      this.directorySelector = directorySelector;
    }

    @Override
    public String getDirectory(long id) {
      return directorySelector.getDirectory(id);
    }

    @Override
    public Object getLock(long id) {
      return lock;
    }
  }

  private static class FileStorageDestination implements Destination {
    private FileStorage fileStorage;

    public FileStorageDestination(FileStorage fileStorage) {
      this.fileStorage = fileStorage;
    }

    @Override
    public String getDirectory(long id) {
      return fileStorage.getDirectoryName(id);
    }

    @Override
    public Object getLock(long id) {
      // The move shares the per-id lock that FileStorage hands out with any FileStorage code that
      // takes the same lock.
      return fileStorage.getFileLock(id);
    }

  }

  /**
   * A null MoveType means try a rename first and copy only if the rename fails.
   */
  public static void moveStorage(String root, DirectorySelector directorySelector) {
    moveStorage(root, new DirectorySelectorDestination(directorySelector), null);
  }

  public static void moveStorage(String root, DirectorySelector directorySelector, MoveType moveType) {
    moveStorage(root, new DirectorySelectorDestination(directorySelector), moveType);
  }

  public static void moveStorage(String root, FileStorage fileStorage) {
    moveStorage(root, new FileStorageDestination(fileStorage), null);
  }

  public static void moveStorage(String root, FileStorage fileStorage, MoveType moveType) {
    moveStorage(root, new FileStorageDestination(fileStorage), moveType);
  }

  /**
   * Throws IllegalArgumentException when root is not a directory. Directories left empty are
   * deleted, and a fresh false stop flag means the walk is never stopped early.
   */
  private static void moveStorage(String root, final Destination destination, final MoveType moveType) {
    File dir = new File(root);
    if (dir.isDirectory()) {
      traverse(dir, new FileProcessor() {
        @Override
        public void processFile(File file) {
          long id;
          try {
            // A name like "12345" becomes id 12345 and moves to getDirectory(12345) + "/12345".
            // Names that are not a long are logged and left in place.
            id = Long.parseLong(file.getName());
          } catch (NumberFormatException ex) {
            LOGGER.warning("wrong filename: " + file);
            return;
          }
          synchronized (destination.getLock(id)) {
            String newPath = destination.getDirectory(id);
            checkOrCreateDirectories(newPath);
            String newFilename = newPath + "/" + id;
            File newFile = new File(newFilename);
            boolean ok = moveFile(file, newFile, moveType);
            if (!ok) {
              LOGGER.warning("cant move file '" + file.getAbsolutePath() + "' to '" + newFilename + "'");
            } else {
              LOGGER.info("move file '" + file.getAbsolutePath() + "' to '" + newFilename + "'");
            }
          }
        }
      }, true, new AtomicBoolean());
    } else {
      throw new IllegalArgumentException("not directory: " + root);
    }
  }

  /**
   * Walks depth first and descends into each subdirectory before its later siblings. stopFlag is
   * checked before each entry, so another thread can end the walk. Returns quietly when dir cannot
   * be listed.
   */
  public static void traverse(File dir, FileProcessor fp, boolean deleteEmptyDirs, AtomicBoolean stopFlag) {
    String[] paths = dir.list();
    if (paths == null) {
      return;
    }
    for (String s : paths) {
      if (stopFlag.get()) {
        return;
      }
      if (".".equals(s) || "..".equals(s)) {
        continue;
      }
      File file = new File(dir.getAbsolutePath() + "/" + s);
      if (file.isDirectory()) {
        traverse(file, fp, deleteEmptyDirs, stopFlag);
      } else {
        fp.processFile(file);
      }
    }
    if (deleteEmptyDirs) {
      // The directory is listed again so that entries moved or deleted during the walk are
      // counted. This can remove the root itself.
      if (dir.list().length == 0) {
        dir.delete();
        LOGGER.info("delete empty dir '" + dir.getAbsolutePath() + "'");
      }
    }
  }

  /**
   * For RENAME, returns the result of renameTo. For COPY, returns true once the copy ends, even if
   * the source could not be deleted.
   */
  private static boolean moveFile(File srcFile, File destFile, MoveType type) {
    if (type == MoveType.RENAME) {
      return srcFile.renameTo(destFile);
    } else if (type == MoveType.COPY) {
      try {
        // a file already at its target stays; copying it onto itself would empty it
        if (srcFile.getCanonicalFile().equals(destFile.getCanonicalFile())) {
          return true;
        }
        copyFile(srcFile, destFile);
        // A failed delete is only logged, so the file may remain in both places.
        try {
          if (!srcFile.delete()) {
            LOGGER.warning("cant delete file after copy '" + srcFile.getAbsolutePath() + "'");
          }
        } catch (Exception ex) {
          LOGGER.log(Level.WARNING, "cant delete file after copy '" + srcFile.getAbsolutePath() + "'", ex);
        }
        return true;
      } catch (Exception ex) {
        LOGGER.log(Level.WARNING, "cant copy file '" + srcFile.getAbsolutePath() + "' to '" + destFile.getAbsolutePath() + "'", ex);
        return false;
      }
    } else if (type == null) {
      // Rename can fail, for example across file systems, and copy-then-delete is the fallback.
      if (moveFile(srcFile, destFile, MoveType.RENAME)) {
        return true;
      }
      return moveFile(srcFile, destFile, MoveType.COPY);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Opening the output stream truncates destFile. transferFrom copies source.size() bytes from
   * position 0, and both channels are closed in finally.
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    if (!destFile.exists()) {
      destFile.createNewFile();
    }
    FileChannel source = null;
    FileChannel destination = null;
    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      destination.transferFrom(source, 0, source.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }
}
