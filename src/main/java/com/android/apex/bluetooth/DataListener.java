/*
 * Callback for notification bytes, stamped with the receipt time in epoch milliseconds.
 */
package com.android.apex.bluetooth;

public interface DataListener {
	
	void onDataReceived(long timeStamp, byte[] value);
}
