// Stand-in for the Google Maps SDK renderer (no Google Play services here): the handle that
// GoogleMap.addGroundOverlay returns. Nothing reads it, so it has no members.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
}
