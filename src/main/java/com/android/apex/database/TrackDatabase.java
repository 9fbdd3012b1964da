/*
 * Reads and writes TrackInfo rows in the "tracks" SQLite table. getAllTracks and getTrackById turn
 * cursor rows into TrackInfo objects through readTrack. upsertTrack writes one TrackInfo back,
 * first calling getTrackById to choose between an update and an insert. The four finish
 * coordinates are stored either all set or all NULL, and a track without them is built with the
 * six-value TrackInfo constructor.
 */
package com.android.apex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

import java.util.ArrayList;
import java.util.List;

public class TrackDatabase {

  /**
   * Column names in the positional order readTrack uses, so entry n here must match cursor column
   * n of a full-row query.
   */
  private static final String[] columnNames =
      new String[] {"id", "trackName", "leftStartLat", "leftStartLon", "rightStartLat",
          "rightStartLon", "leftFinishLat", "leftFinishLon", "rightFinishLat", "rightFinishLon"};

  /**
   * The count and the full-table query run in one transaction. The count only presizes the list
   * and lets an empty table skip the query, so an empty table gives an empty list, never null.
   */
  public static List<TrackInfo> getAllTracks(SQLiteDatabase db) {
    db.beginTransaction();
    long count = countTracks(db);
    List<TrackInfo> tracks = new ArrayList<>((int) count);

    if (count > 0) {
      Cursor cursor = db.query("tracks", null, null, null, null, null, null);
      while (cursor.moveToNext()) {
        tracks.add(readTrack(cursor));
      }
      cursor.close();
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    return tracks;
  }

  /**
   * Returns empty when no row has this id; if several rows match, the loop keeps the last one
   * read.
   */
  public static SimpleOptional<TrackInfo> getTrackById(SQLiteDatabase db, String trackId) {
    SimpleOptional<TrackInfo> track = SimpleOptional.empty();
    Cursor cursor = db.query("tracks", null, "(id=?)", new String[] {trackId}, null, null, null);
    while (cursor.moveToNext()) {
      track = SimpleOptional.of(TrackDatabase.readTrack(cursor));
    }
    cursor.close();
    return track;
  }

  public static long countTracks(SQLiteDatabase db) {
    return SqlUtils.countRows(db, "tracks");
  }

  /**
   * Reads by column position, not by name, so the table's columns must be in columnNames order.
   * Only column 6 is tested for NULL; when it holds a value, columns 7 to 9 are read as doubles
   * too, so the four finish values must be stored together, as upsertTrack does.
   */
  private static TrackInfo readTrack(Cursor c) {
    String trackId = c.getString(0);
    String trackName = c.getString(1);
    double leftStartLat = c.getDouble(2);
    double leftStartLon = c.getDouble(3);
    double rightStartLat = c.getDouble(4);
    double rightStartLon = c.getDouble(5);

    SimpleOptional<Double> leftFinishLat;
    SimpleOptional<Double> leftFinishLon;
    SimpleOptional<Double> rightFinishLat;
    SimpleOptional<Double> rightFinishLon;

    if (!c.isNull(6)) {
      leftFinishLat = SimpleOptional.of(c.getDouble(6));
      leftFinishLon = SimpleOptional.of(c.getDouble(7));
      rightFinishLat = SimpleOptional.of(c.getDouble(8));
      rightFinishLon = SimpleOptional.of(c.getDouble(9));
    } else {
      leftFinishLat = SimpleOptional.empty();
      leftFinishLon = SimpleOptional.empty();
      rightFinishLat = SimpleOptional.empty();
      rightFinishLon = SimpleOptional.empty();
    }

    if (leftFinishLat.isPresent()) {
      return new TrackInfo(trackId, trackName, leftStartLat, leftStartLon, rightStartLat,
          rightStartLon, leftFinishLat.get(), leftFinishLon.get(), rightFinishLat.get(),
          rightFinishLon.get());
    }
    return new TrackInfo(trackId, trackName, leftStartLat, leftStartLon, rightStartLat,
        rightStartLon);
  }

  public static void upsertTrack(SQLiteDatabase db, TrackInfo track) {
    // An existing id leads to an UPDATE of that row, otherwise to an INSERT; either way every
    // column, finish values included, is written.
    boolean exists = TrackDatabase.getTrackById(db, track.trackId).isPresent();

    // create new value map
    ContentValues contentValues = new ContentValues();
    contentValues.put(columnNames[0], track.trackId);
    contentValues.put(columnNames[1], track.trackName);
    contentValues.put(columnNames[2], track.leftStartLat);
    contentValues.put(columnNames[3], track.leftStartLon);
    contentValues.put(columnNames[4], track.rightStartLat);
    contentValues.put(columnNames[5], track.rightStartLon);

    // Only leftFinishLat decides the branch, so the other three finish values are assumed present
    // whenever it is.
    if (track.leftFinishLat.isPresent()) {
      contentValues.put(columnNames[6], track.leftFinishLat.get());
      contentValues.put(columnNames[7], track.leftFinishLon.get());
      contentValues.put(columnNames[8], track.rightFinishLat.get());
      contentValues.put(columnNames[9], track.rightFinishLon.get());
    } else {
      // Explicit NULLs clear any finish values an UPDATE would otherwise leave in place, and keep
      // readTrack's column-6 NULL test valid.
      contentValues.putNull(columnNames[6]);
      contentValues.putNull(columnNames[7]);
      contentValues.putNull(columnNames[8]);
      contentValues.putNull(columnNames[9]);
    }

    long result;
    if (exists) {
      // update value
      result = db.update("tracks", contentValues, "(id=?)", new String[] {track.trackId});
    } else {
      // insert new value
      result = db.insert("tracks", null, contentValues);
    }
    // An update gives the changed row count, an insert the new row id or -1 on failure.
    if (exists ? result != 1 : result == -1) {
      Log.e("apex", String.format("ERROR - COULDN'T UPSERT TRACK = %s", track.toString()));
    }
  }
}
