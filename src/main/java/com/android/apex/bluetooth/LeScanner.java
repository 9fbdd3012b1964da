/*
 * Wraps a legacy LE scan. startScan and stopScan toggle a scanning flag and call BluetoothUtils.
 * Each result whose name contains "APEX_pro" and whose address is non-empty is posted to the
 * listener on the handler's thread. The flag is set even when BluetoothUtils refuses to start, so
 * later startScan calls are ignored until stopScan runs.
 */
package com.android.apex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/**
 * Scans for BLE devices and reports those whose name contains "APEX_pro".
 */
public class LeScanner implements BluetoothAdapter.LeScanCallback {
	
	private final Context context;
	private final Handler handler;
	private final ScanListener listener;
	
	private boolean scanning = false;
	
	public LeScanner(Context context, Handler handler, ScanListener listener) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
	}
	
	public synchronized void startScan() {
		if (scanning) {
			return;
		}
		scanning = true;
		BluetoothUtils.startScan(context, this);
	}
	
	public synchronized void stopScan() {
		if (!scanning) {
			return;
		}
		scanning = false;
		BluetoothUtils.stopScan(context, this);
	}
	
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
		synchronized (this) {
			// Results that arrive after stopScan are dropped.
			if (!scanning) {
				return;
			}
		}
		// The name can be null for devices that advertise none, and such devices are skipped.
		final String name = device.getName();
		final String address = device.getAddress();
		if (name == null || !name.contains("APEX_pro") || address == null || address.isEmpty()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceFound(device.getAddress(), rssi);
			}
		});
	}
	
	public interface ScanListener {
		void onDeviceFound(String deviceAddress, int rssi);
	}
}
