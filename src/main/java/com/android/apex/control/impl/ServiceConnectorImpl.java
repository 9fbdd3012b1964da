/*
 * Manages one Bluetooth GATT connection that is shared through counted bind and unbind calls,
 * which also acquire and release a partial wake lock. connect replaces any existing GattManager
 * and copies every stored data and connection listener onto the new one. When the link comes up,
 * connect saves the address to shared preferences. Listener sets are kept here, so listeners added
 * before a connection exists are applied when one is made. Fields are guarded by this object's
 * monitor, and delayed work runs on the given handler.
 */
package com.android.apex.control.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.android.apex.bluetooth.DataListener;
import com.android.apex.bluetooth.GattManager;
import com.android.apex.bluetooth.GattManager.ConnectionListener;
import com.android.apex.ble.ServiceConnector;

import java.util.HashSet;
import java.util.Set;

public class ServiceConnectorImpl implements ServiceConnector {
    private final Handler handler;
    private final Context context;
    private final PowerManager.WakeLock wakeLock;
    private final Set<DataListener> dataListeners = new HashSet<>();
    private final Set<ConnectionListener> connectionListeners  = new HashSet<>();
    /**
     * Address of the current connection; it is null before any connect and after disconnect, which
     * makes the next first bind fall back to the saved address.
     */
    private String address = null;
    /**
     * Number of outstanding bind calls; only the delayed unbind task lowers it, and it is clamped
     * at zero.
     */
    private int bindCount = 0;
    /**
     * Current connection; connect replaces it and disconnect sets it to null, and listener and
     * command calls reach it only while it is set.
     */
    private GattManager gattManager = null;

    /**
     * Returns the saved address only if it is under 12 hours (43,200,000 ms) old; one saved 13
     * hours ago gives null, and a missing time of -1 makes any saved address count as expired.
     */
    private static String readSavedAddress(Context context){
        SharedPreferences pref = context.getSharedPreferences("com.android.apex.ApexApplication.shared", 0); // 0 - for private mode
        String address = pref.getString("com.android.apex.ApexApplication.shared.address", null);
        long timeAdded = pref.getLong("com.android.apex.ApexApplication.shared.AddressAddedTime", -1);
        long now = System.currentTimeMillis();
        // remember address for 12H
        if (address == null || address.isEmpty() || (now - timeAdded) > 3600*12*1000){
            return null;
        }
        return address;
    }

    /**
     * The wake lock is acquired on construction, before any bind call. It is not reference
     * counted, so the release at the last unbind frees it however often it was acquired.
     */
    private ServiceConnectorImpl(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock =  mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    public static ServiceConnectorImpl create(Context context, Handler handler){
        return new ServiceConnectorImpl(context, handler);
    }

    private static void saveAddress(Context context, String address){
        SharedPreferences pref = context.getSharedPreferences("com.android.apex.ApexApplication.shared", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("com.android.apex.ApexApplication.shared.address", address); // Storing string
        editor.putLong("com.android.apex.ApexApplication.shared.AddressAddedTime", System.currentTimeMillis()); // Storing long
        editor.apply();
    }

    @Override
    public void connect(final String address) {
        // Temporary listener that saves the address when this connection reports connected; it is
        // removed after 1500 ms, so only a connection made within that window is saved.
        final ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                if (connected) {
                    saveAddress(context, address);
                }
            }
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeConnectionListener(listener);
            }
        }, 1500);
        // The old connection is closed before the new one is made, and every registered listener
        // is added to the new manager so registrations survive a reconnect.
        synchronized (this) {
            if (gattManager != null) {
                gattManager.disconnect();
            }
            this.address = address;
            gattManager = GattManager.create(context, handler, address);
            for (ConnectionListener connectionListener : connectionListeners) {
                gattManager.addConnectionListener(connectionListener);
            }
            gattManager.addConnectionListener(listener);
            for (DataListener dataListener : dataListeners) {
                gattManager.addDataListener(dataListener);
            }
        }
    }

    @Override
    public synchronized void addDataListener(DataListener listener) {
        if (listener == null) {
            return;
        }
        dataListeners.add(listener);
        if (gattManager != null) {
            gattManager.addDataListener(listener);
        }
    }

    @Override
    public void unbind() {
        // The decrement waits 500 ms, so a bind in that window raises the count first; with one
        // binder the count goes 1, 2, 1 and the connection stays up.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ServiceConnectorImpl.this) {
                    bindCount--;
                    // Clamping stops extra unbind calls from making the count negative, which
                    // would keep the next bind from seeing zero and doing its first-bind setup.
                    if (bindCount < 0) {
                        bindCount = 0;
                    }
                    if (bindCount == 0) {
                        Log.v("apex", "disconnecting ... mWakeLock.release()");
                        wakeLock.release();
                        disconnect();
                    }else{
                        Log.v("apex", "unbind:"+bindCount);
                    }
                }
            }
        }, 500);
    }

    @Override
    public synchronized void removeDataListener(DataListener listener) {
        if (listener == null) {
            return;
        }
        dataListeners.remove(listener);
        if (gattManager != null) {
            gattManager.removeDataListener(listener);
        }
    }

    @Override
    public synchronized void addConnectionListener(ConnectionListener listener) {
        if (listener == null) {
            return;
        }
        connectionListeners.add(listener);
        if (gattManager != null) {
            gattManager.addConnectionListener(listener);
        } else {
            // With no connection yet, the new listener is told at once that it is disconnected.
            listener.onConnectionChanged(false);
        }
    }

    @Override
    public synchronized void removeConnectionListener(ConnectionListener listener) {
        if (listener == null) {
            return;
        }
        connectionListeners.remove(listener);
        if (gattManager != null) {
            gattManager.removeConnectionListener(listener);
        }
    }

    @Override
    public void bind() {
        String savedAddress = null;
        synchronized (this) {
            // Only the first bind acquires the wake lock and, when no address is set, reads the
            // saved one.
            if (bindCount == 0){
                Log.v("apex", "mWakeLock.acquire()");
                wakeLock.acquire();

                if (this.address == null){
                    savedAddress = readSavedAddress(context);
                }
            }

            // increase bind counter
            bindCount++;
            Log.v("apex", "bind:"+bindCount);
        }
        // connect runs after this lock is released and takes the lock itself for the part that
        // swaps the connection.
        if (savedAddress!=null){
            connect(savedAddress);
        }
    }

    @Override
    public synchronized boolean sendCommand(String command) {
        // Returns false when no connection exists, so the caller can tell the command was not
        // passed on.
        if (gattManager != null) {
            gattManager.sendMessage(command);
            return true;
        }
        return false;
    }

    /**
     * Clearing the address makes the next first bind read the saved address again. The GATT
     * manager is dropped too, so commands and listeners no longer reach the closed connection.
     */
    public void disconnect(){
        synchronized (this) {
            if (this.gattManager != null) {
                this.gattManager.disconnect();
                this.gattManager = null;
            }
            this.address = null;
        }
    }
}
