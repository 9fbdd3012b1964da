/*
 * Declares control of one device connection: counted binding and unbinding, connecting to an
 * address, sending command strings, and registering data and connection listeners that stay in
 * place across connections.
 */
package com.android.apex.ble;

import com.android.apex.bluetooth.DataListener;
import com.android.apex.bluetooth.GattManager;

 public interface ServiceConnector {
     void connect(String address);

     void addDataListener(DataListener listener);

     void unbind();

     void removeDataListener(DataListener listener);

     void addConnectionListener(GattManager.ConnectionListener listener);

     void removeConnectionListener(GattManager.ConnectionListener listener);

     void bind();

     boolean sendCommand(String command);
 }
