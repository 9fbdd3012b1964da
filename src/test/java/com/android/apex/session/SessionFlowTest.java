/*
 * Drives the session classes end to end under Robolectric. Each test builds a session with
 * RecordingSession.create over a fake ServiceConnector, pushes unit frames into the
 * MessageDispatcher singleton as if they came over Bluetooth, and then compares two logs. commands
 * holds every string the session sent through sendCommand, and events holds one line per
 * SessionListener callback, so each test checks both directions in order. Frames reach the
 * dispatcher only through feed, which pads them so they are parsed at once. The last test instead
 * drives SessionRecorder directly and checks the lap file it writes.
 */
package com.android.apex.session;

import static org.junit.Assert.*;

import android.app.Application;

import com.android.apex.Host;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.bluetooth.DataListener;
import com.android.apex.bluetooth.GattManager;
import com.android.apex.control.impl.SessionManagerImpl;
import com.android.apex.database.LapFileStore;
import com.android.apex.database.SessionRecorder;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lap flows of RecordingSession and ResumedSession, driven by text frames through the app's
 * MessageDispatcher, and the commands they send to the unit.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionFlowTest {
    /**
     * Status frame with its fifth field filled in. Going by the track test, a scored fix is worth
     * that field over the 60.0 after it, capped at 1, and a lap's score matches the mean of its
     * fixes: 0.75 and 1 give the asserted 0.875.
     */
    private static final String STAT = "$STAT,1,30.0,G3,%s,60.0,10.0,1.0,2.0,3.0,90.0,0";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so both lists start empty in every test;
     * connector() appends to commands.
     */
    private final List<String> commands = new ArrayList<>();
    /**
     * Filled by listener() in callback order, one readable line per callback.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void freeStyleSessionRecordsLapsWithBestLapUntilFinished() {
        Session session = RecordingSession.create(SimpleOptional.empty(), connector());
        // create writes the start line before it returns, so the commands are checked before any
        // listener is subscribed: with no track, four TRAK values of zero, then STST,1,-1.
        assertEquals(Arrays.asList("$TRAK,1,0.000000,", "$TRAK,2,0.000000,", "$TRAK,3,0.000000,", "$TRAK,4,0.000000,", "$STST,1,-1,"), commands);
        session.subscribe(listener());
        // Only the first LPTM number shows up as the lap time; with no track no fix is scored, so
        // every lap scores 0.0.
        feed("$LPTM,65000,64000");
        // Without a track the fixes are not scored.
        for (int i = 0; i < 8; i++) {
            feed(String.format(STAT, "45.0"));
        }
        feed("$LPTM,62000,61000");
        feed("$LPTM,70000,69000");
        // finish is true only the first time; the LPTM fed after it adds no lap event.
        assertTrue(session.finish());
        assertFalse(session.finish());
        feed("$LPTM,50000,49000");
        // best follows the minimum: 65000, then 62000, which is kept after the 70000 lap. finished
        // reports four records, although the listener saw three completed laps.
        assertEquals(Arrays.asList("subscribed false true", "lap 0 65000 0.0 best 65000 true", "lap 1 62000 0.0 best 62000 true",
                "lap 2 70000 0.0 best 62000 true", "finished 4"), events);
    }

    @Test
    public void trackSessionSendsTheStartLineAndScoresFixesAfterWarmUp() {
        TrackInfo barber = new TrackInfo("Barber", "Barber", 33.532691, -86.619728, 33.532538, -86.619557);
        Session session = RecordingSession.create(SimpleOptional.of(barber), connector());
        // A track's start line takes the place of the four zero TRAK commands, and STST still
        // comes last.
        assertEquals(Arrays.asList(barber.getStartCommands()), commands.subList(0, 4));
        assertEquals(Arrays.asList("$STST,1,-1,"), commands.subList(4, commands.size()));
        session.subscribe(listener());
        for (int i = 0; i < 5; i++) {
            feed(String.format(STAT, "10.0"));                         // warm-up, not scored
        }
        feed(String.format(STAT, "45.0"));                             // 45 / 60 = 0.75
        feed(String.format(STAT, "90.0"));                             // capped at 1
        feed("$STAT,0,30.0,NF,0.0,60.0,10.0,1.0,2.0,3.0,90.0,0");      // no fix: ignored
        feed("$LPTM,65000,64000");
        feed("$LPTM,66000,65000");
        // The second lap scores 0.0 because no fixes came after the first LPTM, so scores do not
        // carry over from one lap to the next.
        assertEquals(Arrays.asList("subscribed true true", "lap 0 65000 0.875 best 65000 true", "lap 1 66000 0.0 best 65000 true"), events);
    }

    @Test
    public void pointToPointSessionAlternatesBetweenOpeningAndClosingARun() {
        TrackInfo p2p = new TrackInfo("Hill", "Hill", 34.0, -84.0, 34.0, -84.001, 34.01, -84.0, 34.01, -84.001);
        Session session = RecordingSession.create(SimpleOptional.of(p2p), connector());
        // A track with both a start and a finish line gives a ResumedSession, whose subscribe
        // reports timing false, as does the lap that closes a run.
        assertTrue(session instanceof ResumedSession);
        session.subscribe(listener());
        commands.clear();
        // LPTM,0,0 opens a run: the finish line is sent and the listener gets onLapStarted with no
        // lap.
        feed("$LPTM,0,0");
        assertEquals(Arrays.asList(p2p.getFinishCommands()), commands);
        commands.clear();
        // The next LPTM closes the run as lap 0 and sends the start line again, ready for the next
        // run.
        feed("$LPTM,61000,60000");
        assertEquals(Arrays.asList(p2p.getStartCommands()), commands);
        // finish reports the one closed run.
        assertTrue(session.finish());
        assertEquals(Arrays.asList("subscribed true false", "started", "lap 0 61000 0.0 best 61000 false", "finished 1"), events);
    }

    @Test
    public void pointToPointSessionScoresNoFixesBetweenRuns() {
        TrackInfo p2p = new TrackInfo("Hill", "Hill", 34.0, -84.0, 34.0, -84.001, 34.01, -84.0, 34.01, -84.001);
        RecordingSession.create(SimpleOptional.of(p2p), connector()).subscribe(listener());
        // Binary status frames with a 3D fix and a score of 0.25 against 0.5, before the run opens.
        byte[] frame = new byte[80];
        // Eight frames, more than the five warm-up fixes the track test skips, so only the fact
        // that no run is open keeps them out of the score.
        for (int block = 0; block < 4; block++) {
            frame[block * 20] = (byte) 0xD0;
            frame[block * 20 + 1] = (byte) block;
        }
        frame[9] = 0x40;
        frame[11] = (byte) 0x80;
        frame[42] = 3 << 5;
        for (int i = 0; i < 8; i++) {
            ((DataListener) MessageDispatcher.getInstance()).onDataReceived(0, frame);
        }
        feed("$LPTM,0,0");
        feed("$LPTM,61000,60000");
        // Index 2 comes after "subscribed" and "started"; its 0.0 shows that fixes before LPTM,0,0
        // do not count toward the run.
        assertEquals("lap 0 61000 0.0 best 61000 false", events.get(2));
    }

    @Test
    public void recorderKeepsTheBytesThatArriveBeforeTheLapName() throws Exception {
        // SessionManagerImpl gets null and the recording connector; only the recorder's own
        // callbacks are driven below.
        SessionRecorder recorder = SessionRecorder.create(app, new SessionManagerImpl(null, connector()), connector());
        recorder.onLapStarted();
        // These 6000 bytes arrive after onLapStarted but before onSubscribed names the lap, so
        // they must be held until the name is known.
        recorder.onDataReceived(0, new byte[3000]);
        recorder.onDataReceived(0, new byte[3000]);
        recorder.onSubscribed("s", SimpleOptional.empty(), 0, SimpleOptional.empty(), "lap", new ArrayList<>(), true);
        recorder.onSessionFinished(new ArrayList<>());
        File lap = new File(LapFileStore.getSessionDir(app, "s"), "lap");
        // Polls through Host.runUntil until the lap file's length reaches 6000, the two 3000-byte
        // buffers together.
        Host.runUntil(app, 5000, () -> lap.length() == 6000);
    }

    /**
     * A text frame is parsed once 100 bytes follow its '$': spaces push it through.
     */
    private static void feed(String frame) {
        DataListener dispatcher = (DataListener) MessageDispatcher.getInstance();
        dispatcher.onDataReceived(0, (frame + "\r\n").getBytes());
        // 110 spaces is more than the 100 bytes needed after the '$', so the frame is parsed
        // within this call, which the assertions right after feed rely on.
        dispatcher.onDataReceived(0, new String(new char[110]).replace('\0', ' ').getBytes());
    }

    private ServiceConnector connector() {
        // Every method except sendCommand does nothing, so no link exists and the tests see the
        // sent commands only through the list.
        return new ServiceConnector() {
            public void connect(String address) { }
            public void addDataListener(DataListener listener) { }
            public void unbind() { }
            public void removeDataListener(DataListener listener) { }
            public void addConnectionListener(GattManager.ConnectionListener listener) { }
            public void removeConnectionListener(GattManager.ConnectionListener listener) { }
            public void bind() { }

            public boolean sendCommand(String command) {
                // Records each command and reports success, since ArrayList.add always returns
                // true.
                return commands.add(command);
            }
        };
    }

    private Session.SessionListener listener() {
        return new Session.SessionListener() {
            public void onSubscribed(String sessionId, SimpleOptional<TrackInfo> track, long lapStart, SimpleOptional<Long> best, String lapName, List<ScoreRecord> laps, boolean timing) {
                // Only whether a track is present and the timing flag are logged; the other
                // arguments are ignored.
                events.add("subscribed " + track.isPresent() + " " + timing);
            }

            public void onLapStarted() {
                events.add("started");
            }

            public void onLapCompleted(ScoreRecord lap, String nextLapName, long best, boolean timing) {
                // level is logged as the lap index: 0 for the first lap, 1 for the next.
                events.add("lap " + lap.level + " " + lap.duration + " " + lap.score + " best " + best + " " + timing);
            }

            public void onSessionFinished(List<ScoreRecord> laps) {
                events.add("finished " + laps.size());
            }
        };
    }
}
