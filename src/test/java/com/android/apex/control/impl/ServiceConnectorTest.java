/*
 * Drives the application repository's ServiceConnector under Robolectric. saveAddress stores a
 * remembered address and the time it was saved in shared preferences, and bind() reads them from
 * there. idle() advances the main looper's clock, so delayed work such as the deferred disconnect
 * runs without real waiting. Host.reset() runs after each test because the connector and
 * GattManager.instances are shared beyond a single test.
 */
package com.android.apex.control.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.android.apex.ApexApplication;
import com.android.apex.Host;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.bluetooth.GattManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The remembered unit: bind() reconnects to an address saved less than 12 hours ago, and unbind()
 * drops the connection only when no bind follows within 500 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceConnector connector = ApexApplication.getRepository().getConnector();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void bindReconnectsToAnAddressSavedLessThan12HoursAgo() {
        // 11 h is 39,600,000 ms before now, which is inside the 12 h window.
        saveAddress(System.currentTimeMillis() - 11 * 3600 * 1000L);
        connector.bind();
        // bind() creates one GattManager and opens one GATT to the saved address.
        assertEquals(1, GattManager.instances.size());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void bindIgnoresAnAddressSavedMoreThan12HoursAgo() {
        // 13 h is outside the window, so bind() creates no manager.
        saveAddress(System.currentTimeMillis() - 13 * 3600 * 1000L);
        connector.bind();
        assertTrue(GattManager.instances.isEmpty());
    }

    @Test
    public void unbindDropsTheConnectionOnlyWithoutABindWithin500Ms() {
        saveAddress(System.currentTimeMillis());
        connector.bind();
        final List<Boolean> states = new ArrayList<>();
        // The listener reports the current state as soon as it is added, which is why one entry is
        // already there.
        connector.addConnectionListener(states::add);
        assertEquals(1, states.size());

        connector.unbind();
        // 400 ms is inside the 500 ms grace period, so the following bind() cancels the pending
        // drop. Idling 1000 ms more then shows that no late drop arrives.
        idle(400);
        connector.bind();
        idle(1000);
        assertEquals("a bind within 500 ms keeps the connection", 1, states.size());

        connector.unbind();
        idle(400);
        assertEquals(1, states.size());
        // 400 ms plus 200 ms passes 500 ms, so the drop now fires. It adds a second false to the
        // first state reported when the listener was added.
        idle(200);
        assertEquals(List.of(false, false), states);
    }

    @Test
    public void lastUnbindReleasesTheWakeLock() {
        // No address is saved here; the test only checks that the wake lock is released 600 ms
        // after the last unbind.
        connector.bind();
        connector.unbind();
        idle(600);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private void saveAddress(long savedAt) {
        // The key names match the ones the application reads; commit() writes them at once, before
        // bind() reads them.
        app.getSharedPreferences("com.android.apex.ApexApplication.shared", 0).edit()
                .putString("com.android.apex.ApexApplication.shared.address", ADDRESS)
                .putLong("com.android.apex.ApexApplication.shared.AddressAddedTime", savedAt).commit();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
