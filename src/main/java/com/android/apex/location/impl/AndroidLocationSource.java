/*
 * Merges fixes from Android's GPS, network and passive providers with fixes carried in device
 * messages. A fix is passed to callbacks only when isBetterLocation judges it better than the last
 * accepted one. The provider and message subscriptions last only while at least one callback is
 * registered: the first addListener starts them, and the removeListener that empties the list
 * stops them. getInstance makes one shared instance, and the constructor seeds the last fix from
 * the providers' last known locations.
 */
package com.android.apex.location.impl;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.android.apex.ble.PermissionChecker;
import com.android.apex.location.LocationCallback;
import com.android.apex.location.LocationFix;
import com.android.apex.location.LocationSource;
import com.android.apex.device.Message;
import com.android.apex.device.MessageListener;
import com.android.apex.device.MessageSource;
import com.android.apex.device.StatusConverter;

import java.util.ArrayList;
import java.util.List;

public class AndroidLocationSource implements LocationListener, LocationSource, MessageListener {
    /**
     * Created once by getInstance; later calls return it and ignore their arguments.
     */
    private static LocationSource instance;
    private final List<LocationCallback> listeners;
    private final MessageSource dataSource;
    private final LocationManager locationManager;
    private final PermissionChecker permissions;
    /**
     * Last accepted fix, sent at once to each newly added callback; null until any fix is known.
     */
    private LocationFix lastLocation = null;

    @SuppressLint("MissingPermission")
    public AndroidLocationSource(MessageSource dataSource, LocationManager locationManager,
                                 PermissionChecker permissions) {
        this.dataSource = dataSource;
        this.locationManager = locationManager;
        this.permissions = permissions;
        listeners = new ArrayList<>(2);
        LocationFix gpsLocation = null;
        LocationFix networkLocation = null;
        // Last known locations are read only when both location permissions are held; otherwise
        // the source starts with no fix.
        if (permissions.hasCoarseLocationPermission() && permissions.hasFineLocationPermission()) {
            Location lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastNetwork != null) {
                networkLocation = new LocationFix(lastNetwork);
            }
            Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastGps != null) {
                gpsLocation = new LocationFix(lastGps);
            }
        }
        // Decide between location from different providers.
        if (networkLocation == null || gpsLocation == null) {
            // With at most one provider fix, that fix is kept, or lastLocation stays null if there
            // is none.
            if (networkLocation != null) {
                lastLocation = networkLocation;
            } else if (gpsLocation != null) {
                lastLocation = gpsLocation;
            }
        } else {
            // With both fixes, isBetterLocation chooses, and the network fix is the candidate.
            if (isBetterLocation(networkLocation, gpsLocation)) {
                lastLocation = networkLocation;
            } else {
                lastLocation = gpsLocation;
            }
        }
    }

    public static synchronized LocationSource getInstance(
            MessageSource source, LocationManager locationManager, PermissionChecker permissions) {
        if (instance == null) {
            instance = new AndroidLocationSource(source, locationManager, permissions);
        }
        return instance;
    }

    private boolean equalsNullable(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }

    private void updateLocation(LocationFix loc) {
        if (loc == null) {
            return;
        }
        // Callbacks are copied under the lock and called after it is released, so a callback can
        // add or remove listeners without affecting the list being iterated.
        List<LocationCallback> snapshot = null;
        synchronized (this) {
            if (isBetterLocation(loc, lastLocation)) {
                snapshot = new ArrayList<>(listeners.size());
                snapshot.addAll(listeners);
                lastLocation = loc;
            } else {
                // A fix that is not better is dropped, and no callback is notified.
                loc = null;
            }
        }
        if (snapshot != null && loc != null) {
            for (LocationCallback listener : snapshot) {
                listener.onLocation(loc);
            }
        }
    }

    public synchronized void removeListener(LocationCallback listener) {
        listeners.remove(listener);
        // When the last callback leaves, both the message source and the Android providers are
        // unsubscribed.
        if (listeners.isEmpty()) {
            dataSource.removeListener(this);
            locationManager.removeUpdates(this);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public synchronized void addListener(LocationCallback callback) {
        // Subscriptions start with the first callback; without both location permissions, only
        // device messages supply fixes.
        if (listeners.isEmpty()) {
            dataSource.addListener(this);
            if (permissions.hasCoarseLocationPermission() && permissions.hasFineLocationPermission()) {
                // A minimum time of 0 and a distance of 0 ask for every update the provider
                // produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
        listeners.add(callback);
        if (lastLocation != null) {
            callback.onLocation(lastLocation);
        }
    }

    /**
     * A fix more than two minutes newer wins, and one more than two minutes older loses. Inside
     * that window, a more accurate fix wins, and a newer fix wins unless it is less accurate. A
     * newer fix from the same provider also wins unless its accuracy value is over 200 larger.
     * Example: old 10, new 150 one minute later from the same provider gives a delta of 140, so it
     * wins; at 250 the delta is 240 and it loses.
     */
    protected boolean isBetterLocation(LocationFix location, LocationFix currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // two minutes
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // The difference is truncated to int, so 10.4 against 10.0 gives 0, which counts as
        // neither more nor less accurate and lets a newer fix win.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = equalsNullable(location.getProvider(),
                currentBestLocation.getProvider());

        return isMoreAccurate || (isNewer && !isLessAccurate) ||
                (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }

    @Override
    public void onMessage(Message message) {
        // Device messages go through the same comparison as Android fixes, and updateLocation
        // ignores a null conversion result.
        updateLocation(StatusConverter.toLocationFix(message));
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(new LocationFix(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
