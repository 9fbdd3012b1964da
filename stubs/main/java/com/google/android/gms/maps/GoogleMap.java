// Stand-in for the Google Maps SDK renderer (no Google Play services here): the map of one
// SupportMapFragment. It holds the camera, the map type and the ground overlays, and draws them on the
// fragment's view; no tiles, no network, no gestures.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * No main-thread check here, unlike the SDK, where using a GoogleMap off the UI thread raises an
 * exception.
 */
public final class GoogleMap {
    /**
     * Same values as the SDK, which also has MAP_TYPE_NONE (0) and MAP_TYPE_TERRAIN (3); both are
     * missing here.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 0;
    static final float MAX_ZOOM = 21;

    final List<GroundOverlayOptions> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private View view;

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
    }

    private int viewWidth() {
        return view == null ? 0 : view.getWidth();
    }

    private int viewHeight() {
        return view == null ? 0 : view.getHeight();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(viewWidth(), viewHeight());
        redraw();
    }

    /**
     * No animation here: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    public void clear() {
        groundOverlays.clear();
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        groundOverlays.add(options);
        redraw();
        return new GroundOverlay();
    }
}
