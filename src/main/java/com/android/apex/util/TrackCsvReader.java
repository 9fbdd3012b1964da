/*
 * Builds the bundled track list from a raw CSV resource with one track per line: a name, then left
 * and right latitude and longitude. Each track uses the name as both its id and its name and has
 * no finish coordinates. After a read error, the tracks read so far are returned.
 */
package com.android.apex.util;

import android.content.Context;
import android.util.Log;

import com.android.apex.packet.track.TrackInfo;
import com.deftdynamics.kylekubik.apexapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class TrackCsvReader {
  public static ArrayList<TrackInfo> loadBundledTracks(Context context) {
    long start = System.currentTimeMillis();

    ArrayList<TrackInfo> tracks = new ArrayList<>(350);
    InputStream is = context.getResources().openRawResource(R.raw.tracks_11_12_20);
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
    String line = "";
    try {
      while ((line = reader.readLine()) != null) {

        // Split the line into different tokens (using the comma as a separator).
        String[] tokens = line.split(",");
        for (int i = 0; i < tokens.length; i++) {
          if (tokens[i].contains("\"")) {
            System.out.println("Here");
          }
          // Quote characters are removed from every token, so quoted names and numbers are used
          // bare.
          tokens[i] = tokens[i].replace("\"", "");
        }

        // Read the data into the TrackInfo list.
        try {
          // Lines with any other token count are skipped silently. A five-token line whose
          // coordinates don't parse, such as a text header, is logged and skipped.
          if (tokens.length == 5) {
            double leftLat = Double.parseDouble(tokens[1]);
            double leftLon = Double.parseDouble(tokens[2]);
            double rightLat = Double.parseDouble(tokens[3]);
            double rightLon = Double.parseDouble(tokens[4]);
            TrackInfo track = new TrackInfo(tokens[0], tokens[0], leftLat, leftLon, rightLat,
                rightLon);
            tracks.add(track);
          }
        } catch (Exception ex) {
          Log.e("apex", "error parsing track CSV");
          ex.printStackTrace();
        }
      }
    } catch (IOException e) {
      Log.e("apex", "error opening track CSV");
      Log.e("MainActivity", "Error" + line, e);
      e.printStackTrace();
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        // nothing more to read
      }
    }

    // Prints the load time in milliseconds to standard output.
    long duration = System.currentTimeMillis() - start;
    System.out.println("XXX - " + duration);

    return tracks;
  }
}
