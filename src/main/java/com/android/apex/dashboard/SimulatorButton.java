/*
 * Placeholder dashboard button kept at half opacity that answers each click with a simulator
 * coming-soon toast. It keeps the base hookups, so connection changes call updateView, which only
 * reapplies the fixed alpha.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;

public class SimulatorButton extends BaseControlButton {
    public SimulatorButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    void updateView() {
        this.imageView.setAlpha(0.5F);
    }

    @Override
    public void onClick(View view) {
        Toast.makeText(activity, "Simulator coming soon!", Toast.LENGTH_LONG).show();
    }
}
