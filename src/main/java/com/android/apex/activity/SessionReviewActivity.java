/*
 * Shows one stored session: SessionLoader reads it by id, onSessionLoaded fills the header and lap
 * list, and TrackMapPresenter draws the lap the user taps. The loader is shared with the
 * presenter, and the presenter only listens between onResume and onPause. A failed load shows a
 * toast and closes the screen.
 */
package com.android.apex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.adapter.LapTimeAdapter;
import com.android.apex.analysis.SessionLoader;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackRecord;
import com.android.apex.trackmap.TrackMapPresenter;
import com.android.apex.util.TimeFormat;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

/**
 * Laps of one stored session. Tapping a lap draws its path on the map, which stays hidden until
 * then.
 */
public class SessionReviewActivity extends BluetoothActivity implements SessionLoader.SessionCallback {
    /**
     * Intent extra key for the session id; launch writes it and onCreate reads it back for the
     * loader.
     */
    private static final String EXTRA_SESSION_ID = "SessionReviewActivity.SESSION_ID";

    private TrackMapPresenter presenter;
    private LapTimeAdapter lapAdapter;
    private List<ScoreRecord> laps;
    private TextView trackNameText;
    private TextView dateText;

    /**
     * Opens the review screen for the session whose id is given; the id is only carried in the
     * intent, not checked here.
     */
    public static void launch(Activity activity, String sessionId) {
        Intent intent = new Intent(activity, SessionReviewActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_review);
        trackNameText = (TextView) findViewById(R.id.session_track_name);
        dateText = (TextView) findViewById(R.id.session_date);

        // The loader gets the activity's handler, the database executor and the session id, and is
        // started only at the end of onCreate, after the list and presenter are wired.
        SessionLoader loader = new SessionLoader(handler, DatabaseHelper.getExecutor(), getIntent().getStringExtra(EXTRA_SESSION_ID));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // The presenter gets the speed and map-type radio groups, the progress bar and the same
        // loader that fetches the session.
        presenter = new TrackMapPresenter(mapFragment, (RadioGroup) findViewById(R.id.speed_group),
                (RadioGroup) findViewById(R.id.map_type_group), loader, (ProgressBar) findViewById(R.id.progress_bar));
        presenter.hideMap();

        lapAdapter = new LapTimeAdapter(this, true);
        ListView lapList = (ListView) findViewById(R.id.laps_listview);
        lapList.setAdapter(lapAdapter);
        lapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each lap's samples are stored in a file named after the lap.
                presenter.showMap();
                // The position indexes the list kept by onSessionLoaded, which is the same list
                // given to the adapter, so the tapped row and the lap agree.
                presenter.setLapName(laps.get(position).name);
            }
        });

        loader.loadSession(this);
    }

    @Override
    public void onSessionLoaded(TrackRecord session, List<ScoreRecord> laps, boolean completed) {
        // Kept so the click listener can turn a list position into a lap name.
        this.laps = laps;
        trackNameText.setText(session.track.trackName);
        dateText.setText(TimeFormat.formatDate(session.timestamp));
        lapAdapter.setLaps(laps);
        lapAdapter.notifyDataSetChanged();
        // The presenter gets the session's track only after the list is filled.
        presenter.setSession(session.track);
    }

    @Override
    public void onSessionFailed() {
        Toast.makeText(this, "Can't load the session, please try again", Toast.LENGTH_LONG).show();
        // Closing here means a failed load never leaves an empty review screen open.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the presenter only works while this screen is in
        // front.
        presenter.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unregister();
    }
}
