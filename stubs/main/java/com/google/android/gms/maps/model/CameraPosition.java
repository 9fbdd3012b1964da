// Stand-in for the Google Maps SDK renderer (no Google Play services here): where the camera looks
// (the centre of the map view) and its zoom (256 * 2^zoom pixels around the world). No tilt, no bearing.
package com.google.android.gms.maps.model;

/**
 * No equals or hashCode, unlike the SDK's: positions compare by identity.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
