/*
 * Tests Utils.moveStorage, which relocates files named by numeric id from an old tree into a
 * selector's layout, for each MoveType, an already placed file, a FileStorage target in a child
 * JVM, and a missing root.
 */
package org.ralbeno.filestorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralbeno.filestorage.selectors.ModSelector;

public class UtilsTest {
  @TempDir
  Path dir;

  /**
   * Each file holds its own relative path as text, so its content shows where it came from;
   * readme.txt has no numeric name.
   */
  private static void writeOldTree(Path old) throws IOException {
    for (String name : new String[] { "a/5", "b/c/70000", "x/readme.txt" }) {
      Path file = old.resolve(name);
      Files.createDirectories(file.getParent());
      Files.writeString(file, name);
    }
  }

  @Test
  public void movesNumberedFilesIntoTheSelectorsLayout() throws IOException {
    // Null is run too; its directories become "null/old" and "null/new" by string concatenation.
    for (Utils.MoveType type : new Utils.MoveType[] { Utils.MoveType.COPY, Utils.MoveType.RENAME, null }) {
      Path old = dir.resolve(type + "/old");
      Path target = dir.resolve(type + "/new");
      writeOldTree(old);
      Utils.moveStorage(old.toString(), new ModSelector(target.toString(), 2, 256), type);
      // Every type, COPY included, must empty out a and b while the unnumbered file stays put.
      assertEquals("a/5", Files.readString(target.resolve("0/5/5")));
      assertEquals("b/c/70000", Files.readString(target.resolve("17/112/70000")));
      assertTrue(Files.exists(old.resolve("x/readme.txt")));
      assertFalse(Files.exists(old.resolve("a")));
      assertFalse(Files.exists(old.resolve("b")));
    }
  }

  @Test
  public void copyKeepsAFileAlreadyAtItsTarget() throws IOException {
    Path file = dir.resolve("17/112/70000");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "keep me");
    // Source and target roots are the same and the file already sits at its selector path, so COPY
    // must leave it untouched.
    Utils.moveStorage(dir.toString(), new ModSelector(dir.toString(), 2, 256), Utils.MoveType.COPY);
    assertEquals("keep me", Files.readString(file));
  }

  /**
   * A caller's program: moves the tree at args[0]/old into a FileStorage at args[0]/new.
   */
  public static void main(String[] args) {
    Utils.moveStorage(args[0] + "/old", new FileStorage(false, new ModSelector(args[0] + "/new", 2, 256)));
  }

  @Test
  public void callersProgramMovesIntoAFileStorageAndEnds() throws Exception {
    writeOldTree(dir.resolve("old"));
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // Runs main in a child JVM with the same class path; it must end on its own within 30 seconds
    // with status 0.
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        UtilsTest.class.getName(), dir.toString()).inheritIO().start();
    try {
      assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    } finally {
      // Kills the child even when the wait fails, so a hung process cannot outlive the test.
      process.destroyForcibly();
    }
    assertEquals(0, process.exitValue());
    FileStorage storage = new FileStorage(false, new ModSelector(dir.resolve("new").toString(), 2, 256));
    // Reading through a FileStorage shows the moved file is in a format that storage accepts.
    assertArrayEquals("b/c/70000".getBytes(), storage.getFile(70000, 0));
    assertTrue(Files.exists(dir.resolve("old/x/readme.txt")));
  }

  @Test
  public void rootThatIsNotADirectoryThrows() {
    assertThrows(IllegalArgumentException.class,
        () -> Utils.moveStorage(dir.resolve("missing").toString(), new ModSelector("unused", 2, 256)));
  }
}
