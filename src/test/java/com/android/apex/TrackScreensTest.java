/*
 * Robolectric tests of the track screens, driven by hand the way the platform would drive them.
 * Each screen is built from the intent the previous one started, and results come back through
 * deliver(), which stops and restarts the caller around receiveResult. One test covers
 * TrackSelectionActivity's permission request and Nearby section. Others build a custom track
 * through TrackEditActivity and SelectGeoPointActivity, copy a bundled track with lines taken from
 * SearchTrackActivity, and open the point picker at the last location. Saved tracks are read back
 * from TrackDatabase, and Host.reset runs after each test.
 */
package com.android.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apex.activity.CustomTrackActivity;
import com.android.apex.activity.SearchTrackActivity;
import com.android.apex.activity.SelectGeoPointActivity;
import com.android.apex.activity.TrackEditActivity;
import com.android.apex.activity.TrackSelectionActivity;
import com.android.apex.ble.SessionStorage;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.TrackDatabase;
import com.android.apex.packet.track.TrackInfo;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Track selection with its Nearby section, the custom track editor with its point
 * editor, the track search and the map point picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreensTest {
    /**
     * Serves both as the bundled track's display name and as its track id in intents.
     */
    private static final String BARBER = "Barber Motorsports Park";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void selectionListsTracksWithNearbyFirstOnceLocationIsAllowedAndPicksOne() throws Exception {
        // A user track far from the later fix, so it lists last and never shows as nearby.
        TrackDatabase.upsertTrack(DatabaseHelper.getDatabase(app), new TrackInfo(UUID.randomUUID().toString(), "My Track", 10, 10, 10, 10.001));
        TrackSelectionActivity activity = Robolectric.buildActivity(TrackSelectionActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.tracks_listview);
        // The adapter is set once the tracks have loaded in the background.
        Host.runUntil(app, 5000, () -> list.getAdapter() != null);
        int rows = list.getAdapter().getCount();
        // Row 0 is a section header, read by name() from trackNameHeader.
        assertEquals("Tracks", name(list, 0));
        assertEquals(BARBER, name(list, 1));
        assertEquals("Michelin Raceway Road Atlanta", name(list, 2));
        assertEquals("My Track", name(list, rows - 1));

        // Location updates start once the user allows them.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen asks for fine location with request code 23 when it is created.
        assertEquals(23, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Nothing listens for location until the permission is granted.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Host.grantPermissions(app);
        // The test calls the result callback itself, with the same code and a granted result.
        activity.onRequestPermissionsResult(23, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.54);
        here.setLongitude(-86.62);
        here.setTime(System.currentTimeMillis());
        // The fix is close to Barber, so Barber becomes nearby.
        shadowOf(locationManager).simulateLocation(here);
        Host.runUntil(app, 5000, () -> name(list, 0).equals("Nearby Tracks"));
        assertEquals(BARBER, name(list, 1));
        assertEquals("Tracks", name(list, 2));
        // Two extra rows: the "Nearby Tracks" header and Barber listed a second time in that
        // section.
        assertEquals(rows + 2, list.getAdapter().getCount());

        // The row's info button opens the editor for that track by id.
        row(list, 1).findViewById(R.id.info).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTrackActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(BARBER, info.getStringExtra("CustomTrackActivity.CUSTOM_TRACK_ID"));
        activity.findViewById(R.id.new_track_button).performClick();
        Intent newTrack = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTrackActivity.class.getName(), newTrack.getComponent().getClassName());
        // The new-track button opens the editor with no track id.
        assertFalse(newTrack.hasExtra("CustomTrackActivity.CUSTOM_TRACK_ID"));

        SessionStorage storage = ApexApplication.getRepository().getSessionStorage();
        row(list, 1).performClick();
        // Tapping the track row stores it as the current session's track and closes the screen.
        assertEquals(BARBER, storage.getSession().get().trackName);
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.freestyle_button).performClick();
        // Freestyle clears the stored session.
        assertFalse(storage.getSession().isPresent());
    }

    @Test
    public void customTrackGetsNameAndLinesFromThePointEditorAndIsSaved() throws Exception {
        ActivityController<CustomTrackActivity> customController = Robolectric.buildActivity(CustomTrackActivity.class).setup();
        CustomTrackActivity custom = customController.get();
        ((EditText) custom.findViewById(R.id.track_name)).setText("Test Ring");
        custom.findViewById(R.id.set_points).performClick();
        Intent editIntent = nextForResult(custom);
        assertEquals(TrackEditActivity.class.getName(), editIntent.getComponent().getClassName());

        ActivityController<TrackEditActivity> editController = Robolectric.buildActivity(TrackEditActivity.class, editIntent).setup();
        TrackEditActivity edit = editController.get();
        // Done before any start point is chosen shows the choose_start toast and keeps the editor
        // open.
        edit.findViewById(R.id.done_button).performClick();
        assertEquals(app.getString(R.string.choose_start), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        int[] buttons = {R.id.left_start_button, R.id.right_start_button, R.id.left_finish_button, R.id.right_finish_button};
        for (int i = 0; i < 4; i++) {
            edit.findViewById(buttons[i]).performClick();
            // Each line button starts the point picker for a result.
            Intent pick = nextForResult(edit);
            assertEquals(SelectGeoPointActivity.class.getName(), pick.getComponent().getClassName());
            // Answer i is (40 + i, -80 - i): left start (40,-80), right start (41,-81), left
            // finish (42,-82), right finish (43,-83).
            deliver(editController, pick, new Intent().putExtra("SelectGeoPointActivity.RESPONSE_LAT", 40.0 + i)
                    .putExtra("SelectGeoPointActivity.RESPONSE_LON", -80.0 - i));
        }
        edit.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The editor's result goes back to the custom screen through the original edit request.
        deliver(customController, editIntent, shadowOf(edit).getResultIntent());
        assertEquals(View.VISIBLE, custom.findViewById(R.id.p2p_holder).getVisibility());

        custom.findViewById(R.id.save_track).performClick();
        Host.runUntil(app, 5000, custom::isFinishing);
        TrackInfo track = savedTrack();
        assertEquals("Test Ring", track.trackName);
        assertTrue(TrackInfo.isUuid(track.trackId));
        // The finish commands must match those of a track built from the same four points.
        assertArrayEquals(new TrackInfo("", "", 40, -80, 41, -81, 42, -82, 43, -83).getFinishCommands(), track.getFinishCommands());
    }

    @Test
    public void editingABundledTrackSavesACopyWithLinesCopiedFromASearchedTrack() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CustomTrackActivity.startForTrack(caller, BARBER);
        ActivityController<CustomTrackActivity> customController = Robolectric.buildActivity(CustomTrackActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        final CustomTrackActivity custom = customController.get();
        final EditText nameField = custom.findViewById(R.id.track_name);
        // Loading a bundled track fills the name with " (Copy)" added, once the background load
        // finishes.
        Host.runUntil(app, 5000, () -> nameField.getText().toString().equals(BARBER + " (Copy)"));

        custom.findViewById(R.id.set_points).performClick();
        Intent editIntent = nextForResult(custom);
        ActivityController<TrackEditActivity> editController = Robolectric.buildActivity(TrackEditActivity.class, editIntent).setup();
        TrackEditActivity edit = editController.get();
        // The editor opens with Barber's stored start point on the left start button.
        assertTrue(((TextView) edit.findViewById(R.id.left_start_button)).getText().toString().contains("33.532691, -86.619728"));
        edit.findViewById(R.id.copy_track_button).performClick();
        Intent searchIntent = nextForResult(edit);
        assertEquals(SearchTrackActivity.class.getName(), searchIntent.getComponent().getClassName());

        // The user types before the tracks are loaded.
        DatabaseHelper.getExecutor().submit(() -> { Thread.sleep(300); return null; });
        // The database executor is still busy with the 300 ms sleep, so the search's track load
        // waits while the text is typed.
        SearchTrackActivity search = Robolectric.buildActivity(SearchTrackActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.trackNameEditText)).setText("ROAD");
        final ListView list = search.findViewById(R.id.searchResultsListView);
        Host.runUntil(app, 5000, () -> list.getAdapter() != null);
        // The upper-case query matches both "Road" tracks, giving three rows, with the matches at
        // positions 1 and 2.
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.trackNameEditText)).setText("ROAD");
        // Setting the same text again keeps three rows, with no duplicated results.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Michelin Raceway Road Atlanta", name(list, 1));
        assertEquals("Road America", name(list, 2));
        row(list, 1).performClick();
        // parseResult reads the chosen track back from the screen's result code and intent.
        assertEquals("Michelin Raceway Road Atlanta", SearchTrackActivity.parseResult(shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent()).get().trackName);

        deliver(editController, searchIntent, shadowOf(search).getResultIntent());
        edit.findViewById(R.id.done_button).performClick();
        // The search result goes to the editor, and the editor's result goes to the custom screen,
        // each through the request that started it.
        deliver(customController, editIntent, shadowOf(edit).getResultIntent());
        custom.findViewById(R.id.save_track).performClick();
        Host.runUntil(app, 5000, custom::isFinishing);
        TrackInfo copy = savedTrack();
        assertEquals(BARBER + " (Copy)", copy.trackName);
        assertTrue(TrackInfo.isUuid(copy.trackId));
        // Lines copied from Road Atlanta replace Barber's, so the copy has Road Atlanta's
        // coordinates and is not point-to-point.
        assertFalse(copy.isP2P());
        assertEquals(34.150417, copy.leftStartLat, 1e-9);
        assertEquals(-83.814117, copy.rightStartLon, 1e-9);
    }

    @Test
    public void pointPickerOpensAtTheLastLocationAndReturnsTheCameraCentre() throws Exception {
        Host.grantPermissions(app);
        Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(33.5);
        last.setLongitude(-86.6);
        // Only a network last-known fix exists, and the picker must open on it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        SelectGeoPointActivity picker = Robolectric.buildActivity(SelectGeoPointActivity.class).setup().get();
        final List<GoogleMap> map = new ArrayList<>();
        ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(map::add);
        Host.runUntil(app, 2000, () -> !map.isEmpty());
        assertEquals(new LatLng(33.5, -86.6), map.get(0).getCameraPosition().target);

        // The user pans the map, then accepts.
        map.get(0).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.15, -83.81), 15));
        picker.findViewById(R.id.accept_point_button).performClick();
        assertTrue(picker.isFinishing());
        // The returned point is the camera centre at accept time, not the location the picker
        // opened on.
        LatLng result = SelectGeoPointActivity.parseResult(shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent()).get();
        assertEquals(34.15, result.latitude, 1e-9);
        assertEquals(-83.81, result.longitude, 1e-9);
    }

    /**
     * As the host does: the caller stops (saving its state) while the other screen runs, then
     * restarts, gets the result and resumes.
     */
    private static void deliver(ActivityController<? extends Activity> caller, Intent request, Intent result) {
        // The order matters: the caller pauses, stops and saves state as if another screen covered
        // it, and only restarts before the result arrives.
        caller.pause().stop().saveInstanceState(new Bundle()).restart();
        shadowOf(caller.get()).receiveResult(request, Activity.RESULT_OK, result);
        caller.resume();
    }

    private TrackInfo savedTrack() {
        // Exactly one track must be in TrackDatabase, the one the test saved.
        List<TrackInfo> saved = TrackDatabase.getAllTracks(DatabaseHelper.getDatabase(app));
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    private static Intent nextForResult(Activity activity) {
        // Takes and consumes the next for-result start, so each call sees a new one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        View row = row(list, position);
        TextView header = row.findViewById(R.id.trackNameHeader);
        // Header rows hold their text in trackNameHeader and track rows in trackName; whichever
        // the row has is read.
        return ((TextView) (header != null ? header : row.findViewById(R.id.trackName))).getText().toString();
    }
}
