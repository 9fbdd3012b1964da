/*
 * Drives the dashboard of NewMainActivity with the permissions granted, the Bluetooth adapter on
 * and a unit in range. Most tests first connect through the scan screen the way a user would, then
 * check the tile images and toasts and the commands the unit received. Work across the Bluetooth
 * link is asynchronous, so state is awaited with Host.runUntil, or given a fixed time with
 * Host.run before checking that something did not happen. It also covers how pausing and resuming
 * the dashboard removes and restores its tile listeners, and the About screen that the version
 * tile opens.
 */
package com.android.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apex.activity.AboutActivity;
import com.android.apex.activity.ApexProDeviceScanActivity;
import com.android.apex.activity.LapTimingActivity;
import com.android.apex.activity.NewMainActivity;
import com.android.apex.packet.track.TrackInfo;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The dashboard of tiles with the lap-timing unit stand-in in range, connected through
 * the scan screen as a user would; About from the version tile.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The toast each settings tile shows when tapped with no unit connected.
     */
    private static final String NOT_CONNECTED =
            "Operation requires a connected APEX Pro device, please connect a device to continue";

    private Application app;
    private ApexProUnit unit;
    private ActivityController<NewMainActivity> dashboard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.grantPermissions(app);
        // The adapter is enabled through its shadow so the scan can find the unit.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        unit = ApexProUnit.putInRange(app);
        // setup takes the dashboard through create, start and resume.
        dashboard = Robolectric.buildActivity(NewMainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the unit before the shared state is reset.
        unit.stop();
        Host.reset();
    }

    @Test
    public void showsTheSelectedTrackAndOpensInstructionsAndTheScanScreen() {
        NewMainActivity activity = dashboard.get();
        TextView track = activity.findViewById(R.id.selectTrackText);
        // With no track stored, the dashboard shows FreeStyle.
        assertEquals("FreeStyle", track.getText().toString());

        ApexApplication.getRepository().getSessionStorage().setSession(
                new TrackInfo("", "Barber Motorsports Park", 33.532691, 86.619728, 33.532538, 86.619557));
        // The label is read again on resume, so a pause and resume picks up the stored track.
        dashboard.pause().resume();
        assertEquals("Barber Motorsports Park", track.getText().toString());

        activity.findViewById(R.id.instructionsButton).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https", link.getData().getScheme());

        // Both the icon and the connect tile open the scan screen.
        for (int id : new int[]{R.id.bluetooth_icon, R.id.connectButton}) {
            activity.findViewById(id).performClick();
            assertEquals(ApexProDeviceScanActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void connectingThroughTheScanScreenTurnsTheIconConnectedAndQueriesTheUnit() throws Exception {
        NewMainActivity activity = dashboard.get();
        // Before connecting the icon shows the disconnected drawable.
        assertEquals(R.drawable.a_red_bluetooth_no_connection, resId(activity, R.id.bluetooth_icon));
        connectThroughScanScreen();
        // After connecting, the dashboard sends these two commands to the unit.
        Host.runUntil(app, 5000, () -> unit.commandsReceived().contains("$STST,0,")
                && unit.commandsReceived().contains("$SETS?,"));

        // Once connected, the drive tile opens live timing.
        activity.findViewById(R.id.driveButton).performClick();
        assertEquals(LapTimingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTilesShowTheUnitsSettingsAndCycleThem() throws Exception {
        connectThroughScanScreen();
        final NewMainActivity activity = dashboard.get();
        // Connected, but the unit's settings have not arrived yet: a tap only asks to wait.
        activity.findViewById(R.id.brightnessButton).performClick();
        assertEquals("Waiting for device settings...", ShadowToast.getTextOfLatestToast());
        assertFalse(unit.commandsReceived().contains("$LEDS,255,1,"));

        // The unit starts at brightness 190, display mode 0 and skill 1.5; the tiles light up with them.
        Host.runUntil(app, 5000, () -> activity.findViewById(R.id.brightnessButton).getAlpha() == 1f);
        assertEquals(R.drawable.brightness_medium, resId(activity, R.id.brightnessButton));
        assertEquals(R.drawable.display_chase_gr, resId(activity, R.id.displayButton));
        assertEquals(R.drawable.skill_intermediate, resId(activity, R.id.skillButton));

        activity.findViewById(R.id.brightnessButton).performClick();
        activity.findViewById(R.id.displayButton).performClick();
        activity.findViewById(R.id.skillButton).performClick();
        // One tap moves each tile one step up: medium to high, the first chase pattern to the
        // next, intermediate to expert.
        assertEquals(R.drawable.brightness_high, resId(activity, R.id.brightnessButton));
        assertEquals(R.drawable.display_chase_br, resId(activity, R.id.displayButton));
        assertEquals(R.drawable.skill_expert, resId(activity, R.id.skillButton));
        // The taps reach the unit as its brightness 255, display mode 1 and skill 2.
        Host.runUntil(app, 5000, () -> unit.brightness() == 255 && unit.displayMode() == 1 && unit.skill() == 2f);
        assertTrue(unit.commandsReceived().contains("$LEDS,255,1,"));
        assertTrue(unit.commandsReceived().contains("$DISP,1,"));
        assertTrue(unit.commandsReceived().contains("$SKIL,2.0,"));
        // The unit's answer keeps the tiles where the taps put them.
        Host.run(app, 1000);
        assertEquals(R.drawable.brightness_high, resId(activity, R.id.brightnessButton));
        assertEquals(R.drawable.display_chase_br, resId(activity, R.id.displayButton));
        assertEquals(R.drawable.skill_expert, resId(activity, R.id.skillButton));
    }

    @Test
    public void calibrateTileSendsClbrAndReportsSuccessWhenTheUnitAnswers() throws Exception {
        connectThroughScanScreen();
        NewMainActivity activity = dashboard.get();
        ImageView calibrate = activity.findViewById(R.id.calibrateButton);
        calibrate.performClick();
        assertEquals("Starting Calibration ...", ShadowToast.getTextOfLatestToast());
        // The tile is dimmed to half alpha while calibration runs.
        assertEquals(0.5f, calibrate.getAlpha(), 0f);
        Host.runUntil(app, 5000, () -> unit.commandsReceived().contains("$CLBR,"));

        // A second tap while the unit calibrates sends nothing.
        calibrate.performClick();
        assertEquals("Calibration in progress ...", ShadowToast.getTextOfLatestToast());

        // Calibration takes longer than the other commands, so the wait is 10 s.
        Host.runUntil(app, 10000, () -> ShadowToast.showedToast("Calibration Successful ..."));
        assertEquals(1f, calibrate.getAlpha(), 0f);
        // Exactly one calibrate command was sent, even though the tile was tapped twice.
        assertEquals(1, count("$CLBR,"));
    }

    @Test
    public void versionTileOpensAboutWithTheUnitsFirmware() throws Exception {
        connectThroughScanScreen();
        NewMainActivity activity = dashboard.get();
        Host.runUntil(app, 5000, () -> unit.commandsReceived().contains("$STST,0,"));
        // Gives the firmware answer time to arrive before the tile is tapped.
        Host.run(app, 1000);
        activity.findViewById(R.id.aboutButton).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The firmware version travels to AboutActivity in EXTRA_GEN.
        assertEquals(unit.firmwareVersion(), about.getStringExtra(AboutActivity.EXTRA_GEN));

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(app.getString(R.string.about_firmware_version, unit.firmwareVersion()), text(screen, R.id.legalLine3));
    }

    @Test
    public void withoutConnectionSettingsTilesRefuseAndComingSoonTilesSaySo() {
        NewMainActivity activity = dashboard.get();
        int[] tiles = {R.id.brightnessButton, R.id.displayButton, R.id.skillButton, R.id.calibrateButton,
                R.id.driveButton, R.id.roadButton, R.id.simulatorButton, R.id.crewViewButton};
        String[] toasts = {NOT_CONNECTED, NOT_CONNECTED, NOT_CONNECTED, NOT_CONNECTED,
                "Connect to an APEX Pro device to start a session.", "Coming soon!", "Simulator coming soon!",
                "Crew View coming soon!"};
        // Each tap must add exactly one toast, so a tile that toasts twice or not at all fails
        // here.
        for (int i = 0; i < tiles.length; i++) {
            int shown = ShadowToast.shownToastCount();
            activity.findViewById(tiles[i]).performClick();
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // No tile opened a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.run(app, 1000);
        // After a second, still no command has reached the unit.
        assertTrue(unit.commandsReceived().isEmpty());
    }

    @Test
    public void pausedDashboardDetachesItsTilesAndResumeAttachesThemAgain() throws Exception {
        connectThroughScanScreen();
        final NewMainActivity activity = dashboard.get();
        Host.runUntil(app, 5000, () -> activity.findViewById(R.id.brightnessButton).getAlpha() == 1f);

        dashboard.pause();
        int[] tiles = {R.id.driveButton, R.id.dataButton, R.id.crewViewButton, R.id.connectButton, R.id.calibrateButton,
                R.id.brightnessButton, R.id.displayButton, R.id.skillButton, R.id.roadButton, R.id.simulatorButton,
                R.id.aboutButton};
        for (int id : tiles) {
            // Every tile's click listener is removed while paused.
            assertNull(shadowOf((View) activity.findViewById(id)).getOnClickListener());
        }
        // Pausing dims the brightness tile back to half alpha.
        assertEquals(0.5f, activity.findViewById(R.id.brightnessButton).getAlpha(), 0f);

        // The unit's settings change while the dashboard is paused: the detached tile misses it.
        ApexApplication.getRepository().getConnector().sendCommand("$LEDS,16,1,");
        Host.runUntil(app, 5000, () -> unit.brightness() == 16);
        Host.run(app, 1000);
        dashboard.resume();
        // Right after resume the tile still shows what it showed before the pause.
        assertEquals(R.drawable.brightness_medium, resId(activity, R.id.brightnessButton));
        // Registered again, it asks the unit and follows its answer.
        Host.runUntil(app, 5000, () -> resId(activity, R.id.brightnessButton) == R.drawable.brightness_very_low);
    }

    @Test
    public void aboutShowsVersionsTheTermsLinkAndOkCloses() {
        Intent intent = new Intent(app, AboutActivity.class).putExtra(AboutActivity.EXTRA_GEN, "3.4");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.about_software_version, "2.3.1", 27), text(about, R.id.legalLine2));
        // Both values also appear as plain text in the line.
        assertTrue(text(about, R.id.legalLine2).contains("2.3.1") && text(about, R.id.legalLine2).contains("27"));
        assertEquals(app.getString(R.string.about_firmware_version, "3.4"), text(about, R.id.legalLine3));

        about.findViewById(R.id.legalButton).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        Uri uri = terms.getData();
        // The terms link is opened with a VIEW intent whose path names the terms.
        assertTrue(uri.toString(), uri.getPath().contains("terms"));
        about.findViewById(R.id.okButton).performClick();
        assertTrue(about.isFinishing());

        // Without EXTRA_GEN the firmware line shows the no_firmware string.
        AboutActivity unknown = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_firmware_version, app.getString(R.string.no_firmware)),
                text(unknown, R.id.legalLine3));
    }

    /**
     * The user's way: the Bluetooth icon opens the scan screen over the dashboard, the unit's row
     * is tapped, the screen closes and the dashboard comes back.
     */
    private void connectThroughScanScreen() throws Exception {
        dashboard.get().findViewById(R.id.bluetooth_icon).performClick();
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        // Pausing before the scan screen starts, then stopping after it is set up, follows the
        // order Android uses when one screen covers another.
        dashboard.pause();
        ActivityController<ApexProDeviceScanActivity> scan = Robolectric.buildActivity(ApexProDeviceScanActivity.class, intent).setup();
        dashboard.stop();
        final ListView list = scan.get().findViewById(R.id.main_activity_list);
        // Waits until the scan lists exactly one device, the unit.
        Host.runUntil(app, 5000, () -> list.getChildCount() == 1);
        // The tap connects to the listed unit and closes the scan screen.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(scan.get().isFinishing());
        scan.pause();
        // The dashboard restarts and resumes before the scan screen is stopped and destroyed, as
        // when a closing screen uncovers the one below it.
        dashboard.restart().resume();
        scan.stop().destroy();
        // Connection counts as done only when the icon shows the connected drawable.
        Host.runUntil(app, 5000, () -> resId(dashboard.get(), R.id.bluetooth_icon) == R.drawable.a_white_bluetooth_connected);
    }

    /**
     * Counts exact matches of the command, so repeated sends can be told apart.
     */
    private int count(String command) {
        int n = 0;
        for (String c : unit.commandsReceived()) {
            n += c.equals(command) ? 1 : 0;
        }
        return n;
    }

    private static int resId(Activity activity, int id) {
        // Reads which drawable resource an ImageView holds through its shadow, so tests compare
        // resource ids, not pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
