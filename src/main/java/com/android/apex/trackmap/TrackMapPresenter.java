/*
 * Draws a chosen lap's colored track on a map held inside a fragment, coordinating the map's async
 * arrival, lifecycle pauses, the lap name, the session and two radio groups. Each input stores its
 * value and then calls refreshOverlay. refreshOverlay clears the map, locks gestures, shows the
 * progress bar and asks SessionLoader for segments; the result callback draws them through
 * TrackMapUtils.drawTrack. requestedId holds the latest request id, so answers to older requests
 * are dropped. All of this expects the main thread, which refreshOverlay enforces.
 */
package com.android.apex.trackmap;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.core.util.Preconditions;

import com.android.apex.analysis.SessionLoader;
import com.android.apex.dashboard.LifecycleListener;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

/**
 * Redraws the track overlay only when it is resumed, a map is held, a lap name is set and a
 * session is set. Every trigger funnels through refreshOverlay.
 */
public class TrackMapPresenter implements LifecycleListener, OnMapReadyCallback, RadioGroup.OnCheckedChangeListener {
    private TrackInfo session;
    private SimpleOptional<GoogleMap> mapOptional = SimpleOptional.empty();
    private SimpleOptional<String> lapNameOptional = SimpleOptional.empty();
    /**
     * Id of the most recent analyzeAsync request; callbacks that carry any other id are ignored.
     */
    private String requestedId;
    /**
     * Starts true, so nothing is drawn before register is called.
     */
    private boolean paused = true;
    private final SupportMapFragment mapFragment;
    private final RadioGroup speedRadioGroup;
    private final SessionLoader sessionLoader;
    private final RadioGroup mapTypeRadioGroup;
    private final ProgressBar progressBar;

    public TrackMapPresenter(SupportMapFragment mapFragment, RadioGroup speedRadioGroup, RadioGroup mapTypeRadioGroup, SessionLoader sessionLoader, ProgressBar progressBar) {
        this.mapFragment = mapFragment;
        this.speedRadioGroup = speedRadioGroup;
        this.sessionLoader = sessionLoader;
        this.speedRadioGroup.setOnCheckedChangeListener(this);

        this.mapTypeRadioGroup = mapTypeRadioGroup;
        this.progressBar = progressBar;

        mapTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Without a map nothing happens here; onMapReady applies the checked type once a
                // map arrives.
                if (mapOptional.isPresent()) {
                    // Any checked id other than rBtn_sat, including none, selects the normal map
                    // type.
                    boolean isTerrain = mapTypeRadioGroup.getCheckedRadioButtonId() != R.id.rBtn_sat;

                    if (isTerrain) {
                        mapOptional.get().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else {
                        mapOptional.get().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });
    }

    @Override
    public void register() {
        // unregister dropped the map, so this refresh returns early. The actual redraw happens when
        // onMapReady delivers a map.
        paused = false;
        this.mapFragment.getMapAsync(this);
        refreshOverlay();
    }


    @Override
    public void unregister() {
        paused = true;
        // The map is dropped, so after resuming, drawing waits for a fresh onMapReady.
        mapOptional = SimpleOptional.empty();
    }

    public void setSession(TrackInfo session) {
        this.session = session;
        refreshOverlay();
    }

    public void hideMap() {
        this.speedRadioGroup.setVisibility(View.GONE);
        this.mapTypeRadioGroup.setVisibility(View.GONE);
        // The fragment's view can be null before it is created or after it is destroyed, so
        // visibility is changed only when a view exists.
        if (this.mapFragment != null && this.mapFragment.getView() != null) {
            this.mapFragment.getView().setVisibility(View.GONE);

        }
    }

    public void setLapName(String lapName) {
        this.lapNameOptional = SimpleOptional.of(lapName);
        refreshOverlay();
    }

    public void showMap() {
        this.speedRadioGroup.setVisibility(View.VISIBLE);
        this.mapTypeRadioGroup.setVisibility(View.VISIBLE);
        if (this.mapFragment != null && this.mapFragment.getView() != null) {
            this.mapFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        refreshOverlay();
    }

    private void refreshOverlay() {
        // Preconditions.checkState throws IllegalStateException when called off the main thread.
        Preconditions.checkState(Looper.getMainLooper().getThread() == Thread.currentThread());

        if (paused || !lapNameOptional.isPresent() || !mapOptional.isPresent() || this.session == null) {
            return;
        }

        final GoogleMap map = mapOptional.get();
        map.clear();
        // Gestures stay off and the progress bar stays visible until one of the two callbacks
        // below restores them.
        map.getUiSettings().setAllGesturesEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Overwriting requestedId makes results from earlier in-flight requests fail the id check.
        requestedId = sessionLoader.analyzeAsync(new SessionLoader.ResultListener() {
            @Override
            public void onSegments(String requestId, List<SessionLoader.ColoredSegment> segments) {
                // Drops stale results, results arriving while paused, and results arriving when
                // the fragment has no view to measure.
                if (!requestId.equals(requestedId) || paused || TrackMapPresenter.this.mapFragment.getView() == null) {
                    return;
                }

                // An empty segment list draws nothing, but the gestures and progress bar are still
                // restored.
                if (!segments.isEmpty()) {
                    TrackMapUtils.drawTrack(
                            TrackMapPresenter.this.mapFragment.getView().getWidth(),
                            TrackMapPresenter.this.mapFragment.getView().getHeight(),
                            map,
                            segments,
                            speedRadioGroup.getCheckedRadioButtonId() == R.id.rBtn_lap_speed);
                }

                map.getUiSettings().setAllGesturesEnabled(true);
                TrackMapPresenter.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String requestId) {
                // Only stale requests are ignored here; a current error restores the UI even while
                // paused.
                if (!requestId.equals(requestedId)) {
                    return;
                }

                map.getUiSettings().setAllGesturesEnabled(true);
                TrackMapPresenter.this.progressBar.setVisibility(View.GONE);
            }
        }, lapNameOptional.get());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before the refresh call so that refreshOverlay's map check passes.
        this.mapOptional = SimpleOptional.of(map);
        // The type follows the radio group, which keeps the user's choice across pause and resume.
        mapOptional.get().setMapType(mapTypeRadioGroup.getCheckedRadioButtonId() != R.id.rBtn_sat ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
        refreshOverlay();
    }
}
