/*
 * Tests whether text parses as a double.
 */
package com.android.apex.util;

public class StringUtils {

  /**
   * True for anything Double.parseDouble accepts, including "1e3" and "NaN"; false for null or
   * empty text.
   */
  public static boolean isNumeric(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    try {
      Double.parseDouble(value);
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
