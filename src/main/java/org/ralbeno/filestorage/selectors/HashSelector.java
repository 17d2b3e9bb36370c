/*
 * Spreads ids over a two-level tree with 256 entries per level by feeding the id's low two bytes
 * into CRC32 and passing the checksum to a ModSelector.
 */
package org.ralbeno.filestorage.selectors;

import java.util.zip.CRC32;

import org.ralbeno.filestorage.DirectorySelector;

/**
 * using hash-code of ids lower 2 byte to select directory
 */
public class HashSelector implements DirectorySelector {
  private ModSelector modSelector;

  public HashSelector(String rootDirectory) {
    modSelector = new ModSelector(rootDirectory, 2, 256);
  }

  @Override
  public String getDirectory(long id) {
    CRC32 hash = new CRC32();
    hash.update((byte) (id & 0xFF));
    hash.update((byte) (id >> 8 & 0xFF));
    return modSelector.getDirectory(hash.getValue());
  }
}
