/*
 * Lists every track and, above them, those near the current location, and stores the tapped track
 * as the session's track. Tracks are read again on each resume on the database executor, bundled
 * CSV tracks first and then saved ones, and the list is handed back through the handler. Each
 * location fix is also posted to the handler, where showTracks rebuilds both sections. Location
 * updates are only followed between onResume and onPause.
 */
package com.android.apex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.adapter.TrackListAdapter;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.TrackDatabase;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.location.LocationCallback;
import com.android.apex.location.LocationFix;
import com.android.apex.location.LocationSource;
import com.android.apex.location.impl.AndroidLocationSource;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.TrackCsvReader;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the track that sessions use. Tracks whose start lies within 50 km of the current location
 * are listed first, under Nearby Tracks.
 */
public class TrackSelectionActivity extends BluetoothActivity implements TrackListAdapter.TrackActionListener, LocationCallback {
    /**
     * In meters, the unit that Location.distanceBetween returns.
     */
    private static final float NEARBY_METERS = 50000;

    private LocationSource locationSource;
    private ListView listView;
    /**
     * Starts empty so showTracks works before the first load has finished.
     */
    private List<TrackInfo> allTracks = new ArrayList<>();
    /**
     * Null until the first fix; until then the nearby section is empty.
     */
    private LocationFix location;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TrackSelectionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_selection);
        listView = (ListView) findViewById(R.id.tracks_listview);

        findViewById(R.id.new_track_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomTrackActivity.start(TrackSelectionActivity.this);
            }
        });
        findViewById(R.id.freestyle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null session stands for freestyle riding with no track.
                bleManager.getSessionStorage().setSession(null);
                finish();
            }
        });

        // The location source is shared through getInstance and built with the message dispatcher,
        // the location manager and the Bluetooth manager's permissions.
        locationSource = AndroidLocationSource.getInstance(MessageDispatcher.getInstance(),
                (LocationManager) getSystemService(Context.LOCATION_SERVICE), bleManager.getPermissions());
        requestLocationPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added before the tracks load, so a fix can arrive before or after the
        // list.
        locationSource.addListener(this);
        loadTracks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationSource.removeListener(this);
    }

    /**
     * Adding the listener again makes the source request Android updates, now that they are
     * allowed. While paused, onResume adds it.
     */
    @Override
    protected void onLocationPermissionResult(boolean granted) {
        // If the permission arrives while paused, onResume adds the listener later anyway.
        if (granted && !paused) {
            locationSource.removeListener(this);
            locationSource.addListener(this);
        }
    }

    /**
     * Bundled and saved tracks are read on the database executor, again on every resume so a track
     * saved meanwhile shows.
     */
    private void loadTracks() {
        DatabaseHelper.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                final List<TrackInfo> tracks = TrackCsvReader.loadBundledTracks(TrackSelectionActivity.this);
                // Saved tracks are appended after the bundled ones.
                tracks.addAll(TrackDatabase.getAllTracks(DatabaseHelper.getDatabase(TrackSelectionActivity.this)));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both this swap and onLocation run on the handler, so allTracks and
                        // location are only read and written there.
                        allTracks = tracks;
                        showTracks();
                    }
                });
            }
        });
    }

    private void showTracks() {
        List<TrackInfo> nearby = new ArrayList<>();
        if (location != null) {
            // distanceBetween writes the result in meters into element 0 of this array, which is
            // reused for every track.
            float[] distance = new float[1];
            for (TrackInfo track : allTracks) {
                Location.distanceBetween(location.getLatLng().latitude, location.getLatLng().longitude, track.leftStartLat, track.leftStartLon, distance);
                // The limit is inclusive: a start exactly 50000 m away counts as nearby.
                if (distance[0] <= NEARBY_METERS) {
                    nearby.add(track);
                }
            }
        }
        // A new adapter is built on every call; all tracks stay in the full list, so nearby ones
        // appear in both sections.
        listView.setAdapter(new TrackListAdapter(this, "Tracks", allTracks, "Nearby Tracks", nearby, this));
    }

    @Override
    public void onLocation(final LocationFix fix) {
        // Device fixes arrive on the Bluetooth thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                location = fix;
                showTracks();
            }
        });
    }

    @Override
    public void onTrackClicked(TrackInfo track) {
        // The chosen track is stored for the session before the screen closes.
        bleManager.getSessionStorage().setSession(track);
        finish();
    }

    @Override
    public void onInfoClicked(TrackInfo track) {
        // A bundled track is saved as a copy.
        CustomTrackActivity.startForTrack(this, track.trackId);
    }
}
