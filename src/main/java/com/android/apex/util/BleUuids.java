/*
 * Holds the fixed BLE UUIDs for a UART-style service and its two characteristics, plus the
 * standard client configuration descriptor used to enable notifications.
 */
package com.android.apex.util;

import java.util.UUID;

public final class BleUuids {
  // UART
  public static final UUID uartServiceUuid =
      UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID uartRxUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID uartTxUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
