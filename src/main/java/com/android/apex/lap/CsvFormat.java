/*
 * Lap CSV header and line prefix; the header labels, in order, match LapParser's Column labels.
 */
package com.android.apex.lap;

public class CsvFormat {
  public static String header =
        "Time (s),distance (m),lap #,APEX Score,ax (G),ay (G),gz " +
        "(deg/s),fixType,lon (deg),lat (deg),height (m),speed " +
        "(m/s),heading (deg)";

  public static String linePrefix = "$CSV,";

}
