/*
 * Maps an id to the root plus deep numbered subdirectories, taking the base-mod digits of the id's
 * absolute value, most significant first.
 */
package org.ralbeno.filestorage.selectors;

public class ModSelector extends AbstractDirectorySelector {
  private int deep;
  private int mod;

  public ModSelector(String rootDirectory, int deep, int mod) {
    super(rootDirectory);
    this.deep = deep;
    this.mod = mod;
  }

  @Override
  public String getDirectory(long id) {
    id = Math.abs(id);
    String root = getRootDirectory();
    StringBuilder buf = new StringBuilder(root.length() + deep * 3 + 10);
    int[] x = new int[deep];
    buf.append(root);
    // With deep 2 and mod 256, id 1000 yields 232 and then 3, which are appended in reverse as
    // root/3/232. Higher digits are dropped.
    for (int i = 0; i < deep; i += 1) {
      x[i] = (int) (id % mod);
      id /= mod;
    }
    for (int i = deep - 1; i >= 0; i -= 1) {
      buf.append('/').append(x[i]);
    }
    return buf.toString();
  }
}
