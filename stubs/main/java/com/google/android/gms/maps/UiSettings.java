// Stand-in for the Google Maps SDK renderer (no Google Play services here): the stand-in map takes no
// gestures (its camera moves only through GoogleMap), so there is nothing to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
