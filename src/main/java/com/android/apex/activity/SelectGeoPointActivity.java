/*
 * Lets the user pick a location by moving a hybrid map, and returns the map's centre as latitude
 * and longitude extras. With coarse location permission, it first reads the network provider's
 * last known position so the map can zoom there once ready. The accept button is wired up in
 * onMapReady. parseResult turns the result intent back into an optional LatLng.
 */
package com.android.apex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class SelectGeoPointActivity extends BluetoothActivity implements OnMapReadyCallback {

    /**
     * Set only in onCreate and read only in onMapReady to aim the opening camera.
     */
    private LatLng selectedPoint;

    public static SimpleOptional<LatLng> parseResult(int resultCode, Intent resultIntent) {
        SimpleOptional<LatLng> result = SimpleOptional.empty();
        if(resultCode == RESULT_OK && resultIntent != null) {
            // Either extra is enough, and the missing one defaults to 0, so a result with only a
            // latitude of 45.0 decodes to (45.0, 0.0). Without RESULT_OK, or with a null intent,
            // the result stays empty.
            if(resultIntent.hasExtra("SelectGeoPointActivity.RESPONSE_LAT") || resultIntent.hasExtra("SelectGeoPointActivity.RESPONSE_LON")) {
                double lat = resultIntent.getDoubleExtra("SelectGeoPointActivity.RESPONSE_LAT", 0);
                double lon = resultIntent.getDoubleExtra("SelectGeoPointActivity.RESPONSE_LON", 0);
                result = SimpleOptional.of(new LatLng(lat, lon));
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_point);
        // Only the network provider's last fix is used, and it may be null; the map then opens at
        // its default camera.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
                selectedPoint = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // Map setup waits for onMapReady, which is called back once the map is loaded.
        supportMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        if(selectedPoint != null) {
            // Animates the camera to zoom level 15 around the last fix instead of jumping there.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPoint, 15));
        }
        View accept = findViewById(R.id.accept_point_button);
        // The listener is attached only once the map exists, because its click reads the map's
        // camera.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result always comes from the live camera target, not the selectedPoint field.
                LatLng cameraTarget = map.getCameraPosition().target;
                Intent result = new Intent();
                result.putExtra("SelectGeoPointActivity.RESPONSE_LAT", cameraTarget.latitude);
                result.putExtra("SelectGeoPointActivity.RESPONSE_LON", cameraTarget.longitude);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
