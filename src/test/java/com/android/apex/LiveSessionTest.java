/*
 * Runs a live session on the lap timing screen against an ApexProUnit. It connects, waits for a
 * GPS fix, starts, times one lap and finishes, then checks the session and lap rows and the
 * per-lap files. A second test starts a session with nothing connected and checks that the screen
 * still offers Finish. Both rely on Host to deliver TrackSessionService starts and to advance the
 * looper. tearDown stops the unit and resets the static singletons.
 */
package com.android.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apex.activity.AllSessionsActivity;
import com.android.apex.activity.LapTimingActivity;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapDao;
import com.android.apex.database.LapFileStore;
import com.android.apex.database.SessionDao;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackRecord;
import com.android.apex.standin.ApexProUnit;
import com.android.apex.util.TimeFormat;
import com.deftdynamics.kylekubik.apexapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live session on the timing screen with the unit stand-in, run by TrackSessionService,
 * and what it records: the session row, its lap rows and each lap's raw bytes in its own file.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    /**
     * Set only by the first test. tearDown stops it when it is non-null.
     */
    private ApexProUnit unit;

    @After
    public void tearDown() throws Exception {
        if (unit != null) {
            unit.stop();
        }
        Host.reset();
    }

    @Test
    public void aLiveSessionTimesALapAndRecordsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Host.grantPermissions(app);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        unit = ApexProUnit.putInRange(app);
        // Comes from the DatabaseHelper singleton, which Host.reset clears after each test.
        final SQLiteDatabase db = DatabaseHelper.getDatabase(app);
        // The first launch imports the demo session in the background.
        Host.runUntil(app, 20000, () -> SessionDao.getAllSessions(db).size() == 1);
        String demo = SessionDao.getAllSessions(db).get(0).name;

        final LapTimingActivity timing = Robolectric.buildActivity(LapTimingActivity.class).setup().get();
        final Button button = timing.findViewById(R.id.button_startstop);
        final TextView gps = timing.findViewById(R.id.gps_textview);
        TextView clock = timing.findViewById(R.id.text_laptime);
        // Until a device connects, the start button is disabled and says so.
        assertFalse(button.isEnabled());
        assertEquals("Waiting for device...", button.getText().toString());
        assertEquals("FreeStyle", ((TextView) timing.findViewById(R.id.text_trackname)).getText().toString());

        // What the scan screen's tap does.
        ApexApplication.getRepository().getConnector().connect("D7:3A:5C:41:9E:27");
        Host.runUntil(app, 3000, () -> button.isEnabled() && "Start".equals(button.getText().toString()));
        // The unit's fix settles to differential 3D.
        Host.runUntil(app, 10000, () -> "Valid GPS:D3".equals(gps.getText().toString()));

        button.performClick();
        assertEquals("Finish", button.getText().toString());
        // The unit's own view of whether the session started, used as a Callable<Boolean>.
        Host.runUntil(app, 5000, unit::sessionRunning);
        List<String> sent = unit.commandsReceived();
        // Index of the start command in the unit's command log.
        int start = sent.indexOf("$STST,1,-1,");
        // All four TRAK commands, numbered 1 to 4, must reach the unit before the start command.
        for (int i = 1; i <= 4; i++) {
            int trak = sent.indexOf("$TRAK," + i + ",0.000000,");
            assertTrue(sent.toString(), trak >= 0 && trak < start);
        }

        // Back is refused while the session runs, with a toast, and the screen stays open.
        timing.onBackPressed();
        assertEquals("Please Finish the session before leaving this screen", ShadowToast.getTextOfLatestToast());
        assertFalse(timing.isFinishing());

        // After two seconds the clock has left zero, and it changes again a second later, so it is
        // ticking.
        Host.run(app, 2000);
        String running = clock.getText().toString();
        assertNotEquals("0:00.00", running);
        Host.run(app, 1000);
        assertNotEquals(running, clock.getText().toString());

        // A lap comes round (about 55 s of the unit's clock).
        final ListView lapList = timing.findViewById(R.id.lap_times_listview);
        // Waits up to 70000 ms of looper clock, at most about 1400 steps, each with a 3 ms real
        // sleep.
        Host.runUntil(app, 70000, () -> lapList.getAdapter().getCount() == 1);
        ScoreRecord lap = (ScoreRecord) lapList.getAdapter().getItem(0);
        // The lap's label holds the session id that names its directory and keys its database
        // rows.
        String sessionId = lap.label;
        final File dir = LapFileStore.getSessionDir(app, sessionId);
        final File lapFile = new File(dir, lap.name);
        // The lap file is written apart from the list update, so the test waits for its LPTM
        // record.
        Host.runUntil(app, 5000, () -> read(lapFile).contains("$LPTM"));
        // Group 1 is the digits between "$LPTM," and the next comma. The test compares them with
        // lap.duration and their formatted text with the on-screen labels.
        Matcher lptm = Pattern.compile("\\$LPTM,(\\d+),").matcher(read(lapFile));
        assertTrue(lptm.find());
        long lapTime = Long.parseLong(lptm.group(1));
        assertEquals(lapTime, lap.duration);
        String formatted = TimeFormat.formatElapsedMillis(lapTime);
        assertEquals(formatted, ((TextView) timing.findViewById(R.id.text_lastlap)).getText().toString());
        // With a single lap, the last and best labels both show it.
        assertEquals(formatted, ((TextView) timing.findViewById(R.id.text_bestlap)).getText().toString());

        Host.run(app, 3000);
        button.performClick();
        // A 200 ms run lets the saving message appear. showsText looks for it anywhere under the
        // coordinator.
        Host.run(app, 200);
        assertTrue(showsText(timing.findViewById(R.id.coordinator), app.getString(R.string.saving_session)));
        assertEquals("Start", button.getText().toString());
        assertTrue(button.isEnabled());
        Host.runUntil(app, 5000, () -> !unit.sessionRunning());
        timing.onBackPressed();
        assertTrue(timing.isFinishing());

        // The session row, a row for the timed lap and one for the lap cut short by Finish,
        // each lap's bytes in its own file.
        Host.runUntil(app, 5000, () -> SessionDao.getAllSessions(db).size() == 2
                && LapDao.getLaps(db, sessionId).size() == 2);
        for (TrackRecord session : SessionDao.getAllSessions(db)) {
            assertTrue(session.name.equals(demo) || session.name.equals(sessionId));
        }
        assertEquals("FreeStyle", SessionDao.getSession(db, sessionId).get().track.trackName);
        List<ScoreRecord> laps = LapDao.getLaps(db, sessionId);
        // The test does not rely on lap order: level 0 marks the timed lap, and the other must be
        // level 1.
        ScoreRecord timed = laps.get(0).level == 0 ? laps.get(0) : laps.get(1);
        ScoreRecord cut = laps.get(0).level == 0 ? laps.get(1) : laps.get(0);
        assertEquals(lap.name, timed.name);
        assertEquals(lapTime, timed.duration);
        assertEquals(1, cut.level);
        assertNotEquals(timed.name, cut.name);
        final File cutFile = new File(dir, cut.name);
        // The cut lap's file exists only once its STAT record arrives, so the test waits for that
        // first.
        Host.runUntil(app, 5000, () -> read(cutFile).contains("$STAT"));
        assertTrue(read(lapFile).contains("$STAT,1,"));
        assertFalse(read(cutFile).contains("$LPTM"));
        // Exactly one file per lap, with nothing else in the session directory.
        assertEquals(2, dir.list().length);

        // The sessions list shows it.
        final AllSessionsActivity list = Robolectric.buildActivity(AllSessionsActivity.class).setup().get();
        Host.runUntil(app, 5000, () -> ((ListView) list.findViewById(R.id.session_listview)).getAdapter().getCount() == 2);
    }

    @Test
    public void aSessionRunningWhileDisconnectedCanBeFinished() {
        // Starts a session straight through the session manager with no unit connected.
        ApexApplication.getRepository().getSessionManager().start();
        LapTimingActivity timing = Robolectric.buildActivity(LapTimingActivity.class).setup().get();
        Host.run(RuntimeEnvironment.getApplication(), 200);
        Button button = timing.findViewById(R.id.button_startstop);
        assertEquals("Finish", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    private static String read(File file) throws Exception {
        // A missing file reads as "" so polls can call contains before the file exists. Bytes are
        // decoded as US-ASCII.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII) : "";
    }

    /**
     * Depth-first search that is true only when a TextView with exactly this text is also isShown,
     * meaning it and all its ancestors are visible.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
