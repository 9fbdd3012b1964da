/*
 * Builds the tile-based home dashboard. Eleven tile objects, each given the inherited handler,
 * this activity, its ImageView and the connector, are kept in one list that is registered on
 * resume and unregistered on pause. The header has a Bluetooth icon that opens the device scan
 * screen and reflects connection changes. It also has a track label refreshed from session storage
 * on each resume, plus buttons for track selection and the online instructions. On each
 * connection, while the screen is not paused, it sends two commands over the connector.
 */
package com.android.apex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.dashboard.BrightnessButton;
import com.android.apex.dashboard.CalibrationButton;
import com.android.apex.dashboard.ComingSoonButton;
import com.android.apex.dashboard.ConnectButton;
import com.android.apex.dashboard.CrewViewButton;
import com.android.apex.dashboard.DisplayModeButton;
import com.android.apex.dashboard.LapTimingButton;
import com.android.apex.dashboard.LifecycleListener;
import com.android.apex.dashboard.SessionsButton;
import com.android.apex.dashboard.SimulatorButton;
import com.android.apex.dashboard.SkillLevelButton;
import com.android.apex.dashboard.VersionInfoButton;
import com.android.apex.device.Message;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.device.MessageListener;
import com.android.apex.device.MessageSource;
import com.android.apex.device.MessageType;
import com.android.apex.packet.status.DeviceSettingsPacket;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.LinkUtils;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;

public class NewMainActivity extends BluetoothActivity implements MessageListener {

    /**
     * Assigned in the constructor because the field is final. The listener added in onResume is
     * removed in onPause.
     */
    final MessageSource messageSource;
    private ImageView bluetoothIcon;
    private boolean bluetoothPending;

    private LapTimingButton driveTile;
    private SessionsButton dataTile;
    private CrewViewButton crewTile;
    private ConnectButton connectTile;
    private CalibrationButton calibrateTile;
    private BrightnessButton brightnessTile;
    private DisplayModeButton displayTile;
    private SkillLevelButton skillTile;
    private ComingSoonButton roadTile;
    private SimulatorButton simulatorTile;
    private VersionInfoButton aboutTile;

    private TextView selectTrackText;

    /**
     * Every tile built in onCreate is added here. A tile left out of this list would never receive
     * register or unregister.
     */
    private ArrayList<LifecycleListener> tiles = new ArrayList<>();

    public static void launch(BluetoothActivity context) {
        context.startActivity(new Intent(context, NewMainActivity.class));
    }

    public NewMainActivity() {
        messageSource = MessageDispatcher.getInstance();
    }

    @Override
    public void onMessage(Message message) {
        if(message.getType() == MessageType.device_settings) {
            DeviceSettingsPacket packet = (DeviceSettingsPacket) message;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        bluetoothIcon = (ImageView) findViewById(R.id.bluetooth_icon);
        bluetoothIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApexProDeviceScanActivity.start(NewMainActivity.this);
            }
        });
        selectTrackText = (TextView) findViewById(R.id.selectTrackText);
        findViewById(R.id.selectTrackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackSelectionActivity.start(NewMainActivity.this);
            }
        });

        findViewById(R.id.instructionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkUtils.openUrl(NewMainActivity.this, "https://vendor.example/getting-started/");
            }
        });

        // Each tile is built from the same four arguments and added to tiles right after, so the
        // lifecycle loops reach it.
        driveTile = new LapTimingButton(handler, this, (ImageView) findViewById(R.id.driveButton), bleManager.getConnector());
        tiles.add(driveTile);

        dataTile = new SessionsButton(handler, this, (ImageView) findViewById(R.id.dataButton), bleManager.getConnector());
        tiles.add(dataTile);

        crewTile = new CrewViewButton(handler, this, (ImageView) findViewById(R.id.crewViewButton), bleManager.getConnector());
        tiles.add(crewTile);

        connectTile = new ConnectButton(handler, this, (ImageView) findViewById(R.id.connectButton), bleManager.getConnector());
        tiles.add(connectTile);

        calibrateTile = new CalibrationButton(handler, this, (ImageView) findViewById(R.id.calibrateButton), bleManager.getConnector());
        tiles.add(calibrateTile);

        brightnessTile = new BrightnessButton(handler, this, (ImageView) findViewById(R.id.brightnessButton), bleManager.getConnector());
        tiles.add(brightnessTile);

        displayTile = new DisplayModeButton(handler, this, (ImageView) findViewById(R.id.displayButton), bleManager.getConnector());
        tiles.add(displayTile);

        skillTile = new SkillLevelButton(handler, this, (ImageView) findViewById(R.id.skillButton), bleManager.getConnector());
        tiles.add(skillTile);

        roadTile = new ComingSoonButton(handler, this, (ImageView) findViewById(R.id.roadButton), bleManager.getConnector());
        tiles.add(roadTile);

        simulatorTile = new SimulatorButton(handler, this, (ImageView) findViewById(R.id.simulatorButton), bleManager.getConnector());
        tiles.add(simulatorTile);

        aboutTile = new VersionInfoButton(handler, this, (ImageView) findViewById(R.id.aboutButton), bleManager.getConnector());
        tiles.add(aboutTile);
    }

    @Override
    protected void onPause() {
        // The listener is removed before super.onPause and added back before super.onResume, so
        // messages reach this screen only between those calls.
        messageSource.removeListener(this);
        super.onPause();
        // Each tile gets unregister here and register in onResume, in list order.
        for(LifecycleListener tile : tiles) {
            tile.unregister();
        }
    }

    @Override
    protected void onResume() {
        messageSource.addListener(this);
        super.onResume();
        for(LifecycleListener tile : tiles) {
            tile.register();
        }
        // With no stored track, the label reads FreeStyle. Selecting the label lets a
        // marquee-ellipsized view scroll a long name.
        SimpleOptional<TrackInfo> track = bleManager.getSessionStorage().getSession();
        if(!track.isPresent()) {
            selectTrackText.setText("FreeStyle");
        } else {
            selectTrackText.setText(track.get().trackName);
        }
        selectTrackText.setSelected(true);
    }


    @Override
    public void onConnectionChanged(final boolean connected) {
        super.onConnectionChanged(connected);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The paused check runs when the posted task executes, so a change that arrives
                // while paused leaves the icon as it was.
                if (!paused) {
                    if (connected) {
                        // Sends the two command strings in this order on every connection, then
                        // shows the connected icon.
                        bleManager.getConnector().sendCommand("$STST,0,");
                        bleManager.getConnector().sendCommand("$SETS?,");
                        bluetoothPending = false;
                        bluetoothIcon.setImageResource(R.drawable.a_white_bluetooth_connected);
                    } else {
                        bluetoothIcon.setImageResource(R.drawable.a_red_bluetooth_no_connection);
                    }
                }
            }
        });
    }
}
