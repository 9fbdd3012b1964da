/*
 * An immutable position record, built either from an Android Location or from a device status
 * packet, that keeps coordinates, time, accuracy and provider name.
 */
package com.android.apex.location;

import android.location.Location;

import com.android.apex.packet.status.NewStatusPacket;
import com.google.android.gms.maps.model.LatLng;

public class LocationFix {

    private final LatLng latLng;
    private final long time;
    private final float accuracy;
    private final String provider;

    public LocationFix(Location location) {
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        time = location.getTime();
        accuracy = location.getAccuracy();
        provider = location.getProvider();
    }

    public LocationFix(NewStatusPacket packet) {
        latLng = new LatLng(packet.lat, packet.lon);
        time = packet.timestamp;
        accuracy = packet.hAcc;
        // This fixed provider name marks device fixes, so comparisons treat them as a provider
        // separate from Android's.
        provider = "com.android.apex.location.ApexLocation.APEX_DEVICE_PROVIDER";
    }


    public float getAccuracy() {
        return accuracy;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getProvider() {
        return provider;
    }

    public long getTime() {
        return time;
    }
}
