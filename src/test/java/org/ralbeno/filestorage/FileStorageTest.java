/*
 * Exercises FileStorage over a two-level ModSelector layout in a fresh temp directory: saving
 * chunked files, reading single parts and whole files, checking and removing them, and detecting
 * files swapped between ids or cut short.
 */
package org.ralbeno.filestorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralbeno.filestorage.selectors.ModSelector;

public class FileStorageTest {
	@TempDir
	Path root;

	private FileStorage createStorage() {
		return new FileStorage(true, new ModSelector(root.toString(), 2, 256));
	}

	@Test
	public void savesReadsAndRemovesChunkedFiles() throws Exception {
		FileStorage storage = createStorage();
		// The null chunk still counts as a part and comes back as an empty array at index 1.
		assertTrue(storage.saveFile(70000, Arrays.asList(new byte[] { 1, 2 }, null, new byte[] { 3 })));
		assertTrue(storage.isFileExist(70000));
		assertArrayEquals(new byte[] { 1, 2 }, storage.getFile(70000, 0));
		assertArrayEquals(new byte[0], storage.getFile(70000, 1));
		assertArrayEquals(new byte[] { 3 }, storage.getFile(70000, 2));
		assertArrayEquals(new byte[][] { { 1, 2 }, {}, { 3 } }, storage.getFullFile(70000));
		assertTrue(storage.checkFile(70000));
		// Only parts 0 to 2 exist, so index 3 must throw NoPartException.
		assertThrows(NoPartException.class, () -> storage.getFile(70000, 3));

		assertTrue(storage.removeFile(70000));
		assertFalse(storage.isFileExist(70000));
		// The counts pin down which calls are timed: one save, one delete and four of the reads
		// above.
		assertEquals(1, storage.getTimeCounterSave().getCount());
		assertEquals(4, storage.getTimeCounterGet().getCount());
		assertEquals(1, storage.getTimeCounterDelete().getCount());
	}

	@Test
	public void fileOfAnotherIdOrTruncatedIsBad() throws Exception {
		FileStorage storage = createStorage();
		storage.saveFile(1, new byte[] { 1, 2 });
		storage.saveFile(2, new byte[] { 3 });
		// Copying id 1's file over id 2's path must be caught, so the checks tie a file to its id
		// beyond its path.
		Files.copy(Paths.get(storage.getFileName(1)), Paths.get(storage.getFileName(2)), StandardCopyOption.REPLACE_EXISTING);
		assertThrows(BadFileException.class, () -> storage.getFile(2, 0));
		assertThrows(BadFileException.class, () -> storage.getFullFile(2));
		assertFalse(storage.checkFile(2));

		try (RandomAccessFile file = new RandomAccessFile(storage.getFileName(1), "rw")) {
			// A file cut by one byte must be rejected too: reads throw BadFileException while
			// checkFile just returns false.
			file.setLength(file.length() - 1);
		}
		assertThrows(BadFileException.class, () -> storage.getFile(1, 0));
		assertThrows(BadFileException.class, () -> storage.getFullFile(1));
		assertFalse(storage.checkFile(1));
	}
}
