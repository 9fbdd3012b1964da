/*
 * Sends string writes to one GATT characteristic in order, with at most one write in flight. run
 * writes the head of pendingMessages. The head is removed only when onWriteComplete reports
 * completion, which then schedules the next run. Writing proceeds only while ready, which follows
 * the connection state from GattManager, and create registers the writer for both callbacks. Every
 * method synchronizes on the writer, so executor runs never interleave with the Bluetooth
 * callbacks.
 */
package com.android.apex.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Write messages to the characteristic one at a time using a thread.
 */
public class CharacteristicWriter implements Runnable, GattManager.WriteListener, GattManager.ConnectionListener {
	
	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic characteristic;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final ArrayList<String> pendingMessages = new ArrayList<>(4);
	private boolean waiting = false;
	/**
	 * Holds -1 whenever no write is in flight.
	 */
	private long lastWriteTime = -1;
	private boolean ready = false;
	private boolean closed = false;
	
	private CharacteristicWriter(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		this.gatt = gatt;
		this.characteristic = characteristic;
	}
	
	public static CharacteristicWriter create(GattManager gattManager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		CharacteristicWriter writer = new CharacteristicWriter(gatt, characteristic);
		gattManager.addConnectionListener(writer);
		gattManager.addWriteListener(writer);
		return writer;
	}
	
	@Override
	public synchronized void onWriteComplete() {
		waiting = false;
		lastWriteTime = -1;
		// Drops the message whose write just finished, which run left at index 0.
		pendingMessages.remove(0);
		if (!closed && !pendingMessages.isEmpty() && ready) {
			executor.submit(this);
		}
	}
	
	public synchronized void close(GattManager gattManager) {
		if (closed) {
			return;
		}
		gattManager.removeConnectionListener(this);
		gattManager.removeWriteListener(this);
		// Closing the writer also closes the gatt it was given.
		gatt.close();
		// Runs already queued still execute, but they see closed once this lock is released and
		// return without writing.
		executor.shutdown();
		closed = true;
	}
	
	public synchronized void enqueue(String message) {
		if (closed) {
			return;
		}
		
		// Messages are expected to start with "$" and end with ",". One that does not is logged
		// but still queued.
		if (!message.startsWith("$") || !message.endsWith(",")) {
			Log.e("apex", "ERROR!! Message missing pre or post fix:" + message);
		}
		
		pendingMessages.add(message);
		// Submitted while waiting too, so that run checks the 5 second timeout.
		if (ready) {
			executor.submit(this);
		}
	}
	
	@Override
	public synchronized void run() {
		// If more than 5 seconds to write just cancel and move on.
		if (waiting) {
			long now = System.currentTimeMillis();
			// Suppose a write started at 1000 ms and run is called at 6500 ms. 5500 exceeds 5000,
			// so waiting is cleared. Because the head was never removed, the same message is
			// written again.
			if (now - lastWriteTime > 5000L) {
				waiting = false;
			}
		}
		
		if (closed || pendingMessages.isEmpty() || !ready || waiting) {
			return;
		}
		String message = pendingMessages.get(0);
		
		if (!message.startsWith("$") || !message.endsWith(",")) {
			Log.e("apex", "ERROR!! Message missing pre or post fix:" + message);
		}
		
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		characteristic.setValue(message.getBytes());
		// If the write cannot be started, waiting stays false and nothing reschedules it. The
		// message stays queued until the next enqueue or reconnect submits run.
		if (gatt.writeCharacteristic(characteristic)) {
			waiting = true;
			lastWriteTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public synchronized void onConnectionChanged(boolean connected) {
		if (closed) {
			return;
		}
		// On disconnect, run returns early but the queue is kept, and sending resumes on
		// reconnect.
		ready = connected;
		if (connected && !pendingMessages.isEmpty()) {
			executor.submit(this);
		}
	}
}
