package org.ralbeno.filestorage.selectors;

import org.ralbeno.filestorage.DirectorySelector;

/**
 * to storage on many hdd, first step select hdd and select subdirectory by modSelector using id/roots.len
 */
public class ManyHddDirectorySelector implements DirectorySelector {
  private ModSelector[] selectors;

  public ManyHddDirectorySelector(String[] roots, int deep, int mod) {
    selectors = new ModSelector[roots.length];
    for (int i = 0; i < roots.length; i += 1) {
      selectors[i] = new ModSelector(roots[i], deep, mod);
    }
  }

  public ManyHddDirectorySelector(String[] roots) {
    this(roots, 2, 256);
  }

  /**
   * With 4 roots, id 1027 goes to roots[3], which places 1027/4 = 256 at /1/0 (deep 2, mod 256).
   */
  @Override
  public String getDirectory(long id) {
    id = Math.abs(id);
    return selectors[(int) (id % selectors.length)].getDirectory(id / selectors.length);
  }
}
