/*
 * Placeholder dashboard button that always shows at half opacity and answers every click with a
 * coming-soon toast. It keeps the base connection hookups, so connection changes still reach
 * updateView.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;

public class ComingSoonButton  extends BaseControlButton {
    public ComingSoonButton(Handler handler, NewMainActivity activity, ImageView imageView, ServiceConnector device) {
        super(handler, activity, imageView, device);
    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    void updateView() {
        // The alpha is fixed whatever connected holds, so connection changes leave the look as it
        // is.
        this.imageView.setAlpha(0.5F);
    }

    @Override
    public void onClick(View view) {
        Toast.makeText(activity, "Coming soon!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        super.onConnectionChanged(connected);
    }
}
