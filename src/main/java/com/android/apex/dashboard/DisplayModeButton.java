package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.device.Message;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.device.MessageListener;
import com.android.apex.device.MessageSource;
import com.android.apex.device.MessageType;
import com.android.apex.packet.status.DeviceSettingsPacket;
import com.android.apex.packet.status.DisplayModePacket;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

/**
 * Cycles the device display mode on each tap. It shows the mode last reported in the device
 * settings.
 */
public class DisplayModeButton extends BaseControlButton implements MessageListener {
    private final MessageSource eventBus = MessageDispatcher.getInstance();

    private SimpleOptional<DisplayModePacket.DisplayMode> mode = SimpleOptional.empty();

    public DisplayModeButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    public void register() {
        super.register();

        this.eventBus.addListener(this);
    }

    @Override
    public void unregister() {
        super.unregister();

        this.eventBus.removeListener(this);
    }


    @Override
    void updateView() {
        // Dimmed until connected and a settings packet has arrived. The previous icon stays in
        // place.
        if (!mode.isPresent() || !connected) {
            imageView.setAlpha(0.5f);
        } else {
            imageView.setAlpha(1f);
            switch (mode.get()) {
                case ChaseGreenRed:
                    imageView.setImageResource(R.drawable.display_chase_gr);
                    break;
                case ChaseBlueRed:
                    imageView.setImageResource(R.drawable.display_chase_br);
                    break;
                case RedBar:
                    imageView.setImageResource(R.drawable.display_bar_red);
                    break;
                case GreenBar:
                    imageView.setImageResource(R.drawable.display_bar_green);
                    break;
                case BlueBar:
                    imageView.setImageResource(R.drawable.display_bar_blue);
                    break;
                case Radar:
                    imageView.setImageResource(R.drawable.display);
                    break;
                // Any mode not listed keeps whichever icon was set last.
                default:
                    break;
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        if (message.getType() == MessageType.device_settings) {
            final DisplayModePacket.DisplayMode displayMode = ((DeviceSettingsPacket) message).displayMode;
            // mode is assigned inside the posted task, so it is written only on the handler's
            // thread and needs no lock, unlike BrightnessButton.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mode = SimpleOptional.of(displayMode);
                    updateView();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (!connected) {
            showNotConnectedMessage();
        } else if (mode.isPresent()) {
            // Shows the next mode immediately. The device's next settings packet replaces it with
            // the mode the device reports.
            DisplayModePacket.DisplayMode newMode = mode.get().next();
            mode = SimpleOptional.of(newMode);

            this.device.sendCommand(newMode.command);
            updateView();
        } else {
            // Before the first settings packet, a tap only shows this message and no command is
            // sent.
            Toast.makeText(activity, "Waiting for device settings...", Toast.LENGTH_LONG).show();
        }
    }

}
