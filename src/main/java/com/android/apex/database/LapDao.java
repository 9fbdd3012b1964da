/*
 * Stores and reads lap score rows in the laps table, keyed by session id. insertLap writes one
 * ScoreRecord as a row, getLaps returns all rows of a session as ScoreRecords, and deleteLaps
 * removes them. readLap and insertLap use the same mapping between fields and columns.
 */
package com.android.apex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.apex.packet.track.ScoreRecord;

import java.util.ArrayList;
import java.util.List;

public class LapDao {

    /**
     * Same order as the laps table's columns in DatabaseHelper; readLap relies on that order.
     */
    private static final String[] COLUMNS = {
            "id",
            "lapNumber",
            "lapTime",
            "sessionId",
            "startedAt",
            "finishedAt",
            "lapScore"
    };

    /**
     * Used by SessionDao.deleteSession; removes all laps of the session in one statement.
     */
    static void deleteLaps(SQLiteDatabase db, String sessionId) {
        final String whereClause = "(sessionId=?)";
        db.delete("laps", whereClause, new String[]{sessionId});
    }

    /**
     * Mapping used in both directions by insertLap and here: lapNumber is level, lapTime is
     * duration, sessionId is label, startedAt is startTime, and finishedAt is endTime.
     */
    private static ScoreRecord readLap(Cursor cursor) {
        // Reads by position, which works because getLaps queries with null columns and so gets
        // every column in table order.
        int i = 0;
        String name = cursor.getString(i++);
        int level = cursor.getInt(i++);
        long duration = cursor.getLong(i++);
        String label = cursor.getString(i++);
        long startTime = cursor.getLong(i++);
        long endTime = cursor.getLong(i++);
        double score = cursor.getDouble(i);

        return new ScoreRecord(name, label, level, duration, startTime, endTime, score);
    }

    public static List<ScoreRecord> getLaps(final SQLiteDatabase database, String sessionId) {
        final String selection = "sessionId=?";
        Cursor cursor = database.query("laps", null, selection, new String[]{sessionId}, null, null, null);
        // Sized by the row count; an unknown session gives an empty list, not null.
        final List<ScoreRecord> out = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            out.add(readLap(cursor));
        }
        cursor.close();
        return out;
    }

    public static void insertLap(SQLiteDatabase database, ScoreRecord lap) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], lap.name);
            values.put(COLUMNS[1], lap.level);
            values.put(COLUMNS[2], lap.duration);
            values.put(COLUMNS[3], lap.label);
            values.put(COLUMNS[4], lap.startTime);
            values.put(COLUMNS[5], lap.endTime);
            values.put(COLUMNS[6], lap.score);
            // insert returns -1 on failure, and the lap is then only logged.
            if (database.insert("laps", null, values) == -1) {
                Log.e("apex", "ERROR INSERTING LAP " + lap.toString());
            }
        } catch (Exception e) {
        }
    }
}
