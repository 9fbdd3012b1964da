/*
 * Dashboard button that opens the list of all sessions on click, whether connected or not. Because
 * updateView is empty, connection changes from the base class leave its image and opacity
 * unchanged.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.android.apex.activity.AllSessionsActivity;
import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;

public class SessionsButton extends BaseControlButton {
    public SessionsButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    void updateView() {
    }

    @Override
    public void onClick(View view) {
        AllSessionsActivity.start(activity);
    }
}
