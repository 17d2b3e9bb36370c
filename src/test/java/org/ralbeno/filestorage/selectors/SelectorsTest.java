/*
 * Pins down how each selector maps an id to a directory path.
 */
package org.ralbeno.filestorage.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

public class SelectorsTest {

  @Test
  public void modSelectorWritesTheLowestDigits() {
    // 70000 = 273*256 + 112 and 273 mod 256 = 17, highest level first.
    assertEquals("root/17/112", new ModSelector("root", 2, 256).getDirectory(70000));
  }

  @Test
  public void manyHddSelectorPicksTheRootByTheRemainder() {
    String[] roots = { "r0", "r1", "r2", "r3" };
    // 1027 mod 4 = 3 picks r3, and the quotient 256 appears as base-256 digits 1/0.
    assertEquals("r3/1/0", new ManyHddDirectorySelector(roots).getDirectory(1027));
  }

  @Test
  public void hashSelectorHashesTheLowTwoBytes() {
    HashSelector selector = new HashSelector("root");
    // 5 and 5 + 65536 share their low two bytes, so they must land in one directory.
    assertEquals(selector.getDirectory(5), selector.getDirectory(5 + 65536));
    assertNotEquals(selector.getDirectory(5), selector.getDirectory(6));
  }
}
