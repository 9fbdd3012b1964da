/*
 * Starts the app under Robolectric and checks what the first launch sets up: the notification
 * channel, the repository's connector and session storage, and an imported demo session with three
 * laps. The import runs in the background, so every check waits with Host.runUntil instead of
 * asserting at once. At the end the private import is called again through reflection to show that
 * the preference flag stops a second import.
 */
package com.android.apex;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapDao;
import com.android.apex.database.LapFileStore;
import com.android.apex.database.SessionDao;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host creates ApexApplication from the manifest; it makes the notification channel, the
 * database and the components, and on the first launch imports the bundled sample as a demo session.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstLaunchMakesChannelDatabaseComponentsAndImportsTheSampleOnce() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApexApplication);

        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("com.android.apex.ApexApplication.notificationChannel");
        assertNotNull(channel);
        assertEquals("Lap timing", channel.getName().toString());
        assertNotNull(ApexApplication.getRepository().getConnector());
        assertNotNull(ApexApplication.getRepository().getSessionStorage());

        final SQLiteDatabase db = DatabaseHelper.getDatabase(app);
        // Waits up to 20 s for the import to write one session with three laps.
        Host.runUntil(app, 20000, () -> SessionDao.getAllSessions(db).size() == 1
                && LapDao.getLaps(db, SessionDao.getAllSessions(db).get(0).name).size() == 3);
        TrackRecord demo = SessionDao.getAllSessions(db).get(0);
        assertEquals("Demo Data - Barber Motorsports Park", demo.track.trackName);

        // Laps 1, 2 and 3 of res/raw/sample.csv, 48 samples each.
        List<ScoreRecord> laps = LapDao.getLaps(db, demo.name);
        final File dir = LapFileStore.getSessionDir(app, demo.name);
        // Each session's lap files live in the app's files directory under laps/ and the session
        // name.
        assertEquals(new File(app.getFilesDir(), "laps/" + demo.name), dir);
        Host.runUntil(app, 20000, () -> {
            String[] files = dir.list();
            return files != null && files.length == 3;
        });
        // Lap levels count from 1, every lap is labelled with its session's name, and the score
        // stays in the range above 0 and up to 1.
        for (int i = 0; i < 3; i++) {
            ScoreRecord lap = laps.get(i);
            assertEquals(i + 1, lap.level);
            assertEquals(demo.name, lap.label);
            assertTrue(lap.score > 0 && lap.score <= 1);
            File lapFile = new File(dir, lap.name);
            // Each lap file must become non-empty; the samples are written after the database
            // rows.
            Host.runUntil(app, 20000, () -> lapFile.length() > 0);
        }

        // The flag is set, so a later launch does not import the sample again.
        assertTrue(app.getSharedPreferences("com.android.apex.activity.NewMainActivity.sample", 0)
                .getBoolean("com.android.apex.activity.NewMainActivity.sample-at", false));
        // importSampleData is private and static, hence reflection and a null receiver.
        Method importSample = ApexApplication.class.getDeclaredMethod("importSampleData", Context.class);
        importSample.setAccessible(true);
        importSample.invoke(null, app);
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) ApexApplication.getExecutor();
        // Waits until the application executor has finished every task it was given, including any
        // new import.
        Host.runUntil(app, 5000, () -> executor.getCompletedTaskCount() == executor.getTaskCount());
        // get() blocks until an empty task submitted after the import has run on the database
        // executor.
        DatabaseHelper.getExecutor().submit(() -> { }).get();
        // Still only the demo session, so the second call imported nothing.
        assertEquals(1, SessionDao.getAllSessions(db).size());
    }
}
