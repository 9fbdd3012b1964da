/*
 * Reads and writes session rows in the sessions table, and removes a session together with its
 * laps and files. A row holds an id, a start timestamp, a track name and the track's start and
 * finish line points. readSession turns a row back into a TrackRecord and is used by getSession
 * and getAllSessions; updateSession reads through getSession. insertSession writes a new row, and
 * updateSession rewrites the line points of an existing one while keeping its timestamp and name.
 */
package com.android.apex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.android.apex.ApexApplication;
import com.android.apex.io.DirectoryCleaner;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.packet.track.TrackRecord;
import com.android.apex.util.SimpleOptional;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SessionDao {

    /**
     * Same order as the sessions table's columns; the writers here put values by these positions.
     */
    private static final String[] COLUMNS = {
            "id",
            "startedAt",
            "trackName",
            "leftStartLat",
            "leftStartLon",
            "rightStartLat",
            "rightStartLon",
            "leftFinishLat",
            "leftFinishLon",
            "rightFinishLat",
            "rightFinishLon"};

    /**
     * Reads columns 0 to 6 by position, which holds because the queries here pass null columns.
     * The four finish columns are not read, so records built here carry only the start line.
     */
    private static TrackRecord readSession(Cursor cursor) {
        String id = cursor.getString(0);
        long startedAt = cursor.getLong(1);
        String trackName = cursor.getString(2);
        double leftStartLat = cursor.getDouble(3);
        double leftStartLon = cursor.getDouble(4);
        double rightStartLat = cursor.getDouble(5);
        double rightStartLon = cursor.getDouble(6);
        return new TrackRecord(
                id,
                new TrackInfo(
                        "abc",
                        trackName,
                        leftStartLat,
                        leftStartLon,
                        rightStartLat,
                        rightStartLon
                ),
                startedAt
        );
    }

    public static long countSessions(SQLiteDatabase db) {
        return SqlUtils.countRows(db, "sessions");
    }

    /**
     * Removes the session row, then its laps rows, then its lap file directory under
     * files/laps/<sessionId>.
     */
    public static void deleteSession(SQLiteDatabase db, String sessionId) {
        final String whereClause = "(id=?)";
        db.delete("sessions", whereClause, new String[]{sessionId});

        LapDao.deleteLaps(db, sessionId);

        // Delete files
        Context context = ApexApplication.getAppContext();
        final File dir = LapFileStore.getSessionDir(context, sessionId);
        DirectoryCleaner.delete(dir);
    }

    public static List<TrackRecord> getAllSessions(SQLiteDatabase database) {
        // The count and the query share one transaction, so the list is sized for the rows it then
        // reads; with no rows the query is skipped.
        database.beginTransaction();
        final long numSessions = countSessions(database);
        final List<TrackRecord> out = new ArrayList<>((int) numSessions);
        if (numSessions > 0) {
            final Cursor cursor = database.query("sessions", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                out.add(readSession(cursor));
            }
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return out;
    }

    public static SimpleOptional<TrackRecord> getSession(SQLiteDatabase database, String sessionId) {
        final String filter = "(id=?)";
        SimpleOptional<TrackRecord> value = SimpleOptional.empty();
        final Cursor cursor = database.query("sessions", null, filter, new String[]{sessionId}, null, null, null);
        // Keeps the last matching row; id is the primary key, so there is at most one. No match
        // leaves the value empty.
        while (cursor.moveToNext()) {
            value = SimpleOptional.of(readSession(cursor));
        }
        cursor.close();
        return value;
    }

    public static void insertSession(SQLiteDatabase database, final String sessionId, SimpleOptional<TrackInfo> trackInfo, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], sessionId);
        values.put(COLUMNS[1], timestamp);

        // Finish points are written only when leftFinishLat is present; the other three finish
        // values are then read with get as well.
        if (trackInfo.isPresent()) {
            TrackInfo track = trackInfo.get();
            values.put(COLUMNS[2], track.trackName);
            values.put(COLUMNS[3], track.leftStartLat);
            values.put(COLUMNS[4], track.leftStartLon);
            values.put(COLUMNS[5], track.rightStartLat);
            values.put(COLUMNS[6], track.rightStartLon);
            if (track.leftFinishLat.isPresent()) {
                values.put(COLUMNS[7], track.leftFinishLat.get());
                values.put(COLUMNS[8], track.leftFinishLon.get());
                values.put(COLUMNS[9], track.rightFinishLat.get());
                values.put(COLUMNS[10], track.rightFinishLon.get());
            } else {
                values.putNull(COLUMNS[7]);
                values.putNull(COLUMNS[8]);
                values.putNull(COLUMNS[9]);
                values.putNull(COLUMNS[10]);
            }
        } else {
            // Without a track, the row gets the name FreeStyle, zero start coordinates and null
            // finish points.
            values.put(COLUMNS[2], "FreeStyle");
            values.put(COLUMNS[3], 0.0);
            values.put(COLUMNS[4], 0.0);
            values.put(COLUMNS[5], 0.0);
            values.put(COLUMNS[6], 0.0);
            values.putNull(COLUMNS[7]);
            values.putNull(COLUMNS[8]);
            values.putNull(COLUMNS[9]);
            values.putNull(COLUMNS[10]);
        }
        // A duplicate id breaks the primary key, so insert returns -1 and the error is logged.
        if (database.insert("sessions", null, values) == -1) {
            Log.e("apex", String.format("ERROR - COULDN'T INSERT SESSION=%s", sessionId));
        }
    }

    public static void updateSession(SQLiteDatabase database, String sessionId, Pair<LatLng, LatLng> left, Pair<LatLng, LatLng> right) {
        // Reads the current row first to keep its timestamp and track name; a missing session is
        // only logged.
        final SimpleOptional<TrackRecord> orig = getSession(database, sessionId);
        if (orig.isPresent()) {
            final TrackRecord record = orig.get();
            final ContentValues values = new ContentValues();
            values.put(COLUMNS[0], sessionId);
            values.put(COLUMNS[1], record.timestamp);
            values.put(COLUMNS[2], record.track.trackName);

            // left's two points fill the start line columns and right's two points fill the finish
            // line columns; a null right clears the finish line, while left must not be null.
            values.put(COLUMNS[3], left.first.latitude);
            values.put(COLUMNS[4], left.first.longitude);
            values.put(COLUMNS[5], left.second.latitude);
            values.put(COLUMNS[6], left.second.longitude);
            if (right != null) {
                values.put(COLUMNS[7], right.first.latitude);
                values.put(COLUMNS[8], right.first.longitude);
                values.put(COLUMNS[9], right.second.latitude);
                values.put(COLUMNS[10], right.second.longitude);
            } else {
                values.putNull(COLUMNS[7]);
                values.putNull(COLUMNS[8]);
                values.putNull(COLUMNS[9]);
                values.putNull(COLUMNS[10]);
            }
            final String whereClause = "(id=?)";
            // update returns the number of changed rows; anything but exactly one is logged.
            if (database.update("sessions", values, whereClause, new String[]{sessionId}) != 1) {
                Log.e("apex", String.format("ERROR - COULDN'T UPDATE SESSION=%s", sessionId));
            }
        } else {
            Log.e("apex", String.format("ERROR - COULDN'T READ TO UPDATE SESSION=%s", sessionId));
        }
    }
}
