// Stand-in for the Google Maps SDK renderer (no Google Play services here): an image for the map,
// here just the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Not in the real SDK: the stand-in's map view reads the bitmap to draw it.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
