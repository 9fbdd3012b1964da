/*
 * Dashboard button that shows the device's brightness level and cycles it on click. Besides the
 * connection hookups, it listens on the shared message dispatcher. Each device settings message
 * replaces the cached level and schedules a redraw through refresh. A click while connected
 * advances the level with next(), sends that level's command and redraws. Without a known level, a
 * click only shows a waiting toast. The level field is guarded by this object's lock because
 * onMessage writes it directly on whichever thread delivers the message.
 */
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
import com.android.apex.packet.status.BrightnessPacket;
import com.android.apex.packet.status.DeviceSettingsPacket;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

public class BrightnessButton extends BaseControlButton implements MessageListener {
    private final MessageSource eventBus = MessageDispatcher.getInstance();

    /**
     * Empty until the first device settings message. While empty the view stays dimmed and clicks
     * only show the waiting toast.
     */
    private SimpleOptional<BrightnessPacket.BrightnessLevel> level = SimpleOptional.empty();

    public BrightnessButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    public void register() {
        super.register();
        // Subscribes after the base hookups so settings messages start feeding the level.
        this.eventBus.addListener(this);
    }

    @Override
    public void unregister() {
        super.unregister();
        this.eventBus.removeListener(this);
    }

    @Override
    synchronized void updateView() {
        // When disconnected or no level is known, only the alpha drops to half, and the last image
        // set stays in place.
        if (connected && level.isPresent()) {
            imageView.setAlpha(1f);
            switch (level.get()) {
                case veryLow:
                    imageView.setImageResource(R.drawable.brightness_very_low);
                    break;
                case low:
                    imageView.setImageResource(R.drawable.brightness_low);
                    break;
                case medium:
                    imageView.setImageResource(R.drawable.brightness_medium);
                    break;
                case high:
                    imageView.setImageResource(R.drawable.brightness_high);
                    break;
            }
        } else {
            imageView.setAlpha(0.5f);
        }
    }

    @Override
    public void onMessage(Message message) {
        if (message.getType() == MessageType.device_settings) {
            // The cast relies on device_settings messages being DeviceSettingsPacket instances.
            BrightnessPacket.BrightnessLevel newBrightnessLevel = ((DeviceSettingsPacket) message).brightness;

            synchronized (this) {
                this.level = SimpleOptional.of(newBrightnessLevel);
            }

            // The redraw goes through the handler because this method draws nothing on the
            // delivering thread.
            refresh();
        }
    }

    @Override
    public void onClick(View view) {
        if (!connected) {
            showNotConnectedMessage();
        } else if (level.isPresent()) {
            // Moves to the next level and redraws before the device answers. A later device
            // settings packet overwrites this value.
            // Read and written under the lock onMessage writes under.
            BrightnessPacket.BrightnessLevel newLevel;
            synchronized (this) {
                newLevel = level.get().next();
                this.level = SimpleOptional.of(newLevel);
            }

            // Uses the local copy taken inside the lock, so the command matches the level just
            // stored even if a message lands in between.
            this.device.sendCommand(newLevel.command);

            updateView();
        } else {
            Toast.makeText(activity, "Waiting for device settings...", Toast.LENGTH_LONG).show();

        }
    }

}
