// Stand-in for the Google Maps SDK renderer (no Google Play services here): a camera move, worked out
// against the map view's pixel size when GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Not in the SDK, where a CameraUpdate is opaque; here GoogleMap calls it with its view's size
     * in pixels.
     */
    CameraPosition apply(int width, int height) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        // Bounds in world units (the whole world is 1 x 1), north at the top.
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double fitWidth = Math.max(1, width - 2 * padding);
        double fitHeight = Math.max(1, height - 2 * padding);
        // World size in pixels at which the bounds just fit; zoom = log2(worldPixels / 256).
        double worldPixels = Math.min(fitWidth / (east - west), fitHeight / (south - north));
        double fitZoom = Math.log(worldPixels / Projection.TILE_SIZE) / Math.log(2);
        float newZoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, fitZoom));
        return CameraPosition.fromLatLngZoom(Projection.fromWorld((west + east) / 2, (north + south) / 2), newZoom);
    }
}
