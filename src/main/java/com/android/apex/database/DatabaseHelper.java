/*
 * Owns the single app database and one shared worker thread. getDatabase opens the database lazily
 * on its first call and returns the same writable connection afterward. onCreate builds the
 * tracks, sessions and laps tables, and onUpgrade rebuilds them. Work submitted to getExecutor
 * runs one task at a time in submission order, so a read queued after a write sees that write.
 */
package com.android.apex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * One thread, so submitted tasks never overlap and run in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    private static DatabaseHelper instance;
    private static SQLiteDatabase writableDb;

    private DatabaseHelper(final Context context) {
        // Version 5: opening a file stored with an older version triggers onUpgrade.
        super(context, "Apex.db", null, 5);
    }

    /**
     * Synchronized so that concurrent first calls open only one helper. The context is used only
     * on the first call; later calls ignore it.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
            writableDb = instance.getWritableDatabase();
        }
        return writableDb;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        final String createTracksTable = "CREATE TABLE IF NOT EXISTS tracks (" +
                "id TEXT," +
                "trackName TEXT," +
                "leftStartLat REAL," +
                "leftStartLon REAL," +
                "rightStartLat REAL," +
                "rightStartLon REAL," +
                "leftFinishLat REAL," +
                "leftFinishLon REAL," +
                "rightFinishLat REAL," +
                "rightFinishLon REAL);";
        sqLiteDatabase.execSQL(createTracksTable);
        // id is the primary key, so a second insert with the same id fails and insert returns -1.
        final String createSessionsTable = "CREATE TABLE IF NOT EXISTS sessions (" +
                "id TEXT PRIMARY KEY NOT NULL," +
                "startedAt INTEGER," +
                "trackName TEXT," +
                "leftStartLat REAL," +
                "leftStartLon REAL," +
                "rightStartLat REAL," +
                "rightStartLon REAL," +
                "leftFinishLat REAL," +
                "leftFinishLon REAL," +
                "rightFinishLat REAL," +
                "rightFinishLon REAL);";
        sqLiteDatabase.execSQL(createSessionsTable);
        final String createLapsTable = "CREATE TABLE IF NOT EXISTS laps (" +
                "id TEXT," +
                "lapNumber INTEGER," +
                "lapTime INTEGER," +
                "sessionId TEXT NOT NULL," +
                "startedAt INTEGER," +
                "finishedAt INTEGER," +
                "lapScore REAL);";
        sqLiteDatabase.execSQL(createLapsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops all three tables and recreates them empty, so stored sessions and laps
        // are lost.
        sqLiteDatabase.execSQL(SqlUtils.dropTableSql("tracks"));
        sqLiteDatabase.execSQL(SqlUtils.dropTableSql("sessions"));
        sqLiteDatabase.execSQL(SqlUtils.dropTableSql("laps"));
        onCreate(sqLiteDatabase);
    }
}
