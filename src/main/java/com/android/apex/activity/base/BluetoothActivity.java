/*
 * Adds an action-bar Bluetooth icon that shows the connection state, a location permission
 * request, and a menu entry that opens the device scan screen. The activity registers as a
 * connection listener on resume and removes itself on pause, so updates arrive only while it is in
 * the foreground. Each update is posted to the handler and stored in connected. The menu is then
 * invalidated, so onCreateOptionsMenu redraws the icon.
 */
package com.android.apex.activity.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.android.apex.activity.ApexProDeviceScanActivity;
import com.android.apex.bluetooth.GattManager;
import com.deftdynamics.kylekubik.apexapp.R;

/**
 * Provides common functionality for activities that use Bluetooth
 */
public abstract class BluetoothActivity extends BaseActivity implements GattManager.ConnectionListener {
	
	protected boolean connected = false;
	
	/**
	 * Must run before the content view is set, because requestFeature is rejected after that
	 * point.
	 */
	protected void setupWindow() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();
	}
	
	/**
	 * Does nothing by default; subclasses override it to react to the grant result.
	 */
	protected void onLocationPermissionResult(boolean granted) {
	}
	
	protected void requestLocationPermission() {
		// Asks only when coarse or fine location is missing, and requests fine alone. Request code
		// 23 must match the check in onRequestPermissionsResult.
		if (!bleManager.getPermissions().hasCoarseLocationPermission() || !bleManager.getPermissions().hasFineLocationPermission()) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION
			}, 23);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_action_bar, menu);
		
		MenuItem bluetoothItem = menu.findItem(R.id.action_bluetooth);
		bluetoothItem.setIcon(connected ? R.drawable.a_white_bluetooth_connected : R.drawable.a_red_bluetooth_no_connection);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_bluetooth) {
			Intent intent = new Intent(this, ApexProDeviceScanActivity.class);
			startActivity(intent);
		}
		// Returns true for every item, so no selection falls through to the default handling.
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		bleManager.getConnector().removeConnectionListener(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 23) {
			// An empty grantResults array, as from an interrupted request, counts as denied. Only
			// the first result is read.
			onLocationPermissionResult(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bleManager.getConnector().addConnectionListener(this);
	}
	
	@Override
	public void onConnectionChanged(final boolean connected) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The qualified name is needed because the parameter shadows the field.
				BluetoothActivity.this.connected = connected;
				invalidateOptionsMenu();
			}
		});
	}
}
