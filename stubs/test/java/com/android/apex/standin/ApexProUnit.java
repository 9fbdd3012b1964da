// Stand-in for the APEX Pro lap-timing unit, a Bluetooth LE device that no machine here has. It is
// played through Robolectric's Bluetooth shadows: it advertises, accepts the app's GATT connection,
// offers the UART service, answers the commands the app writes from its own state and streams
// status frames from its own simulated car, all timed by its clock on the main looper.
package com.android.apex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.apex.util.BleUuids;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ApexProUnit {
    private static final String ADDRESS = "D7:3A:5C:41:9E:27";
    private static final long TICK_MS = 200;
    private static final long CALIBRATION_MS = 2000;
    /** Generation, major.minor. */
    private static final String FIRMWARE = "2.1";
    /** Semi-axes in metres of the loop the car drives: along the start line's normal, and across. */
    private static final double A = 300, B = 180;
    private static final double METRES_PER_DEGREE = 111194.92664455874d;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Random random = new Random(ADDRESS.hashCode());
    /** Every command written to RX, in order; written from the app's writer threads. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private int handled = 0;

    // Link: the gatt the app asked for (pending until the next tick), the one connected, its TX.
    private volatile BluetoothGatt pending;
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private volatile boolean notifying;

    // Settings, calibration, start line, session.
    private int brightness = 190;
    private int displayMode = 0;
    private float skill = 1.5f;
    private long calibratedAt = -1;
    private final double[] trak = new double[5];
    private double lineN, lineE, headN = 0, headE = 1;
    private long sessionStart = -1;
    private int laps;

    // The car: angle on its loop, pace for this lap, last start line crossing, GPS fixes so far.
    private double theta;
    private double pace = 0.93;
    private long lastCrossing;
    private long lastTick;
    private int fixes;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            drive(now);
            serveLink();
            while (handled < received.size()) {
                answer(received.get(handled++), now);
            }
            if (calibratedAt >= 0 && now >= calibratedAt) {
                calibratedAt = -1;
                send("$CLBR");
            }
            send(statusLine());
            handler.postDelayed(this, TICK_MS);
        }
    };

    private ApexProUnit(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getRemoteDevice caches per address, so the app's getRemoteDevice(ADDRESS) returns this one.
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("APEX_pro " + ADDRESS.substring(12, 14) + ADDRESS.substring(15));
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                // Called inside the app's connectGatt; the unit answers on its next tick.
                pending = gatt;
            }
        });
        lastTick = lastCrossing = SystemClock.uptimeMillis();
        startLine();
    }

    /** Powers the unit on next to the phone: it advertises from its next tick. */
    public static ApexProUnit putInRange(Context context) {
        ApexProUnit unit = new ApexProUnit(context);
        unit.handler.postDelayed(unit.tick, TICK_MS);
        return unit;
    }

    /** Powers the unit off: its clock stops, so it neither advertises nor answers nor acknowledges. */
    public void stop() {
        handler.removeCallbacks(tick);
        radio.shutdown();
    }

    public List<String> commandsReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int brightness() {
        return brightness;
    }

    public int displayMode() {
        return displayMode;
    }

    public float skill() {
        return skill;
    }

    public boolean sessionRunning() {
        return sessionStart >= 0;
    }

    /** The generation the unit reports to "$STST,0,", as About shows it. */
    public String firmwareVersion() {
        return FIRMWARE;
    }

    /** Drops a closed link, takes up a requested one, and advertises while it has none. */
    private void serveLink() {
        if (link != null && (shadowOf(link).isClosed() || !shadowOf(link).isConnected())) {
            link = null;
            notifying = false;
            sessionStart = -1;
        }
        if (pending != null) {
            BluetoothGatt gatt = pending;
            pending = null;
            accept(gatt);
        } else if (link == null) {
            byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
            // Advertising data: flags, then the complete local name.
            byte[] record = Arrays.copyOf(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 5 + name.length);
            System.arraycopy(name, 0, record, 5, name.length);
            int rssi = -52 - random.nextInt(8);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, record);
            }
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BleUuids.uartServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleUuids.uartRxUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(BleUuids.uartTxUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(BleUuids.clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        // The radio between the app and the unit: writes reach the unit first; connection changes
        // and write acknowledgements come back later on the radio's thread, as a phone's stack
        // does, never from inside the app's own gatt call.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                later(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectionStateChange(gatt, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getCharacteristic() == notifier && BleUuids.clientConfigUuid.equals(descriptor.getUuid())) {
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                callback.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                if (characteristic == rx && characteristic.getValue() != null) {
                    received.add(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
                }
                later(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCharacteristicWrite(gatt, characteristic, status);
                    }
                });
            }
        });
        link = gatt;
        app = callback;
        tx = notifier;
        notifying = false;
        shadow.notifyConnection(ADDRESS);
    }

    private void later(Runnable callback) {
        try {
            radio.execute(callback);
        } catch (RejectedExecutionException e) {
            Log.w("apex", "unit: powered off, nothing answers");
        }
    }

    private void answer(String command, long now) {
        String[] f = command.trim().replace("$", "").split(",");
        try {
            switch (f[0]) {
                case "SETS?":
                    break;
                case "LEDS":
                    brightness = Math.max(0, Math.min(255, Integer.parseInt(f[1].trim())));
                    break;
                case "DISP":
                    displayMode = Math.max(0, Math.min(5, Integer.parseInt(f[1].trim())));
                    break;
                case "SKIL":
                    skill = Math.max(0f, Math.min(2f, Float.parseFloat(f[1].trim())));
                    break;
                case "CLBR":
                    calibratedAt = now + CALIBRATION_MS;
                    return;
                case "TRAK":
                    trak[Math.max(1, Integer.parseInt(f[1].trim()))] = Double.parseDouble(f[2].trim());
                    return;
                case "STST":
                    if ("0".equals(f[1].trim())) {
                        sessionStart = -1;
                        send("$STST,0," + firmwareVersion());
                    } else if (sessionStart < 0) {
                        startLine();
                        sessionStart = now;
                        laps = 0;
                    }
                    return;
                default:
                    Log.w("apex", "unit: unknown command " + command);
                    return;
            }
        } catch (RuntimeException e) {
            Log.w("apex", "unit: bad command " + command);
            return;
        }
        send("$SETS," + brightness + "," + displayMode + "," + skill);
    }

    /**
     * The loop passes through the middle of the start line and crosses it at right angles, the left
     * point on the car's left; positions are reported from the left point, as the app reads them.
     */
    private void startLine() {
        double leftN = trak[2] * METRES_PER_DEGREE, leftE = trak[1] * METRES_PER_DEGREE;
        double rightN = trak[4] * METRES_PER_DEGREE, rightE = trak[3] * METRES_PER_DEGREE;
        lineN = (leftN - rightN) / 2;
        lineE = (leftE - rightE) / 2;
        double length = Math.hypot(lineN, lineE);
        headN = length > 1 ? -lineE / length : 0;
        headE = length > 1 ? lineN / length : 1;
    }

    /** Moves the car along its loop by the time since the last tick; times a lap at each crossing. */
    private void drive(long now) {
        double dt = (now - lastTick) / 1000.0;
        lastTick = now;
        fixes++;
        double before = theta;
        theta += speed() * dt / Math.hypot(A * Math.cos(theta), B * Math.sin(theta));
        if (theta >= 2 * Math.PI) {
            theta -= 2 * Math.PI;
            long crossing = now - (long) (dt * 1000 * theta / (theta + 2 * Math.PI - before));
            if (sessionStart >= 0) {
                long lapTime = crossing - Math.max(lastCrossing, sessionStart);
                laps++;
                send("$LPTM," + lapTime + "," + lapTime);
            }
            lastCrossing = crossing;
            pace = 0.88 + 0.1 * random.nextDouble();
        }
    }

    /** The model's speed here, in m/s: fast where the loop is flat, slow in its tight ends. */
    private double idealSpeed() {
        return 22 + 14 * Math.pow(Math.cos(theta), 2);
    }

    private double speed() {
        return idealSpeed() * pace * (1 - 0.04 * Math.pow(Math.sin(3 * theta), 2));
    }

    private String statusLine() {
        boolean valid = fixes > 5;
        double accuracy = 2.0 + 8.0 / fixes;
        String quality = !valid ? "NF" : accuracy < 2.5 ? "D3" : "G3";
        double forward = A * Math.sin(theta), across = B * (1 - Math.cos(theta));
        double north = forward * headN + across * headE - lineN;
        double east = forward * headE - across * headN - lineE;
        double vForward = A * Math.cos(theta), vAcross = B * Math.sin(theta);
        double course = Math.toDegrees(Math.atan2(vForward * headE - vAcross * headN, vForward * headN + vAcross * headE));
        return String.format(Locale.US, "$STAT,%d,%.1f,%s,%.1f,%.1f,%.1f,%.2f,%.2f,%.1f,%.1f,%d",
                valid ? 1 : 0, valid ? speed() * 3.6 : 0, quality, speed() * 3.6, idealSpeed() * 3.6, 36 * 3.6,
                valid ? north : 0, valid ? east : 0, accuracy, (course + 360) % 360, laps);
    }

    /** Sends one text frame as TX notifications of at most 20 bytes, once the app asked for them. */
    private void send(String frame) {
        if (link == null || !notifying) {
            return;
        }
        byte[] bytes = (frame + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 20) {
            tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(link, tx);
        }
    }
}
