/*
 * Dashboard button that starts a device calibration and shows whether one is running. A click
 * while connected and idle sets calibrating, which dims the view, and sends the calibrate command.
 * A calibrate message from the shared dispatcher posts a task that clears the flag, shows a
 * success toast and redraws on the handler's thread. The view is dimmed whenever calibrating is
 * set or no device is connected.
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

public class CalibrationButton extends BaseControlButton implements MessageListener {
    private final MessageSource eventBus = MessageDispatcher.getInstance();

    private boolean calibrating = false;

    public CalibrationButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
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
        // Runs after the base unregister has already redrawn the view dimmed, since connected is
        // now false. Clearing the flag lets a later register start idle.
        calibrating = false;
    }

    @Override
    void updateView() {
        this.imageView.setAlpha(calibrating || !connected ? 0.5F : 1F);
    }

    @Override
    public void onMessage(final Message message) {
        if (message.getType() == MessageType.calibrate) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            calibrating = false;
                            Toast.makeText(activity, "Calibration Successful ...", Toast.LENGTH_LONG).show();
                            updateView();
                        }
                    }
            );
        }
    }

    @Override
    public void onClick(View view) {
        if (calibrating) {
            Toast.makeText(activity, "Calibration in progress ...", Toast.LENGTH_LONG).show();
        } else if (connected) {
            calibrating = true;
            Toast.makeText(activity, "Starting Calibration ...", Toast.LENGTH_LONG).show();
            // After this, only a calibrate message or unregister clears calibrating again, so
            // repeated clicks just show the in-progress toast.
            device.sendCommand("$CLBR,");
        } else {
            showNotConnectedMessage();
        }
        // Redraws on every branch, so the dimming from calibrating = true shows at once.
        updateView();

    }

}
