/*
 * Formats timestamps as local date strings and elapsed milliseconds as clock-style durations.
 */
package com.android.apex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormat {

  public static final DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy hh:mm aa");

  // formatDate - Formats the milliseconds since epoch into string like 08-01-20 11:46 AM
  public static String formatDate(long time) {
    return dateFormat.format(new Date(time));
  }

  /**
   * Takes off whole hours and then whole minutes, and keeps the seconds with two decimals,
   * zero-padded to five characters. Hours appear only when nonzero, and minutes are never padded.
   * For example, 3723450 gives "1:2:03.45" and 83500 gives "1:23.50".
   */
  public static String formatElapsed(double millis) {
    double hrs = Math.floor(millis / (60*60*1000));
    millis -= (hrs * (60*60*1000));

    double min = Math.floor(millis / (60*1000));
    millis -= (min * (60*1000));

    double sec = millis / 1000;

    if (hrs > 0) {
      return String.format("%1.0f:%1.0f:%05.2f", hrs, min, sec);
    }
    return String.format("%1.0f:%05.2f", min, sec);
  }

  public static String formatElapsedMillis(long millis) {
    return formatElapsed(millis);
  }
}
