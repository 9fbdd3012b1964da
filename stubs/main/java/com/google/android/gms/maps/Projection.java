// Stand-in for the Google Maps SDK renderer (no Google Play services here): a Web-Mercator projection
// (256 * 2^zoom pixels around the world) centred on the camera target in the map view's pixel size.
// A snapshot: later camera moves do not change it.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256;

    private final double centreX;
    private final double centreY;
    private final double worldPixels;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
        this.worldPixels = TILE_SIZE * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    /** Longitude to world units, 0 at -180 and 1 at +180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to world units, 0 at the top (about 85.05 N) and 1 at the bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    double screenX(double longitude) {
        double dx = worldX(longitude) - centreX;
        // Take the copy of the world nearest the camera.
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        return width / 2.0 + dx * worldPixels;
    }

    double screenY(double latitude) {
        return height / 2.0 + (worldY(latitude) - centreY) * worldPixels;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(screenX(location.longitude)), (int) Math.round(screenY(location.latitude)));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centreX + (point.x - width / 2.0) / worldPixels, centreY + (point.y - height / 2.0) / worldPixels);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
