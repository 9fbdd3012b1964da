/*
 * Dashboard button that opens the about screen with the device's version text. It listens for
 * generation messages from the shared dispatcher and stores the latest packet in a task posted to
 * the handler. A click passes that packet's version string, or an empty optional if no generation
 * message has arrived yet. Its look never changes, because updateView is empty.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.android.apex.activity.AboutActivity;
import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.device.Message;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.device.MessageListener;
import com.android.apex.device.MessageSource;
import com.android.apex.device.MessageType;
import com.android.apex.packet.status.GenerationPacket;
import com.android.apex.util.SimpleOptional;

public class VersionInfoButton extends BaseControlButton implements MessageListener {
    private final MessageSource eventBus = MessageDispatcher.getInstance();

    /**
     * Null until the first generation message. It is not cleared on unregister, so the last known
     * version survives a disconnect.
     */
    private GenerationPacket latestInfo;

    public VersionInfoButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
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

    }

    @Override
    public void onMessage(Message message) {
        // The cast relies on generation messages being GenerationPacket instances.
        if (message.getType() == MessageType.generation) {
            final GenerationPacket info = (GenerationPacket) message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VersionInfoButton.this.latestInfo = info;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The version string is built at click time from whatever packet is stored then.
        AboutActivity.launch(activity,
                SimpleOptional.ofNullable(latestInfo != null ? latestInfo.toVersionString() : null));
    }
}
