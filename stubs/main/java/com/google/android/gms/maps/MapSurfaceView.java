// Stand-in for the Google Maps SDK renderer (no Google Play services here): the view a SupportMapFragment
// shows. It paints the map type as a plain colour, then each ground overlay's bitmap scaled into the
// screen rectangle its position and size in metres cover.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

final class MapSurfaceView extends View {
    private static final int LAND_COLOR = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int SATELLITE_COLOR = Color.rgb(0x3A, 0x4A, 0x3F);

    private final GoogleMap map;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    MapSurfaceView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? SATELLITE_COLOR : LAND_COLOR);

        Projection projection = map.getProjection();
        for (GroundOverlayOptions overlay : map.groundOverlays) {
            if (overlay.getImage() == null || overlay.getLocation() == null) {
                continue;
            }
            Bitmap bitmap = overlay.getImage().getBitmap();
            LatLng centre = overlay.getLocation();
            // Metres to degrees with the same Location.distanceBetween the callers measure with.
            double halfLat = overlay.getHeight() / 2 / metresPerDegree(centre, 0.01, 0);
            double halfLng = overlay.getWidth() / 2 / metresPerDegree(centre, 0, 0.01);
            RectF rect = new RectF(
                    (float) projection.screenX(centre.longitude - halfLng),
                    (float) projection.screenY(centre.latitude + halfLat),
                    (float) projection.screenX(centre.longitude + halfLng),
                    (float) projection.screenY(centre.latitude - halfLat));
            canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
        }
    }

    private static double metresPerDegree(LatLng at, double dLat, double dLng) {
        float[] results = new float[1];
        Location.distanceBetween(at.latitude, at.longitude, at.latitude + dLat, at.longitude + dLng, results);
        return results[0] / (dLat + dLng);
    }
}
