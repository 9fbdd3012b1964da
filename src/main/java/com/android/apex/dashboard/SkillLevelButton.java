/*
 * Dashboard button that shows the device's skill level and cycles it on click. Each device
 * settings message from the shared dispatcher posts a task that stores the reported level and
 * redraws on the handler's thread. A click while connected advances the cached level with next(),
 * sends that level's command and redraws right away. A later settings message then replaces this
 * guess with what the device reports. Before any settings message arrives, the view stays dimmed
 * and clicks only ask the user to wait.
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
import com.android.apex.packet.status.DeviceSettingsPacket;
import com.android.apex.packet.status.SkillPacket;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

public class SkillLevelButton extends BaseControlButton implements MessageListener {
    private final MessageSource eventBus = MessageDispatcher.getInstance();

    /**
     * Empty until the first settings message. beginner, intermediate and expert each map to their
     * own image.
     */
    private SimpleOptional<SkillPacket.SkillLevel> level = SimpleOptional.empty();

    public SkillLevelButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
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
        // When disconnected or no level is known, only the alpha drops, and the last image set
        // stays.
        if (!level.isPresent() || !connected) {
            imageView.setAlpha(0.5f);
        } else {
            imageView.setAlpha(1f);
            switch (level.get()) {
                case beginner:
                    imageView.setImageResource(R.drawable.skill_beginner);
                    break;
                case intermediate:
                    imageView.setImageResource(R.drawable.skill_intermediate);
                    break;
                case expert:
                    imageView.setImageResource(R.drawable.skill_expert);
                    break;
                // Any other level keeps the previous image at full opacity.
                default:
                    break;
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        if (message.getType() == MessageType.device_settings) {
            // Read on the delivering thread and captured as a final local, so the posted task
            // applies this message's level.
            final SkillPacket.SkillLevel skill = ((DeviceSettingsPacket) message).skill;
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            level = SimpleOptional.of(skill);
                            updateView();
                        }
                    }
            );
        }
    }

    @Override
    public void onClick(View view) {
        if (!connected) {
            showNotConnectedMessage();
        } else if (level.isPresent()) {
            SkillPacket.SkillLevel newLevel = level.get().next();
            level = SimpleOptional.of(newLevel);

            // Sent after the local update, so the view shows the new level before the device
            // reports back.
            this.device.sendCommand(newLevel.command);
            updateView();
        } else {
            Toast.makeText(activity, "Waiting for device settings...", Toast.LENGTH_LONG).show();

        }
    }

}
