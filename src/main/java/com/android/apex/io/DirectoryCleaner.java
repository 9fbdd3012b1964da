/*
 * Deletes files and directory trees recursively, children before their parent.
 */
package com.android.apex.io;

import java.io.File;

public class DirectoryCleaner {
  /**
   * Removes the file, or the directory and everything under it. A missing path is left alone.
   */
  public static void delete(File file) {
    // listFiles returns null for a plain file or a missing path, which ends the recursion there.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    // The return value is ignored, so a failed delete is silent.
    file.delete();
  }
}
