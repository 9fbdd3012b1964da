/*
 * Scans for Bluetooth LE devices, lists each with its signal strength, and connects to the tapped
 * device before closing. A scan starts on resume when Bluetooth is ready or from the action bar.
 * It stops on pause, on the menu toggle, or from run, which scanHandler fires every 5000 ms. The
 * activity is itself the Runnable, item listener and scan listener, and those callbacks share the
 * scanning and scanAttempts state. The menu title is rebuilt from scanning each time
 * invalidateOptionsMenu is called.
 */
package com.android.apex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.adapter.DeviceListAdapter;
import com.android.apex.bluetooth.BluetoothUtils;
import com.android.apex.bluetooth.LeScanner;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

public class ApexProDeviceScanActivity extends BluetoothActivity implements Runnable, AdapterView.OnItemClickListener, LeScanner.ScanListener {

    /**
     * Created in onCreate on the main thread; it receives LeScanner callbacks and also times the
     * checks in run.
     */
    Handler scanHandler;
    DeviceListAdapter adapter;
    LeScanner scanner;
    /**
     * Guards startScan and stopScan, so repeated calls neither start a second scan nor post a
     * second timer.
     */
    boolean scanning = false;
    /**
     * Counts the 5000 ms checks that found the list still empty during the current scan; onResume
     * and stopScan reset it.
     */
    int scanAttempts = 0;
    /**
     * With 5 retries and an empty list, checks at 5, 10, 15, 20 and 25 seconds each post another,
     * and the check at 30 seconds calls stopScan.
     */
    private static int maxScanRetries = 5;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        scanHandler = new Handler();
        adapter = new DeviceListAdapter(getLayoutInflater());
        scanner = new LeScanner(this, scanHandler, this);

        // Asks for coarse location permission through the base activity when it is missing.
        if (!bleManager.getPermissions().hasCoarseLocationPermission()) {
            requestLocationPermission();
        }
    }

    // Called for each device found while scanning
    public void onDeviceFound(String address, int rssi) {
        // Called by LeScanner, which was given scanHandler, so rows are added on the UI thread.
        adapter.setDeviceStrength(address, rssi);
        adapter.notifyDataSetChanged();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.device_scan_action_bar, menu);
        // The title follows scanning, so the same item works as both start and stop.
        menu.findItem(R.id.action_scan).setTitle(scanning ? "Stop Scanning" : "Scan");
        return true;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // An empty optional means that row has no name, and the tap is ignored.
        SimpleOptional<String> optDevice = this.adapter.getDeviceName(position);

        if (optDevice.isPresent()) {
            connect(optDevice.get());
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();

        if (menuItemId == R.id.action_scan) {
            if (scanning) {
                stopScan();
            } else {
                startScan();
            }
        } else if (menuItemId == R.id.action_skip) {
            // Skip closes the screen without connecting.
            finish();
        }

        return true;
    }


    protected void onPause() {
        super.onPause();
        // Ends any running scan whenever the screen leaves the foreground.
        stopScan();
    }

    protected void onResume() {
        super.onResume();

        if (!BluetoothUtils.isBluetoothEnabled(this)) {
            Toast.makeText(this, "Bluetooth is currently turned off, please enable to discover devices", Toast.LENGTH_LONG).show();
        }

        // Reset before startScan so each return to the foreground gets the full retry count.
        scanAttempts = 0;
        final ListView deviceList = (ListView) findViewById(R.id.main_activity_list);
        deviceList.setOnItemClickListener(this);
        deviceList.setAdapter(adapter);

        // Starts a scan automatically only when BluetoothUtils reports ready; otherwise the user
        // can start one from the menu.
        if (BluetoothUtils.isReady(this)) {
            startScan();
        }
    }


    private void startScan() {
        if (!scanning) {
            // Clears earlier results so the list shows only devices found by this scan.
            adapter.clear();
            adapter.notifyDataSetChanged();
            scanning = true;
            scanner.startScan();
            // Schedules the first check; run then decides whether to keep waiting.
            scanHandler.postDelayed(this, 5000);
            invalidateOptionsMenu();
        }
    }

    private void stopScan() {
        if (scanning) {
            scanning = false;
            scanAttempts = 0;
            scanner.stopScan();
            invalidateOptionsMenu();
        }
    }

    public void run() {
        // Keeps waiting only while scanning, the list is still empty, and retries remain; the
        // post-increment compares the old count. Once any device is listed the next check stops
        // the scan, and if scanning is already false stopScan does nothing.
        if (scanning && adapter.isEmpty() && scanAttempts++ < maxScanRetries) {
            scanHandler.postDelayed(this, 5000);
        } else {
            stopScan();
        }
    }


    public static void start(BluetoothActivity bluetoothActivity) {
        bluetoothActivity.startActivity(new Intent(bluetoothActivity, ApexProDeviceScanActivity.class));
    }

    private void connect(String deviceName) {
        // Passes the chosen device name to the manager's connector and closes at once; this screen
        // does not wait for the connection result.
        bleManager.getConnector().connect(deviceName);
        finish();


    }
}
