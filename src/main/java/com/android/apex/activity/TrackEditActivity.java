/*
 * Edits a start line and an optional finish line, each made of two points that travel as indexed
 * latitude and longitude extras. A caller starts it with none, two or four points. Each point
 * button opens SelectGeoPointActivity with the point's index as request code, and the copy button
 * fills all four points from a track chosen in SearchTrackActivity. done packs the points into the
 * result, and the caller reads them with getStartResult and getFinishResult. updateViews redraws
 * the four buttons after every change.
 */
package com.android.apex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Edits the start line and the optional finish line of a track. Points 0 and 1 are the left and
 * right start, 2 and 3 the left and right finish; each is picked on the map.
 */
public class TrackEditActivity extends BluetoothActivity {
    /**
     * The point index is appended to these keys, so the right finish latitude is stored under the
     * latitude key plus "3".
     */
    private static final String EXTRA_LAT = "TrackEditActivity.POINT_LAT_";
    private static final String EXTRA_LON = "TrackEditActivity.POINT_LON_";
    /**
     * Request codes 0 to 3 pick the point of the same index.
     */
    private static final int REQUEST_CODE_COPY_TRACK = 4;

    /**
     * The three arrays are parallel and indexed like the points: 0 left start, 1 right start, 2
     * left finish, 3 right finish.
     */
    private final LatLng[] points = new LatLng[4];
    private final Button[] pointButtons = new Button[4];
    private final CharSequence[] pointLabels = new CharSequence[4];

    /**
     * Opens with no points, so every button shows its plain label and done refuses until both
     * start points are picked.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TrackEditActivity.class), requestCode);
    }

    public static void startWithStart(Activity activity, int requestCode, LatLng left, LatLng right) {
        Intent intent = new Intent(activity, TrackEditActivity.class);
        putPoint(intent, 0, left);
        putPoint(intent, 1, right);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithStartAndFinish(Activity activity, int requestCode, LatLng leftStart, LatLng rightStart, LatLng leftFinish, LatLng rightFinish) {
        Intent intent = new Intent(activity, TrackEditActivity.class);
        putPoint(intent, 0, leftStart);
        putPoint(intent, 1, rightStart);
        putPoint(intent, 2, leftFinish);
        putPoint(intent, 3, rightFinish);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads points 0 and 1 from the returned intent.
     */
    public static SimpleOptional<Pair<LatLng, LatLng>> getStartResult(int resultCode, Intent data) {
        return getLineResult(resultCode, data, 0);
    }

    /**
     * Reads points 2 and 3; empty when done dropped an incomplete finish line.
     */
    public static SimpleOptional<Pair<LatLng, LatLng>> getFinishResult(int resultCode, Intent data) {
        return getLineResult(resultCode, data, 2);
    }

    /**
     * Empty unless the result is OK and holds both points of the line.
     */
    private static SimpleOptional<Pair<LatLng, LatLng>> getLineResult(int resultCode, Intent data, int left) {
        // Only the latitude keys are tested, because putPoint always writes a latitude and a
        // longitude together.
        if (resultCode == RESULT_OK && data != null && data.hasExtra(EXTRA_LAT + left) && data.hasExtra(EXTRA_LAT + (left + 1))) {
            return SimpleOptional.of(new Pair<>(getPoint(data, left), getPoint(data, left + 1)));
        }
        return SimpleOptional.empty();
    }

    private static void putPoint(Intent intent, int index, LatLng point) {
        intent.putExtra(EXTRA_LAT + index, point.latitude);
        intent.putExtra(EXTRA_LON + index, point.longitude);
    }

    private static LatLng getPoint(Intent intent, int index) {
        // The default of 0 is only reached for an index whose keys were never written.
        return new LatLng(intent.getDoubleExtra(EXTRA_LAT + index, 0), intent.getDoubleExtra(EXTRA_LON + index, 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_edit);

        // The order of the ids fixes each button's index and so its request code.
        int[] buttonIds = {R.id.left_start_button, R.id.right_start_button, R.id.left_finish_button, R.id.right_finish_button};
        for (int i = 0; i < 4; i++) {
            // Copy of the loop variable for the click listener to capture.
            final int index = i;
            pointButtons[i] = (Button) findViewById(buttonIds[i]);
            // The label from the layout is saved before any setText, so updateViews can show it
            // alone or as the prefix of a point.
            pointLabels[i] = pointButtons[i].getText();
            pointButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request code is the point index, which onActivityResult uses to store
                    // the picked point.
                    startActivityForResult(new Intent(TrackEditActivity.this, SelectGeoPointActivity.class), index);
                }
            });
            // Points passed in by startWithStart or startWithStartAndFinish are loaded; the others
            // stay null.
            if (getIntent().hasExtra(EXTRA_LAT + i)) {
                points[i] = getPoint(getIntent(), i);
            }
        }

        findViewById(R.id.copy_track_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back under REQUEST_CODE_COPY_TRACK and replaces all four
                // points.
                SearchTrackActivity.launch(TrackEditActivity.this, REQUEST_CODE_COPY_TRACK);
            }
        });
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancelled result makes getStartResult and getFinishResult return empty.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        updateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COPY_TRACK) {
            SimpleOptional<TrackInfo> track = SearchTrackActivity.parseResult(resultCode, data);
            if (track.isPresent()) {
                TrackInfo copiedTrack = track.get();
                // The copied track always overwrites the start line.
                points[0] = new LatLng(copiedTrack.leftStartLat, copiedTrack.leftStartLon);
                points[1] = new LatLng(copiedTrack.rightStartLat, copiedTrack.rightStartLon);
                // A start-only track clears the finish line.
                points[2] = copiedTrack.leftFinishLat.isPresent() ? new LatLng(copiedTrack.leftFinishLat.get(), copiedTrack.leftFinishLon.get()) : null;
                // Each finish point is present or null depending on its own latitude, so a track
                // with a finish line replaces both finish points.
                points[3] = copiedTrack.rightFinishLat.isPresent() ? new LatLng(copiedTrack.rightFinishLat.get(), copiedTrack.rightFinishLon.get()) : null;
            }
        } else if (requestCode >= 0 && requestCode < 4) {
            SimpleOptional<LatLng> point = SelectGeoPointActivity.parseResult(resultCode, data);
            // A cancelled pick keeps the point that was there before.
            if (point.isPresent()) {
                points[requestCode] = point.get();
            }
        }
        // Redraws for every result, whether a point changed or not.
        updateViews();
    }

    /**
     * Returns the start line, and the finish line only when both its points are set.
     */
    private void done() {
        // Without both start points no result is set, and the screen stays open after the toast.
        if (points[0] == null || points[1] == null) {
            Toast.makeText(this, R.string.choose_start, Toast.LENGTH_LONG).show();
            return;
        }
        Intent result = new Intent();
        putPoint(result, 0, points[0]);
        putPoint(result, 1, points[1]);
        // A finish line with only one point set is left out, so getFinishResult returns empty.
        if (points[2] != null && points[3] != null) {
            putPoint(result, 2, points[2]);
            putPoint(result, 3, points[3]);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private void updateViews() {
        for (int i = 0; i < 4; i++) {
            if (points[i] == null) {
                pointButtons[i].setText(pointLabels[i]);
            } else {
                // Locale.US keeps the decimal point a dot on every device, so point (1.5, 2.25)
                // shows as the label followed by ": 1.500000, 2.250000".
                pointButtons[i].setText(String.format(Locale.US, "%s: %.6f, %.6f", pointLabels[i], points[i].latitude, points[i].longitude));
            }
        }
    }
}
