/*
 * Base for dashboard buttons whose image view follows a device's connection state. register makes
 * this object the connector's connection listener and the view's click handler. Connection changes
 * arrive in onConnectionChanged, which posts a task to the handler, so the connected flag and the
 * subclass's updateView run on the handler's thread. unregister undoes both hookups, clears
 * connected and redraws on the calling thread. Subclasses supply updateView and onClick.
 */
package com.android.apex.dashboard;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.apex.activity.NewMainActivity;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.bluetooth.GattManager;

public abstract class BaseControlButton implements LifecycleListener, GattManager.ConnectionListener, View.OnClickListener {
    protected final Handler handler;
    protected final ImageView imageView;
    protected final ServiceConnector device;
    protected final NewMainActivity activity;
    protected boolean connected = false;

    public BaseControlButton(Handler handler, NewMainActivity activity,
                             ImageView imageView, ServiceConnector device) {
        this.handler = handler;
        this.activity = activity;
        this.imageView = imageView;
        this.device = device;
    }

    @Override
    public void register() {
        device.addConnectionListener(this);
        imageView.setOnClickListener(this);
    }

    /**
     * Posts updateView to the handler instead of drawing on the caller's thread.
     */
    void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    @Override
    public void unregister() {
        device.removeConnectionListener(this);
        imageView.setOnClickListener(null);
        // Reset before the redraw below so subclasses draw their disconnected look.
        this.connected = false;
        updateView();
    }

    void showNotConnectedMessage() {
        Toast.makeText(activity, "Operation requires a connected APEX Pro device, please connect a device to continue",
                Toast.LENGTH_LONG).show();
    }

    abstract void updateView();

    @Override
    public void onConnectionChanged(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseControlButton.this.connected = connected;
                updateView();
            }
        });
    }
}
