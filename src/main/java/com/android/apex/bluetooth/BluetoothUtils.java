/*
 * Static helpers around the Android Bluetooth stack. They find the adapter and check readiness,
 * meaning the adapter is enabled and coarse location is granted. They start and stop legacy LE
 * scans, open a GATT connection by MAC address, and wire up the UART characteristics once services
 * are found. Connection progress reaches the caller only through the supplied
 * BluetoothGattCallback. Failures come back as false or an empty SimpleOptional rather than as
 * exceptions.
 */
package com.android.apex.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.android.apex.util.BleUuids;
import com.android.apex.util.SimpleOptional;

public class BluetoothUtils {
	
	/**
	 * Check if the current status and newState are connected.
	 */
	public static boolean isConnectedState(BluetoothGatt gatt, int status, int newState) {
		// Both must hold, so a connected newState that comes with a non-success status is treated
		// as not connected.
		return (status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED);
		
	}
	
	/**
	 * Connects to the bluetooth gatt device once the device is shown to be connected it will call the callback
	 * method onConnectionStateChange.
	 */
	public static boolean connect(Context context, String macAddress, BluetoothGattCallback callback) {
		if (context == null || callback == null) {
			return false;
		}
		BluetoothManager bluetoothManager;
		
		// Check for the bluetooth manager
		bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		// The service lookup returns null when the Bluetooth system service is unavailable.
		if (bluetoothManager == null) {
			return false;
		}
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
		
		BluetoothDevice bluetoothDevice;
		try {
			// Throws IllegalArgumentException for an address not in uppercase colon-separated
			// form, such as a lowercase or wrongly sized string. That case is reported as false.
			bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
		} catch (IllegalArgumentException e) {
			return false;
		}
		
		// autoConnect is false, so this is a direct connection attempt. The resulting
		// BluetoothGatt reaches the caller only through the callback's arguments.
		bluetoothDevice.connectGatt(context, false, callback);
		
		// True means only that the attempt was started, not that the device connected.
		return true;
	}
	
	
	/**
	 * Uses the given context directly, unlike connect, which goes through the application context.
	 * The result is empty when the service or adapter is missing, for example on a device without
	 * Bluetooth.
	 */
	public static SimpleOptional<BluetoothAdapter> getBluetoothAdapter(Context context) {
		SimpleOptional<BluetoothAdapter> result = SimpleOptional.empty();
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter != null) {
				result = SimpleOptional.of(adapter);
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the RX characteristic, which is the one written to, but only when both RX and TX
	 * exist in the UART service and TX has its client config descriptor; otherwise nothing is set
	 * up. Notifications are enabled for TX only, and its client config descriptor is written so
	 * that the peer starts sending.
	 */
	public static SimpleOptional<BluetoothGattCharacteristic> setupCharacteristics(BluetoothGatt gatt, int status) {
		SimpleOptional<BluetoothGattCharacteristic> result = SimpleOptional.empty();
		// Good to go now set the characteristic values
		if (status == BluetoothGatt.GATT_SUCCESS) {
			BluetoothGattService service = gatt.getService(BleUuids.uartServiceUuid);
			if (service != null) {
				// RX
				BluetoothGattCharacteristic rxCharacteristic = service.getCharacteristic(BleUuids.uartRxUuid);
				// TX
				BluetoothGattCharacteristic txCharacteristic = service.getCharacteristic(BleUuids.uartTxUuid);
				// A missing TX leaves descriptor null, so the check below also covers a missing TX
				// characteristic.
				BluetoothGattDescriptor descriptor = txCharacteristic != null ? txCharacteristic.getDescriptor(BleUuids.clientConfigUuid) : null;
				
				if (rxCharacteristic != null && descriptor != null) {
					// RX is only written to, so its notifications are turned off.
					gatt.setCharacteristicNotification(rxCharacteristic, false);
					gatt.setCharacteristicNotification(txCharacteristic, true);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// The descriptor write completes asynchronously, and RX is returned without
					// waiting for its result.
					gatt.writeDescriptor(descriptor);
					result = SimpleOptional.of(rxCharacteristic);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Only coarse location is checked here, and isReady depends on it.
	 */
	private static boolean hasCoarseLocationPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean isBluetoothEnabled(Context context) {
		SimpleOptional<BluetoothAdapter> bluetoothAdapterOptional = getBluetoothAdapter(context);
		// The short-circuit keeps get from being called on an empty optional.
		return bluetoothAdapterOptional.isPresent() && bluetoothAdapterOptional.get().isEnabled();
	}
	
	public static boolean isReady(Context context) {
		return isBluetoothEnabled(context) && hasCoarseLocationPermission(context);
	}
	
	/**
	 * Maps status codes to labels for logging. Any unlisted value falls to the default, so status
	 * 5 yields "UNKNOWN (5)".
	 */
	public static String gattStatusToString(int status) {
		switch (status) {
			case 0x85:
				return "GATT ERROR";
			case BluetoothGatt.GATT_SUCCESS:
				return "SUCCESS";
			case 0x00000001:
				return "GATT CONN L2C FAILURE";
			case 0x00000008:
				return "GATT CONN TIMEOUT";
			case 0x00000013:
				return "GATT CONN TERMINATE PEER USER";
			case 0x00000016:
				return "GATT CONN TERMINATE LOCAL HOST";
			case 0x0000003e:
				return "GATT CONN FAIL ESTABLISH";
			case 0x00000022:
				return "GATT CONN LMP TIMEOUT";
			case 0x00000100:
				return "GATT CONN CANCEL ";
			
			default:
				return "UNKNOWN (" + status + ")";
		}
	}
	
	public static boolean startScan(Context context, BluetoothAdapter.LeScanCallback callback) {
		
		SimpleOptional<BluetoothAdapter> bluetoothAdapter = getBluetoothAdapter(context);
		// isReady looks up the adapter again and fails when Bluetooth is off or coarse location is
		// not granted. In that case no scan is started.
		if (!bluetoothAdapter.isPresent() || !isReady(context)) {
			return false;
		}
		
		// The boolean returned by startLeScan is dropped, so true here means only that the call
		// was made.
		bluetoothAdapter.get().startLeScan(callback);
		return true;
	}
	
	public static boolean stopScan(Context context, BluetoothAdapter.LeScanCallback callback) {
		SimpleOptional<BluetoothAdapter> bluetoothAdapter = getBluetoothAdapter(context);
		// The same readiness check applies when stopping. If Bluetooth was turned off or
		// permission revoked after the scan started, stopLeScan is not called and false is
		// returned.
		if (!bluetoothAdapter.isPresent() || !isReady(context)) {
			return false;
		}
		bluetoothAdapter.get().stopLeScan(callback);
		return true;
	}
}
