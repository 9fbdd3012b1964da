/*
 * Foreground service that runs a tracking session between two intent actions. startTracking and
 * stopTracking send START_ACTION or STOP_ACTION to onStartCommand. On start it binds the
 * connector, starts the session manager and shows an ongoing notification; on stop it reverses
 * those steps in the opposite order and stops itself. Connector and session manager come from the
 * application's shared AppComponents, and the service keeps no state of its own.
 */
package com.android.apex.session;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.android.apex.ApexApplication;
import com.android.apex.ble.AppComponents;
import com.deftdynamics.kylekubik.apexapp.R;

public class TrackSessionService extends Service {
    public static String START_ACTION = "com.android.apex.session.TrackSessionService.START_SESSION";
    public static String STOP_ACTION = "com.android.apex.session.TrackSessionService.STOP_SESSION";
    public static int NOTIFICATION_ID = 1562;

    private Notification buildNotification() {
        // Uses the channel id held by the application; setOngoing keeps the user from swiping the
        // notification away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ApexApplication.channelId);

        builder.setContentTitle("Apex PRO");
        builder.setTicker("Session in Progress");
        builder.setContentText("Current Session");
        builder.setSmallIcon(R.drawable.logo40pt2x);
        builder.setOngoing(true);

        return builder.build();
    }

    public static void startTracking(AppCompatActivity context) {
        Intent startSession = new Intent(context, TrackSessionService.class);
        startSession.setAction(START_ACTION);
        context.startService(startSession);
    }

    public static void stopTracking(AppCompatActivity context) {
        Intent stopSession = new Intent(context, TrackSessionService.class);
        stopSession.setAction(STOP_ACTION);
        context.startService(stopSession);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is refused by returning null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppComponents appComponents = ApexApplication.getRepository();

        // The system restarts a START_STICKY service with a null intent, which lands in this
        // branch and only logs.
        if (intent == null || intent.getAction() == null) {
            Log.e("apex", "issue with onStartCommand");
        } else if (intent.getAction().equals(START_ACTION)) {
            appComponents.getConnector().bind();
            appComponents.getSessionManager().start();
            // The notification is posted after the session has started, turning the service into a
            // foreground service.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (intent.getAction().equals(STOP_ACTION)) {
            appComponents.getSessionManager().stop();
            appComponents.getConnector().unbind();
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }
}
