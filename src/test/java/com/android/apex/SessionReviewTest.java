/*
 * Robolectric tests of reviewing a stored session. The first test parses generated CSV into laps,
 * exports them as a session on "Review Track", and waits for its database row and three files. It
 * then taps that session in AllSessionsActivity and opens the started intent in
 * SessionReviewActivity, where it checks each lap row's number, time, score and colour. Finally it
 * renders the map after a lap tap and compares pixel arrays between colourings. The other tests
 * cover an unknown session id, and SessionLoader directly through analyze(), which writes one lap
 * file under session "s" and waits for the segments on the main looper.
 */
package com.android.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apex.activity.AllSessionsActivity;
import com.android.apex.activity.SessionReviewActivity;
import com.android.apex.analysis.SessionLoader;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapFileStore;
import com.android.apex.database.SessionDao;
import com.android.apex.lap.CsvFormat;
import com.android.apex.lap.LapExporter;
import com.android.apex.lap.LapParser;
import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.packet.track.TrackRecord;
import com.android.apex.util.SimpleOptional;
import com.android.apex.util.TimeFormat;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The sessions list opens the review of the tapped session, which lists its laps and
 * draws a tapped lap's path on the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionReviewTest {
    /**
     * Pixels of this colour count as map background; any other pixel is taken as drawn path.
     */
    private static final int SATELLITE = Color.rgb(0x3A, 0x4A, 0x3F);

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void tappedSessionOpensReviewWithLapsAndTheTappedLapOnTheMap() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = DatabaseHelper.getDatabase(app);
        // Laps 0, 1 and 2 of 10 one-second samples: mean scores 0.2, 0.5 and 0.9, speed rising and
        // score falling along each lap.
        final Iterator<String> lines = reviewCsv().iterator();
        // The supplier returns null when the iterator runs out, which ends LapParser's input.
        // run() is called on this thread, not scheduled.
        new LapExporter(app, LapParser.parseLaps(() -> lines.hasNext() ? lines.next() : null).get(), null,
                SimpleOptional.of(new TrackInfo("", "Review Track", 33.53, -86.62, 33.53, -86.61))).run();
        // Two sessions: the demo one and the exported one.
        Host.runUntil(app, 20000, () -> SessionDao.getAllSessions(db).size() == 2);
        List<TrackRecord> all = SessionDao.getAllSessions(db);
        // The list order isn't assumed, so the exported session is found by its track name.
        String id = all.get(all.get(0).track.trackName.equals("Review Track") ? 0 : 1).name;
        final File dir = LapFileStore.getSessionDir(app, id);
        Host.runUntil(app, 20000, () -> dir.list() != null && dir.list().length == 3);

        AllSessionsActivity allSessions = Robolectric.buildActivity(AllSessionsActivity.class).setup().get();
        final ListView sessions = allSessions.findViewById(R.id.session_listview);
        Host.runUntil(app, 5000, () -> sessions.getAdapter().getCount() == 2);
        // The adapter row order isn't assumed either, so the row is picked by its track text.
        int position = text(sessions, 0, R.id.sessionTrack).equals("Review Track") ? 0 : 1;
        assertEquals("Demo Data - Barber Motorsports Park", text(sessions, 1 - position, R.id.sessionTrack));
        // Clicks with a freshly built row view, passing the position as both position and id.
        sessions.performItemClick(row(sessions, position), position, position);
        Intent review = shadowOf(allSessions).getNextStartedActivity();
        assertEquals(SessionReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(id, review.getStringExtra("SessionReviewActivity.SESSION_ID"));

        SessionReviewActivity activity = Robolectric.buildActivity(SessionReviewActivity.class, review).setup().get();
        final ListView laps = activity.findViewById(R.id.laps_listview);
        Host.runUntil(app, 5000, () -> laps.getAdapter().getCount() == 3);
        assertEquals("Review Track", ((TextView) activity.findViewById(R.id.session_track_name)).getText().toString());
        // The expected date is TimeFormat.formatDate(0), the same formatter the screen is compared
        // with.
        assertEquals(TimeFormat.formatDate(0), ((TextView) activity.findViewById(R.id.session_date)).getText().toString());
        // The first lap shows as OUT, the last as IN, and the middle one by its number.
        String[] numbers = {"OUT", "1", "IN"};
        double[] scores = {0.2, 0.5, 0.9};
        for (int i = 0; i < 3; i++) {
            assertEquals(numbers[i], text(laps, i, R.id.lapNumber));
            // A lap lasts until the next lap's first sample; the last one until its own last sample.
            assertEquals(TimeFormat.formatElapsedMillis(i < 2 ? 10000 : 9000), text(laps, i, R.id.lapTime));
            // Scores are shown as rounded percentages, for example 0.2 gives "20%".
            assertEquals(Math.round(scores[i] * 100) + "%", text(laps, i, R.id.lapScore));
            float[] hsv = new float[3];
            Color.colorToHSV(((ColorDrawable) row(laps, i).findViewById(R.id.lapLayout).getBackground()).getColor(), hsv);
            // The row hue is score × 120 degrees within one: 0.2 gives 24, 0.5 gives 60, 0.9 gives
            // 108.
            assertEquals(scores[i] * 120, hsv[0], 1);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        final View mapView = mapFragment.getView();
        // The map stays hidden until a lap has been tapped.
        assertEquals(View.GONE, mapView.getVisibility());

        laps.performItemClick(row(laps, 1), 1, 1);
        final View progress = activity.findViewById(R.id.progress_bar);
        // The progress bar going GONE marks the lap's path as loaded.
        Host.runUntil(app, 5000, () -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        int[] bySpeed = pixels(mapView);
        // More than 100 non-background pixels show that a path was drawn.
        assertTrue(Arrays.stream(bySpeed).filter(pixel -> pixel != SATELLITE).count() > 100);

        activity.findViewById(R.id.rBtn_lap_score).performClick();
        Host.runUntil(app, 5000, () -> progress.getVisibility() == View.GONE);
        // The lap-score button recolours the path, so the rendered pixels must differ from the
        // speed colouring.
        assertFalse(Arrays.equals(bySpeed, pixels(mapView)));

        final List<GoogleMap> map = new ArrayList<>();
        // Gets the GoogleMap itself so the map type can be read after each button.
        mapFragment.getMapAsync(map::add);
        Host.runUntil(app, 1000, () -> !map.isEmpty());
        activity.findViewById(R.id.rBtn_terrain).performClick();
        // The terrain button sets MAP_TYPE_NORMAL, not MAP_TYPE_TERRAIN.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.get(0).getMapType());
        activity.findViewById(R.id.rBtn_sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.get(0).getMapType());
    }

    @Test
    public void unknownSessionToastsAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No session has this id, so the review can't load and must show the toast and finish.
        Intent intent = new Intent(app, SessionReviewActivity.class).putExtra("SessionReviewActivity.SESSION_ID", "no-such-session");
        final SessionReviewActivity activity = Robolectric.buildActivity(SessionReviewActivity.class, intent).setup().get();
        Host.runUntil(app, 5000, activity::isFinishing);
        assertEquals("Can't load the session, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lapColoursSpanScoresBelowZero() throws Exception {
        StringBuilder lap = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // The fourth CsvPacket value, i - 3, runs -3, -2, -1, all below zero as the test name
            // requires. Position advances 0.0001 degrees of latitude per sample.
            lap.append("$CSV,").append(new CsvPacket(i * 1000, i, 1, i - 3, 0, 0, 0, 3, 33.53 + 0.0001 * i, -86.62, 0, 10 * i, 0).toCsv()).append("\r\n");
        }
        float[] hsv = new float[3];
        Color.colorToHSV(analyze(lap.toString()).get(1).finishColor, hsv);
        // The second segment's finish colour must have a hue of 90 degrees within one.
        assertEquals(90, hsv[0], 1);
    }

    @Test
    public void statusLapWithoutItsSessionGivesNoSegments() throws Exception {
        // The two $STAT lines differ only in the filled field, 1.0 and then 20.0. Session "s" has
        // no stored row, so the loader returns no segments.
        String stat = "$STAT,1,30.0,G3,45.0,60.0,10.0,%s,2.0,3.0,90.0,0\r\n";
        assertTrue(analyze(String.format(stat, "1.0") + String.format(stat, "20.0")).isEmpty());
    }

    /** Writes a lap file and returns the segments SessionLoader builds from it. */
    private static List<SessionLoader.ColoredSegment> analyze(String lap) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = LapFileStore.getSessionDir(app, "s");
        // The session directory is created here directly, since no session row or export exists
        // for "s".
        dir.mkdirs();
        // A text frame is parsed once 100 bytes follow its '$'.
        Files.write(new File(dir, "lap").toPath(), (lap + String.format("%110s", "")).getBytes());
        final List<List<SessionLoader.ColoredSegment>> out = new ArrayList<>();
        // Results are posted through a main-looper Handler, so they arrive only while runUntil
        // runs the looper. "lap" names the file written above.
        new SessionLoader(new Handler(Looper.getMainLooper()), null, "s").analyzeAsync(new SessionLoader.ResultListener() {
            public void onSegments(String requestId, List<SessionLoader.ColoredSegment> segments) {
                out.add(segments);
            }

            public void onError(String requestId) {
            }
        }, "lap");
        Host.runUntil(app, 5000, () -> !out.isEmpty());
        // Only the first delivered result is returned; if onError fires instead, out stays empty
        // and the wait times out.
        return out.get(0);
    }

    private static List<String> reviewCsv() {
        List<String> out = new ArrayList<>();
        // The CsvFormat header comes first, so LapParser sees the column layout before any sample.
        out.add(CsvFormat.header);
        double[] scores = {0.2, 0.5, 0.9};
        for (int lap = 0; lap < 3; lap++) {
            for (int i = 0; i < 10; i++) {
                int t = lap * 10 + i;
                // Sample t = lap×10 + i: time t s, distance t×10, lap number, and a score of
                // scores[lap] + 0.01×(4.5 - i). For lap 0 the score runs from 0.245 down to 0.155
                // with a mean of 0.2. Speed is 20 + 2i. Locale.US keeps the decimal point a dot.
                out.add(String.format(Locale.US, "%d.00,%d,%d,%.3f,0.1,0.2,1.0,3,%.7f,%.7f,200.0,%.2f,45.0",
                        t, t * 10, lap, scores[lap] + 0.01 * (4.5 - i), -86.6196 + 0.00008 * t, 33.5327 + 0.00006 * t, 20.0 + 2 * i));
            }
        }
        return out;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on every call.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int[] pixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] out = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the rendered bitmap row by row into one int per pixel, for comparison with
        // Arrays.equals.
        bitmap.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return out;
    }
}
