/*
 * Placeholder button that stays dimmed and answers clicks with a coming-soon toast.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;

public class CrewViewButton extends BaseControlButton {
    public CrewViewButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    public void register() {
        // Skips super.register, so this object is not added as a connection listener. The
        // inherited unregister still clears the click listener and calls the empty updateView.
        imageView.setOnClickListener(this);
        imageView.setAlpha(0.5F);
    }

    @Override
    void updateView() {
    }

    @Override
    public void onClick(View view) {
        Toast.makeText(activity, "Crew View coming soon!", Toast.LENGTH_LONG).show();
    }
}
