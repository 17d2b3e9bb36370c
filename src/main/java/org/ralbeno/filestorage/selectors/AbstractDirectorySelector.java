/*
 * Base for DirectorySelector implementations that only stores the root directory given to its
 * constructor, for subclasses to read.
 */
package org.ralbeno.filestorage.selectors;

import org.ralbeno.filestorage.DirectorySelector;

public abstract class AbstractDirectorySelector implements DirectorySelector {
  private String rootDirectory;

  public AbstractDirectorySelector(String rootDirectory) {
    this.rootDirectory = rootDirectory;
  }

  public String getRootDirectory() {
    return rootDirectory;
  }
}
