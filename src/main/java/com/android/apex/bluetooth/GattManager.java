/*
 * Owns one GATT connection and fans its callbacks out to three listener sets: notifications to
 * data listeners, write completions to write listeners, and connection changes to connection
 * listeners. create disconnects earlier instances and starts a connection. The manager counts as
 * connected only after services are discovered and the UART characteristics are set up; it then
 * builds the CharacteristicWriter used by sendMessage. Every failure calls disconnect, which is
 * final: closed stays true, the sets are emptied and connection listeners get false on the
 * handler. Listener sets are copied under the lock and notified outside it.
 */
package com.android.apex.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.apex.util.SimpleOptional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GattManager extends BluetoothGattCallback {
	
	/**
	 * After create returns, the list holds exactly the new instance.
	 */
	public static List<GattManager> instances = new ArrayList<>();
	private BluetoothGatt gatt;
	private final Set<DataListener> dataListeners = new HashSet<>();
	private final Set<ConnectionListener> connectionListeners = new HashSet<>();
	private final Set<WriteListener> writeListeners = new HashSet<>();
	private final Handler handler;
	private boolean closed = false;
	private CharacteristicWriter writer;
	
	private GattManager(Context context, Handler handler, String macAddress) {
		context = context.getApplicationContext();
		
		this.handler = handler;
		
	}
	
	/**
	 * @param macAddress is the mac address of the bluetooth device.
	 */
	public static synchronized GattManager create(Context context, Handler handler, String macAddress) {
		// Each still-open earlier manager is disconnected, so only one connection is active at a
		// time.
		for (GattManager gattManager : instances) {
			
			if (!gattManager.closed) {
				gattManager.disconnect();
			}
		}
		instances.clear();
		GattManager gattManager = new GattManager(context, handler, macAddress);
		instances.add(gattManager);
		// If the attempt cannot start, no callback arrives and the manager stays unconnected.
		BluetoothUtils.connect(context, macAddress, gattManager);
		
		return gattManager;
	}
	
	public void addConnectionListener(ConnectionListener connectionListener) {
		boolean connected;
		synchronized (this) {
			// gatt is assigned only in onServicesDiscovered, so connected means services were
			// found and the manager is not closed.
			connected = !closed && gatt != null;
			connectionListeners.add(connectionListener);
		}
		// The new listener is told the current state at once, outside the lock and on the caller's
		// thread. For example, an activity resuming after a connection sees true immediately.
		connectionListener.onConnectionChanged(connected);
	}
	
	public synchronized void addDataListener(DataListener dataListener) {
		dataListeners.add(dataListener);
	}
	
	public synchronized void addWriteListener(WriteListener writeListener) {
		writeListeners.add(writeListener);
	}
	
	public void disconnect() {
		synchronized (this) {
			ArrayList<ConnectionListener> listeners;
			synchronized (this) {
				// Set first, so any later Bluetooth callback sees closed and takes the failure
				// path.
				closed = true;
				listeners = new ArrayList<>(connectionListeners);
				if (gatt != null) {
					gatt.disconnect();
					gatt = null;
				}
				if (writer != null) {
					// The writer's close also closes its gatt and removes it from the listener
					// sets.
					writer.close(this);
					writer = null;
				}
				dataListeners.clear();
				writeListeners.clear();
				connectionListeners.clear();
			}
			// Listeners are captured before the sets are cleared so they still receive false, and
			// the notice runs on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (ConnectionListener listener : listeners) {
						listener.onConnectionChanged(false);
					}
				}
			});
		}
	}
	
	public synchronized void removeConnectionListener(ConnectionListener connectionListener) {
		connectionListeners.remove(connectionListener);
	}
	
	public synchronized void removeDataListener(DataListener dataListener) {
		dataListeners.remove(dataListener);
	}
	
	
	public synchronized void removeWriteListener(WriteListener writeListener) {
		writeListeners.remove(writeListener);
	}
	
	public synchronized void sendMessage(String message) {
		// Messages sent before services are discovered, or after disconnect, are dropped rather
		// than queued.
		if (closed || writer == null) {
			return;
		}
		writer.enqueue(message);
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		
		if (characteristic != null) {
			// The timestamp is taken on arrival, before any listener runs.
			long now = System.currentTimeMillis();
			byte[] data = characteristic.getValue();
			
			List<DataListener> listeners;
			synchronized (this) {
				listeners = new ArrayList<>(dataListeners);
			}
			for (DataListener listener : listeners) {
				listener.onDataReceived(now, data);
			}
		}
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		List<WriteListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<>(writeListeners);
		}
		for (WriteListener listener : listeners) {
			// The status is not passed on, so every write callback, failed or not, counts as
			// completion.
			listener.onWriteComplete();
		}
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.v("apex", "onConnectionStateChange");
		Log.v("apex", BluetoothUtils.gattStatusToString(status));
		boolean success;
		synchronized (this) {
			// Any failure, or a callback that arrives after close, ends in disconnect. The gatt is
			// closed here too, as this.gatt is set only once services are discovered.
			success = status == BluetoothGatt.GATT_SUCCESS && !closed && BluetoothUtils.isConnectedState(gatt, status, newState);
		}
		if (success) {
			// A successful discovery continues in onServicesDiscovered.
			gatt.discoverServices();
		} else {
			disconnect();
			// The gatt from the callback is closed after the listeners are cleared.
			gatt.close();
		}
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.v("apex", "onServicesDiscovered");
		boolean success = false;
		List<ConnectionListener> listeners = new ArrayList<>();
		synchronized (this) {
			if (status == BluetoothGatt.GATT_SUCCESS && !closed) {
				// A missing RX, TX or TX descriptor yields an empty result and leads to disconnect
				// below.
				SimpleOptional<BluetoothGattCharacteristic> characteristic = BluetoothUtils.setupCharacteristics(gatt, status);
				if (characteristic.isPresent()) {
					writer = CharacteristicWriter.create(this, gatt, characteristic.get());
					// Setting this.gatt marks the manager connected for later
					// addConnectionListener calls.
					this.gatt = gatt;
					listeners = new ArrayList<>(connectionListeners);
					success = true;
				}
			}
		}
		if (success) {
			for (ConnectionListener listener : listeners) {
				// Called directly on the Bluetooth callback thread, unlike the disconnect notice,
				// which goes through the handler.
				listener.onConnectionChanged(success);
			}
		} else {
			disconnect();
			gatt.close();
		}
	}
	
	public interface ConnectionListener {
		void onConnectionChanged(boolean connected);
	}
	
	public interface WriteListener {
		void onWriteComplete();
	}
	
	
}
