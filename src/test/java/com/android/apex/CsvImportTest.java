/*
 * Imports CSV lap logs through CsvImportActivity, opened by VIEW intents with a file or content
 * Uri. Each test first waits for the demo session of the first launch, so the session count starts
 * at one and every import or refusal shows as a change from it. It also checks the error toasts
 * for a missing file, a file that is not a lap log and a denied storage permission.
 */
package com.android.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.apex.activity.CsvImportActivity;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapDao;
import com.android.apex.database.SessionDao;
import com.android.apex.lap.CsvFormat;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * A VIEW intent on a CSV lap log imports it as a new session; a file manager hands it on as a
 * content:// Uri.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvImportTest {
    private Application app;
    private SQLiteDatabase db;

    /** A file manager's provider: it opens the file it names read-only. */
    public static class FileManagerProvider extends ContentProvider {
        /**
         * Only openFile matters to the import; the other provider methods return nothing.
         */
        public boolean onCreate() { return true; }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        /**
         * Matches the type set on the VIEW intent.
         */
        public String getType(Uri uri) { return "text/comma-separated-values"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test in this class.
        Host.reset();
    }

    @Test
    public void viewIntentOnCsvImportsItAsANewSession() throws Exception {
        Host.grantPermissions(startApp());
        Robolectric.setupContentProvider(FileManagerProvider.class, "com.example.files");
        // csvIntent is called for its side effect of writing log.csv; only the file name is reused
        // in the content Uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.example.files/" + csvIntent().getData().getLastPathSegment()), "text/comma-separated-values");
        // The manifest must route a VIEW of this type to CsvImportActivity.
        assertEquals(CsvImportActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        final CsvImportActivity activity = Robolectric.buildActivity(CsvImportActivity.class, view).setup().get();
        // The import runs in the background; the activity finishes once it is done.
        Host.runUntil(app, 20000, activity::isFinishing);
        assertEquals("CSV imported successfully!", ShadowToast.getTextOfLatestToast());

        List<TrackRecord> sessions = SessionDao.getAllSessions(db);
        assertEquals(2, sessions.size());
        // The order of the two sessions is not fixed, so the imported one is found by its track
        // name.
        TrackRecord imported = sessions.get(0).track.trackName.equals("FreeStyle") ? sessions.get(0) : sessions.get(1);
        assertEquals("FreeStyle", imported.track.trackName);
        List<ScoreRecord> laps = LapDao.getLaps(db, imported.name);
        // The four rows make two laps, levels 0 and 1.
        assertEquals(2, laps.size());
        assertEquals(0, laps.get(0).level);
        assertEquals(1, laps.get(1).level);
        // Lap 0 runs from its first sample to lap 1's first sample.
        assertEquals(2000, laps.get(0).duration);
        assertEquals(0.5, laps.get(1).score, 1e-9);
    }

    @Test
    public void aFileThatCannotBeOpenedToastsAndFinishesOnTheMainThread() throws Exception {
        Host.grantPermissions(startApp());
        // Points at a file that was never written.
        Intent missing = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(app.getCacheDir(), "gone.csv")), "text/csv");
        final CsvImportActivity activity = Robolectric.buildActivity(CsvImportActivity.class, missing).setup().get();
        Host.runUntil(app, 20000, activity::isFinishing);
        assertEquals("Couldn't open the csv file3!", ShadowToast.getTextOfLatestToast());
        // A file that is no lap log is reported too.
        File bad = new File(app.getCacheDir(), "bad.csv");
        try (FileWriter out = new FileWriter(bad)) {
            out.write("not a lap log\n");
        }
        final CsvImportActivity rejected = Robolectric.buildActivity(CsvImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad))).setup().get();
        Host.runUntil(app, 20000, rejected::isFinishing);
        assertEquals("Couldn't read the csv file!", ShadowToast.getTextOfLatestToast());
        // Neither failure stored a session; only the demo remains.
        assertEquals(1, SessionDao.getAllSessions(db).size());
    }

    @Test
    public void withoutStoragePermissionItAsksAndADenialToastsAndFinishes() throws Exception {
        // Permissions are not granted here, so the activity must ask for them.
        startApp();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        CsvImportActivity denied = Robolectric.buildActivity(CsvImportActivity.class, csvIntent()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        // The activity asks with request code 23, and the simulated denial answers with the same
        // code.
        assertEquals(23, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);
        denied.onRequestPermissionsResult(23, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals("CSV can not be read without accepting permissions!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SessionDao.getAllSessions(db).size());
    }

    private Application startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getDatabase(app);
        // The demo session of the first launch.
        Host.runUntil(app, 20000, () -> SessionDao.getAllSessions(db).size() == 1);
        return app;
    }

    private Intent csvIntent() throws Exception {
        File csv = new File(app.getCacheDir(), "log.csv");
        try (FileWriter out = new FileWriter(csv)) {
            // Header first, then four rows with the third field 0, 0, 1, 1.
            out.write(CsvFormat.header + "\n");
            out.write("0.00,0,0,0.2,0.1,0.2,1.0,3,-86.6196,33.5327,200.0,20.0,45.0\n");
            out.write("1.00,10,0,0.4,0.1,0.2,1.0,3,-86.6195,33.5328,200.0,21.0,45.0\n");
            out.write("2.00,20,1,0.4,0.1,0.2,1.0,3,-86.6194,33.5329,200.0,22.0,45.0\n");
            out.write("3.00,30,1,0.6,0.1,0.2,1.0,3,-86.6193,33.5330,200.0,23.0,45.0\n");
        }
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(csv), "text/csv");
    }
}
