/*
 * Drives CharacteristicWriter against a Robolectric shadow GATT. Queued messages stay put until
 * onConnectionChanged(true), then go out one at a time, with each later write waiting for
 * onWriteComplete. The shadow's callback records every accepted value in written and remembers the
 * thread that wrote it, so a test can later check that this thread ends. Writes happen off the
 * test thread, so the helpers poll instead of asserting at once. The file also covers
 * BluetoothUtils.setupCharacteristics on an incomplete UART service, GattManager closing failed or
 * superseded connections, and the resend after 5 s.
 */
package com.android.apex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.android.apex.util.BleUuids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CharacteristicWriterTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The writer's thread adds entries while the test thread reads them, so a copy-on-write list
     * avoids concurrent modification.
     */
    private final List<String> written = new CopyOnWriteArrayList<>();
    private GattManager manager;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private CharacteristicWriter writer;
    /**
     * volatile so that the test thread sees the thread stored by the callback.
     */
    private volatile Thread worker;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before GattManager.create runs, so that its Bluetooth calls
        // are allowed under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        manager = GattManager.create(app, new Handler(Looper.getMainLooper()), MAC);
        gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance(MAC));
        // The shadow hands each accepted write to this callback, on the writer's thread.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(new String(c.getValue()));
                worker = Thread.currentThread();
            }
        });
        // The characteristic is added to a service, as a discovered characteristic would be,
        // before the writer gets it.
        characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .addCharacteristic(characteristic);
        writer = CharacteristicWriter.create(manager, gatt, characteristic);
    }

    /** Waits up to 2 s for the writer's threads to have written this many messages. */
    private void awaitWritten(String... expected) throws InterruptedException {
        // The wait is capped at 400 polls of 5 ms, so 2 s. The equality check then fails both on
        // missing messages and on extra ones.
        for (int t = 0; t < 400 && written.size() < expected.length; t++) {
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(expected), written);
    }

    /** Lets any run the writer may (wrongly) have started finish, then checks nothing more went out. */
    private void assertStillWritten(String... expected) throws InterruptedException {
        // The check waits a fixed 100 ms because it expects nothing new, then compares while
        // holding the writer's monitor.
        Thread.sleep(100);
        synchronized (writer) {
            assertEquals(Arrays.asList(expected), written);
        }
    }

    @Test
    public void writesQueuedMessagesOneAtATimeOnceReady() throws Exception {
        writer.enqueue("$A,");
        writer.enqueue("$B,");
        // Nothing goes out before the connection is reported ready.
        assertStillWritten();

        // Readiness starts only the head message; "$B," waits for a completion.
        writer.onConnectionChanged(true);
        awaitWritten("$A,");
        writer.enqueue("$C,");
        // Enqueueing while a write is outstanding does not start another write.
        assertStillWritten("$A,");

        writer.onWriteComplete();
        awaitWritten("$A,", "$B,");

        // A refused write keeps its message at the head of the queue.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        writer.onWriteComplete();
        // A refused write never reaches the callback. The test therefore polls the
        // characteristic's value to see that "$C," was attempted.
        for (int t = 0; t < 400 && !"$C,".equals(new String(characteristic.getValue())); t++) {
            Thread.sleep(5);
        }
        assertStillWritten("$A,", "$B,");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // This enqueue resends the refused head "$C," rather than "$D,", which only follows after
        // the next completion.
        writer.enqueue("$D,");
        awaitWritten("$A,", "$B,", "$C,");
        writer.onWriteComplete();
        awaitWritten("$A,", "$B,", "$C,", "$D,");
    }

    @Test
    public void nothingIsWrittenAfterClose() throws Exception {
        writer.onConnectionChanged(true);
        writer.enqueue("$A,");
        awaitWritten("$A,");
        writer.enqueue("$B,");

        writer.close(manager);
        assertTrue(shadowOf(gatt).isClosed());
        // After close, none of completion, enqueue or readiness brings the writer back.
        writer.onWriteComplete();
        writer.enqueue("$C,");
        writer.onConnectionChanged(true);
        assertStillWritten("$A,");
        // worker was set by the callback for "$A,", so it is the writer's thread.
        worker.join(2000);
        assertFalse("the writer's thread ends", worker.isAlive());
    }

    @Test
    public void setupFindsNothingWithoutTxOrItsDescriptor() {
        // A UART service with only RX gives no setup. Adding TX without its descriptor still gives
        // none.
        BluetoothGattService uart = new BluetoothGattService(BleUuids.uartServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.uartRxUuid, 0, 0));
        shadowOf(gatt).addDiscoverableService(uart);
        gatt.discoverServices();
        assertFalse(BluetoothUtils.setupCharacteristics(gatt, BluetoothGatt.GATT_SUCCESS).isPresent());
        uart.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.uartTxUuid, 0, 0));
        assertFalse(BluetoothUtils.setupCharacteristics(gatt, BluetoothGatt.GATT_SUCCESS).isPresent());
    }

    @Test
    public void aFailedOrSupersededConnectionClosesItsGatt() {
        // Index 0 is the GATT opened by the manager from setUp. Status 133 with a disconnect
        // counts as a failed connection and closes it.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        manager.onConnectionStateChange(gatts.get(0), 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        // next opens gatts.get(1) and connects. A newer manager for the same address is then
        // created, so next closes its GATT when discovery finishes instead of keeping it.
        GattManager next = GattManager.create(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), MAC);
        next.onConnectionStateChange(gatts.get(1), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        GattManager.create(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), MAC);
        next.onServicesDiscovered(gatts.get(1), BluetoothGatt.GATT_SUCCESS);
        assertTrue(shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void anEnqueueAfter5sUnansweredWritesTheHeadAgain() throws Exception {
        writer.onConnectionChanged(true);
        writer.enqueue("$A,");
        awaitWritten("$A,");
        // 5.1 s passes the 5 s limit with no onWriteComplete. The next enqueue then writes the
        // head "$A," again instead of "$B,".
        Thread.sleep(5100);
        writer.enqueue("$B,");
        awaitWritten("$A,", "$A,");
    }
}
