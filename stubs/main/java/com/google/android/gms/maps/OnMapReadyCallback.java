// Stand-in for the Google Maps SDK renderer (no Google Play services here): told when a map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
