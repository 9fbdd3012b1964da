/*
 * Robolectric tests of SessionDao, LapDao and LapFileStore against the app's SQLite database, and
 * of AndroidLocationSource fed from two sides: a shadowed LocationManager and binary frames pushed
 * into MessageDispatcher. The session tests first wait until the database holds exactly one
 * session with three laps, then delete it or rewrite its lines and read the result back. The
 * location test tags every fix with a distinct latitude, so the list of latitudes heard shows
 * which fixes the source passed on. All tests share one application, database handle and location
 * manager, and Host.reset runs after each one.
 */
package com.android.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;

import com.android.apex.bluetooth.DataListener;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapDao;
import com.android.apex.database.LapFileStore;
import com.android.apex.database.SessionDao;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.location.LocationCallback;
import com.android.apex.location.LocationSource;
import com.android.apex.location.impl.AndroidLocationSource;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackRecord;
import com.android.apex.util.SimpleOptional;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * SessionDao's delete and update of a stored session, and AndroidLocationSource's merging of
 * device and Android fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One database handle, used by every DAO call and raw query in these tests.
     */
    private final SQLiteDatabase db = DatabaseHelper.getDatabase(app);
    private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void deleteSessionRemovesItsRowLapsAndFilesOnly() throws Exception {
        final TrackRecord demo = demoSession();
        final File dir = LapFileStore.getSessionDir(app, demo.name);
        // Waits until the demo session's directory lists three files, so the delete below is
        // checked against files that really exist.
        Host.runUntil(app, 20000, () -> dir.list() != null && dir.list().length == 3);
        // A second session with one lap of its own, to show that deleting the demo session leaves
        // other sessions and their laps untouched.
        SessionDao.insertSession(db, "other", SimpleOptional.empty(), 5L);
        LapDao.insertLap(db, new ScoreRecord("lap", "other", 0, 60000, 0, 60000, 0.5));

        SessionDao.deleteSession(db, demo.name);
        List<TrackRecord> left = SessionDao.getAllSessions(db);
        assertEquals(1, left.size());
        assertEquals("other", left.get(0).name);
        assertTrue(LapDao.getLaps(db, demo.name).isEmpty());
        assertEquals(1, LapDao.getLaps(db, "other").size());
        // The whole session directory is gone, not just its files.
        assertFalse(dir.exists());
    }

    @Test
    public void updateSessionRewritesTheLinesAndKeepsNameAndTime() throws Exception {
        String id = demoSession().name;
        // Both line pairs are given, so all eight coordinates show up in row() in left-start,
        // right-start, left-finish, right-finish order.
        SessionDao.updateSession(db, id, new Pair<>(new LatLng(1, 2), new LatLng(3, 4)), new Pair<>(new LatLng(5, 6), new LatLng(7, 8)));
        assertEquals("Demo Data - Barber Motorsports Park 0 1.0 2.0 3.0 4.0 5.0 6.0 7.0 8.0", row(id));
        // A null finish pair leaves the finish columns NULL, which row() prints as 'none'. Name
        // and startedAt (0) are the same in both rows.
        SessionDao.updateSession(db, id, new Pair<>(new LatLng(9, 10), new LatLng(11, 12)), null);
        assertEquals("Demo Data - Barber Motorsports Park 0 9.0 10.0 11.0 12.0 none", row(id));
    }

    @Test
    public void locationSourceForwardsOnlyBetterFixesFromDeviceAndAndroid() throws Exception {
        Host.grantPermissions(app);
        // The source takes device fixes from the dispatcher singleton and Android fixes from the
        // manager, checked against the repository's permissions.
        LocationSource source = AndroidLocationSource.getInstance(MessageDispatcher.getInstance(), manager, ApexApplication.getRepository().getPermissions());
        List<Double> heard = new ArrayList<>();
        // Only the latitude is recorded, because each fix below carries a unique one.
        LocationCallback listener = fix -> heard.add(fix.getLatLng().latitude);
        source.addListener(listener);

        android("gps", 1, 0, 10);        // first fix
        device(2, 30, 200);              // newer, less accurate, other provider
        device(3, 180, 250);             // more than 2 min newer
        android("gps", 4, 0, 1);         // more than 2 min older
        android("gps", 5, 190, 5);       // more accurate
        android("gps", 6, 200, 150);     // same provider, newer, 145 m less accurate
        android("gps", 7, 210, 400);     // same provider, 250 m less accurate
        android("network", 8, 220, 160); // other provider, less accurate
        device(9, 230, 255);             // more accurate
        // Traced: 3 passes at 180 s against 0 s because it is more than two minutes newer. 5
        // passes at 5 m against 25 m, since hAcc 250 is in tenths. 6 is 145 m worse from the same
        // provider and passes. 7 is 250 m worse and is dropped. 9 passes at 25.5 m against 150 m.
        assertEquals(List.of(1.0, 3.0, 5.0, 6.0, 9.0), heard);

        List<Double> late = new ArrayList<>();
        LocationCallback lateListener = fix -> late.add(fix.getLatLng().latitude);
        source.addListener(lateListener);
        // A listener added later is called at once with the last accepted fix (9), not with the
        // whole history.
        assertEquals(List.of(9.0), late);

        source.removeListener(listener);
        source.removeListener(lateListener);
        // Once the last listener is removed, the source no longer holds any LocationManager update
        // listener.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        device(10, 600, 10);
        source.addListener(fix -> late.add(fix.getLatLng().latitude));
        // Fix 10 came while no listener was registered, so a new listener still receives 9.
        assertEquals(List.of(9.0, 9.0), late);
    }

    private TrackRecord demoSession() throws Exception {
        // Reads both the session list and its first session's laps on every poll, until exactly
        // one session with three laps exists.
        Host.runUntil(app, 20000, () -> SessionDao.getAllSessions(db).size() == 1
                && LapDao.getLaps(db, SessionDao.getAllSessions(db).get(0).name).size() == 3);
        return SessionDao.getAllSessions(db).get(0);
    }

    private String row(String id) {
        // SQLite's || yields NULL if any operand is NULL, so ifnull turns a missing finish line
        // into 'none'.
        return DatabaseUtils.stringForQuery(db, "SELECT trackName||' '||startedAt||' '||leftStartLat||' '||leftStartLon||' '||rightStartLat"
                + "||' '||rightStartLon||' '||ifnull(leftFinishLat||' '||leftFinishLon||' '||rightFinishLat||' '||rightFinishLon, 'none')"
                + " FROM sessions WHERE id=?", new String[]{id});
    }

    /**
     * Time of the device fixes' clock: 1 May 2024, 12:00 in the default zone, plus seconds.
     */
    private static long at(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so the result depends only on the
        // fields set next.
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 1, 12, 0, 0);
        return calendar.getTimeInMillis() + seconds * 1000L;
    }

    private void android(String provider, double lat, int seconds, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(-86.6);
        location.setTime(at(seconds));
        location.setAccuracy(accuracy);
        // Every Android fix sits at longitude -86.6, the same as the device frames, so only
        // latitude, time and accuracy differ.
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the source before the next step
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The unit sends an 80-byte binary status frame with a 3D fix; hAcc in tenths of a metre.
     */
    private static void device(double lat, int seconds, int hAcc) {
        ByteBuffer frame = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        for (int block = 0; block < 4; block++) {
            // Four 20-byte blocks, each starting with 0xD0 followed by its index 0 to 3.
            frame.put(block * 20, (byte) 0xD0).put(block * 20 + 1, (byte) block);
        }
        // Byte 42 carries 3 in its top three bits and 12 in the low five. Byte 43 is hAcc, so
        // values up to 255 fit.
        frame.put(42, (byte) (3 << 5 | 12)).put(43, (byte) hAcc);
        // Longitude and latitude are little-endian ints in units of 1e-7 degrees, for example lat
        // 9 becomes 90000000.
        frame.putInt(48, (int) Math.round(-86.6 * 1e7)).putInt(52, (int) Math.round(lat * 1e7));
        // Year, month, day and hour match at(), so device and Android fixes share one clock.
        frame.putShort(62, (short) 2024).put(64, (byte) 5).put(65, (byte) 1).put(66, (byte) 12);
        // Seconds split into minutes and milliseconds, for example 190 s becomes minute 3 and
        // 10000 ms.
        frame.put(67, (byte) (seconds / 60)).putShort(68, (short) (seconds % 60 * 1000));
        ((DataListener) MessageDispatcher.getInstance()).onDataReceived(0, frame.array());
    }
}
