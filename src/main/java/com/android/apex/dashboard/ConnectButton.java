/*
 * Dashboard button that opens the device scan screen on click. Its image swaps between a white
 * icon when connected and a red one when not. It uses the base register, so the image follows
 * connection changes posted to the handler.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.android.apex.activity.ApexProDeviceScanActivity;
import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;
import com.deftdynamics.kylekubik.apexapp.R;

public class ConnectButton extends BaseControlButton {
    public ConnectButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    synchronized void updateView() {
        if (connected) {
            this.imageView.setImageResource(R.drawable.connect_white);
        } else {
            this.imageView.setImageResource(R.drawable.connect_red);
        }
    }

    @Override
    public void onClick(View view) {
        // Opens the scan screen whether or not a device is already connected.
        ApexProDeviceScanActivity.start(activity);
    }
}
