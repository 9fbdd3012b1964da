/*
 * Drives the scan screen under Robolectric, with an ApexProUnit put in range or with none, and
 * checks the listed row, the scan menu's title and the shadow adapter's LE scan callbacks. The
 * last test follows a tap through to the saved address and the reconnect on a later screen. setUp
 * grants permissions and enables the adapter before any activity is built. tearDown stops the unit
 * and calls Host.reset so static singletons do not carry over. Time moves only through Host.run
 * and Host.runUntil, so every figure here is looper milliseconds in 50 ms steps, not wall time.
 */
package com.android.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.apex.activity.AllSessionsActivity;
import com.android.apex.activity.ApexProDeviceScanActivity;
import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.standin.ApexProUnit;
import com.deftdynamics.kylekubik.apexapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The scan screen lists units with their signal strength, follows scanning in its menu, and a
 * tap connects; the address is remembered and reconnected on the next bind.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    /**
     * The unit's address. It must equal both the first value of the row's Pair and the address
     * written to shared preferences after a tap.
     */
    private static final String ADDRESS = "D7:3A:5C:41:9E:27";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Set only by tests that put a unit in range. tearDown stops it when it is non-null.
     */
    private ApexProUnit unit;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.grantPermissions(app);
        // The adapter comes from the application's BluetoothManager, so its shadow is the one the
        // activities see.
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test never put a unit in range.
        if (unit != null) {
            unit.stop();
        }
        Host.reset();
    }

    @Test
    public void listsTheUnitWithItsSignalStrengthAndTheMenuFollowsScanning() throws Exception {
        unit = ApexProUnit.putInRange(app);
        // setup() takes the activity through create, start and resume, and a scan is already
        // running then, so the menu offers to stop it.
        ApexProDeviceScanActivity scan = Robolectric.buildActivity(ApexProDeviceScanActivity.class).setup().get();
        assertEquals("Stop Scanning", scanTitle(scan));
        final ListView list = scan.findViewById(R.id.main_activity_list);
        // Polls for up to 2000 ms of looper clock. The child count counts laid-out rows, so it
        // also proves the row was drawn.
        Host.runUntil(app, 2000, () -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("APEX Pro", ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
        @SuppressWarnings("unchecked")
        Pair<String, Integer> device = (Pair<String, Integer>) list.getAdapter().getItem(0);
        assertEquals(ADDRESS, device.first);
        // The unit advertises at -52 to -59 dBm: above -60 and not above -48 is three bars.
        assertTrue(device.second + " dBm", device.second > -60 && device.second <= -48);
        ImageView strength = row.findViewById(R.id.deviceStrengthImage);
        // Which bar image was chosen is read from the resource id the drawable was created from.
        assertEquals(R.drawable.signalstrength3, shadowOf(strength.getDrawable()).getCreatedFromResId());

        // The unit keeps advertising, but stays one row.
        Host.run(app, 1000);
        // Repeated advertisements from the same address must not add a second adapter entry.
        assertEquals(1, list.getAdapter().getCount());
        // With a unit listed, the check 5 s after the start stops the scan.
        Host.runUntil(app, 5000, () -> "Scan".equals(scanTitle(scan)));
        // An empty callback set shows that the LE scan itself stopped, not only that the title
        // changed.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Scan again: the list starts empty and the scan runs until stopped.
        scan.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan));
        assertEquals("Stop Scanning", scanTitle(scan));
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        scan.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan));
        assertEquals("Scan", scanTitle(scan));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // action_skip leaves the screen without connecting.
        scan.onOptionsItemSelected(new RoboMenuItem(R.id.action_skip));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aScanThatFindsNothingStopsAfterItsRetries() {
        ApexProDeviceScanActivity scan = Robolectric.buildActivity(ApexProDeviceScanActivity.class).setup().get();
        // No unit is in range here. Each scanTitle call adds 50 ms, so the first check runs at
        // 29050 ms and the second at 29050 + 1500 + 50 = 30600 ms. This brackets the moment an
        // empty scan gives up.
        Host.run(app, 29000);
        assertEquals("Stop Scanning", scanTitle(scan));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        Host.run(app, 1500);
        assertEquals("Scan", scanTitle(scan));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(0, ((ListView) scan.findViewById(R.id.main_activity_list)).getAdapter().getCount());
    }

    @Test
    public void leavingDuringAScanAndReturningScansAgain() {
        ActivityController<ApexProDeviceScanActivity> scan = Robolectric.buildActivity(ApexProDeviceScanActivity.class).setup();
        // A pause and resume cycle during a scan must leave a scan running afterwards.
        scan.pause().resume();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingTheRowConnectsAndTheAddressIsReconnectedOnTheNextBind() throws Exception {
        unit = ApexProUnit.putInRange(app);
        // A one-element array so the listener lambda can write the latest connection state.
        final boolean[] connected = {false};
        ServiceConnector connector = ApexApplication.getRepository().getConnector();
        connector.addConnectionListener(state -> connected[0] = state);

        ActivityController<ApexProDeviceScanActivity> scan = Robolectric.buildActivity(ApexProDeviceScanActivity.class).setup();
        final ListView list = scan.get().findViewById(R.id.main_activity_list);
        Host.runUntil(app, 2000, () -> list.getChildCount() == 1);
        // Passes the row view, position 0 and its adapter id, as a user's tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(scan.get().isFinishing());
        // Both listeners hear the connection on the radio's thread.
        final SharedPreferences prefs = app.getSharedPreferences("com.android.apex.ApexApplication.shared", 0);
        Host.runUntil(app, 3000, () -> connected[0]
                && ADDRESS.equals(prefs.getString("com.android.apex.ApexApplication.shared.address", null)));
        // The saved time must be within 5000 ms of now.
        assertEquals(System.currentTimeMillis(), prefs.getLong("com.android.apex.ApexApplication.shared.AddressAddedTime", 0), 5000);

        // The last screen goes: the connector is unbound and drops the link.
        scan.pause().stop().destroy();
        Host.runUntil(app, 3000, () -> !connected[0]);
        // An extra second lets the disconnect finish before the next screen binds.
        Host.run(app, 1000);

        // The next screen binds the connector, which reconnects to the saved address without a scan.
        NewMainActivity dashboard = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        Host.runUntil(app, 3000, () -> connected[0]);
        Host.runUntil(app, 3000, () -> shadowOf(((ImageView) dashboard.findViewById(R.id.bluetooth_icon)).getDrawable())
                .getCreatedFromResId() == R.drawable.a_white_bluetooth_connected);
        // An empty callback set confirms the reconnect did not go through a scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Other screens' action-bar Bluetooth item shows the link and opens the scan screen.
        AllSessionsActivity sessions = Robolectric.buildActivity(AllSessionsActivity.class).setup().get();
        MenuItem bluetooth = menuItem(sessions, R.id.action_bluetooth);
        assertEquals(R.drawable.a_white_bluetooth_connected, shadowOf(bluetooth.getIcon()).getCreatedFromResId());
        sessions.onOptionsItemSelected(bluetooth);
        assertEquals(ApexProDeviceScanActivity.class.getName(),
                shadowOf(sessions).getNextStartedActivity().getComponent().getClassName());
    }

    private String scanTitle(ApexProDeviceScanActivity scan) {
        // Goes through menuItem, so each call advances the looper by 50 ms.
        return menuItem(scan, R.id.action_scan).getTitle().toString();
    }

    /** The item as the action bar shows it, once its menu is (re)built. */
    private MenuItem menuItem(Activity activity, int id) {
        // Running 50 ms first lets any pending menu invalidation rebuild the toolbar menu before
        // it is read.
        Host.run(app, 50);
        // With AppCompat the action bar is a Toolbar under this id, and its Menu holds the items
        // as shown.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }
}
