/*
 * Creates or edits a track made of a start line and an optional separate finish line, each given
 * by a left and a right coordinate. The draft builder holds all edits. onCreate fills it from an
 * existing track or gives it a new UUID: bundled tracks come from CSV and become copies with new
 * ids, and stored ones come from the database. TrackEditActivity returns new points through
 * onActivityResult, and updateViews mirrors the draft into the views. saveTrack copies the name
 * field into the draft, builds the track, upserts it on the database executor and finishes once
 * the write is done.
 */
package com.android.apex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.TrackDatabase;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;
import com.android.apex.util.TrackCsvReader;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.UUID;

public class CustomTrackActivity extends BluetoothActivity {
    /**
     * Intent extra naming the track to open; without it a new track is created.
     */
    private static final String EXTRA_CUSTOM_TRACK_ID = "CustomTrackActivity.CUSTOM_TRACK_ID";
    /**
     * Bundle key for the typed name, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static final String EXTRA_TRACK_NAME = "CustomTrackActivity.TRACK_NAME";
    /**
     * Request code passed on every TrackEditActivity launch.
     */
    private static final int REQUEST_CODE_SET_POINTS = 333;
    /**
     * Mutable track state shared by all handlers; it is replaced outright when a loaded track
     * arrives and only built into a TrackInfo when saving.
     */
    TrackInfo.TrackInfoBuilder draft = new TrackInfo.TrackInfoBuilder();
    EditText trackNameField;
    /**
     * Holds the separate finish point texts; hidden when the draft has no finish line.
     */
    View pointsHolder;
    TextView leftValue;
    TextView leftLabel;
    TextView rightValue;
    TextView rightLabel;
    /**
     * Filled from formatFinishLeft in updateViews; finishPointText below gets formatFinishRight.
     */
    TextView startPointText;
    TextView finishPointText;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CustomTrackActivity.class));
    }

    public static void startForTrack(Activity activity, String trackId) {
        Intent intent = new Intent(activity, CustomTrackActivity.class);
        intent.putExtra(EXTRA_CUSTOM_TRACK_ID, trackId);
        activity.startActivity(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the draft as it was.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Finish coordinates are cleared before the result is read, so a result without finish
        // points turns the track back into one whose start line is also its finish. Start points
        // are not cleared, so a result without them keeps the old start.
        draft.leftFinishLat = null;
        draft.leftFinishLon = null;
        draft.rightFinishLat = null;
        draft.rightFinishLon =null;

        // Each pair comes back as an optional; an empty one leaves that part of the draft as just
        // set above.
        SimpleOptional<Pair<LatLng, LatLng>> startPoints = TrackEditActivity.getStartResult(resultCode, data);
        SimpleOptional<Pair<LatLng, LatLng>> finishPoints = TrackEditActivity.getFinishResult(resultCode, data);

        if (startPoints.isPresent()) {
            Pair<LatLng, LatLng> startPair = startPoints.get();
            // Pair.first is the left point and second the right, the same order editPoints passes
            // them to the editor.
            draft.leftStartLat = startPair.first.latitude;
            draft.leftStartLon = startPair.first.longitude;
            draft.rightStartLat = startPair.second.latitude;
            draft.rightStartLon = startPair.second.longitude;
        }

        if (finishPoints.isPresent()) {
            Pair<LatLng, LatLng> finishPair = finishPoints.get();
            draft.leftFinishLat = finishPair.first.latitude;
            draft.leftFinishLon = finishPair.first.longitude;
            draft.rightFinishLat = finishPair.second.latitude;
            draft.rightFinishLon = finishPair.second.longitude;
        }

        updateViews();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_custom_track);

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        trackNameField = (EditText) findViewById(R.id.track_name);
        leftValue = (TextView) findViewById(R.id.left1);
        leftLabel = (TextView) findViewById(R.id.left_label);
        rightValue = (TextView) findViewById(R.id.right1);
        rightLabel = (TextView) findViewById(R.id.right_label);
        startPointText = (TextView) findViewById(R.id.left2);
        finishPointText = (TextView) findViewById(R.id.right2);
        pointsHolder = findViewById(R.id.p2p_holder);
        findViewById(R.id.set_points).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editPoints();
            }
        });

        findViewById(R.id.save_track).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveTrack();
            }
        });
        Intent intent = getIntent();
        // A missing intent or extra leaves trackId as the builder set it, and the null check below
        // then chooses between loading and creating.
        if (intent != null && intent.hasExtra(EXTRA_CUSTOM_TRACK_ID)) {
            draft.trackId = intent.getStringExtra(EXTRA_CUSTOM_TRACK_ID);
        }

        if (draft.trackId != null) {
            // A UUID id is looked up in the database; any other id is searched among the bundled
            // CSV tracks.
            final boolean isUuid = TrackInfo.isUuid(draft.trackId);
            // Copied into finals for the worker task, so later changes to draft don't alter the
            // lookup.
            final String trackId = draft.trackId;
            final CustomTrackActivity activity = this;


            DatabaseHelper.getExecutor().submit(new Runnable() {
                public void run() {
                    SimpleOptional<TrackInfo> loaded = SimpleOptional.empty();
                    if (!isUuid) {
                        List<TrackInfo> bundledTracks = TrackCsvReader.loadBundledTracks(activity);
                        // The loop goes on after a match, so with duplicate ids the last matching
                        // bundled track wins.
                        for (TrackInfo bundledTrack : bundledTracks) {
                            if (trackId.equals(bundledTrack.trackId)) {
                                loaded = SimpleOptional.of(bundledTrack);
                            }
                        }
                    } else {
                        loaded = TrackDatabase.getTrackById(DatabaseHelper.getDatabase(activity), trackId);
                    }

                    final SimpleOptional<TrackInfo> result = loaded;


                    // The draft and views are changed only inside this task posted to handler, not
                    // on the executor thread.
                    handler.post(new Runnable() {
                        public void run() {
                            if (!result.isPresent()) {
                                Toast.makeText(activity, "Can't load custom track, please try again", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                // Replacing the builder drops any points set before the load
                                // finished.
                                draft = new TrackInfo.TrackInfoBuilder(result.get());
                                if (!isUuid) {
                                    // A bundled track is never edited in place: it becomes a copy
                                    // with a new UUID, so saving inserts a new stored track. For
                                    // example, a bundled "Track A" is saved as "Track A (Copy)".
                                    draft.trackName += " (Copy)";
                                    draft.trackId = UUID.randomUUID().toString();
                                }

                                updateViews();
                            }
                        }
                    });

                }
            });
        } else {
            // A new track gets its UUID at once, so any later save has an id.
            draft.trackId = UUID.randomUUID().toString();
            updateViews();
        }


    }

    // Called when the set points button is tapped
    private void editPoints() {
        SimpleOptional<Pair<LatLng, LatLng>> startPoints = draft.getStartPoints();
        SimpleOptional<Pair<LatLng, LatLng>> finishPoints = draft.getFinishPoints();

        // Picks the editor entry from the points already set (none, start only, or start and
        // finish) so the editor opens with them filled in.
        if (!startPoints.isPresent() && !finishPoints.isPresent()) {
            TrackEditActivity.start(this, REQUEST_CODE_SET_POINTS);
        } else if (startPoints.isPresent() && !finishPoints.isPresent()) {
            TrackEditActivity.startWithStart(this, REQUEST_CODE_SET_POINTS, startPoints.get().first, startPoints.get().second);
        } else {
            TrackEditActivity.startWithStartAndFinish(this, REQUEST_CODE_SET_POINTS, startPoints.get().first, startPoints.get().second, finishPoints.get().first, finishPoints.get().second);
        }
    }

    // Called whenever the save button is tapped
    private void saveTrack() {
        // The name is read from the field here because typing does not update the draft.
        draft.trackName = trackNameField.getText().toString();

        // A start line is required; without one the user is told to choose it and nothing is
        // saved.
        if (!draft.hasStartCoordinates()) {
            Toast.makeText(this, R.string.choose_start, Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only after the start-coordinate check passes; the optional is unwrapped
        // directly.
        final TrackInfo info = draft.build().get();

        // Disabling both buttons keeps a second save or editor launch from starting while the
        // write runs.
        findViewById(R.id.save_track).setEnabled(false);
        findViewById(R.id.set_points).setEnabled(false);



        DatabaseHelper.getExecutor().submit(new Runnable() {
            public void run() {
                // Upsert, so the same call serves new tracks, copies and edits of stored ones.
                TrackDatabase.upsertTrack(DatabaseHelper.getDatabase(CustomTrackActivity.this), info);

                handler.post(new Runnable() {
                    public void run() {
                        // The screen closes only after the write completes, posted back through
                        // handler.
                        finish();
                    }
                });
            }
        });

    }

    private void updateViews() {
        String name = draft.trackName;
        if (name != null) {
            trackNameField.setText(name);
        } else {
            trackNameField.setText("");
        }

        // leftFinishLat alone decides whether a finish line exists; onActivityResult sets or
        // clears it together with the other finish fields.
        if (draft.leftFinishLat == null) {
            // No separate finish line: the start line is also the finish line
            pointsHolder.setVisibility(View.GONE);
            leftLabel.setText(R.string.left_start_finish);
            rightLabel.setText(R.string.right_start_finish);
        } else {
            pointsHolder.setVisibility(View.VISIBLE);
            leftLabel.setText(R.string.left_start);
            rightLabel.setText(R.string.right_start);
            startPointText.setText(draft.formatFinishLeft());
            finishPointText.setText(draft.formatFinishRight());
        }

        // Start points appear in both layouts; only their labels change.
        leftValue.setText(draft.formatStartLeft());
        rightValue.setText(draft.formatStartRight());

    }

    /**
     * Restores the track name field when the activity is recreated
     */

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so the saved name replaces any text updateViews has set by then.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TRACK_NAME)) {
            trackNameField.setText(savedInstanceState.getString(EXTRA_TRACK_NAME));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String name = trackNameField.getText().toString();
        // Also written to the draft, but only the name goes into the bundle; the points in the
        // draft are not saved here.
        draft.trackName = name;
        outState.putString(EXTRA_TRACK_NAME, name);
    }
}
