/*
 * Dashboard button that opens the lap timing screen, but only while a device is connected.
 * Otherwise it shows a toast asking the user to connect. Full opacity marks the connected state
 * and half opacity the disconnected one.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.apex.activity.LapTimingActivity;
import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;

public class LapTimingButton extends BaseControlButton implements View.OnClickListener {
    public LapTimingButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    void updateView() {
        if (this.connected) {
            this.imageView.setAlpha(1f);
        } else {
            this.imageView.setAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View view) {
        // connected is set by the base class's posted connection callback, so this check sees the
        // last state the handler applied.
        if (this.connected) {
            LapTimingActivity.launch(activity);
        } else {
            Toast.makeText(activity, "Connect to an APEX Pro device to start a session.", Toast.LENGTH_LONG).show();
        }
    }
}
