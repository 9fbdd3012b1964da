/*
 * Runs the live lap-timing screen. The start/finish button starts or stops tracking through
 * TrackSessionService, and session callbacks then fill in the running lap clock, the last and best
 * laps and the lap list. Session and message callbacks post their view updates to the inherited
 * handler. The clock is a 10 ms handler loop tied to sessionStartTime. The button has three
 * states, chosen from sessionRunning and the inherited connected flag. Session and message
 * listeners are added in onResume and removed in onPause, and status messages keep a GPS line
 * current.
 */
package com.android.apex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.adapter.LapTimeAdapter;
import com.android.apex.device.Message;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.device.MessageListener;
import com.android.apex.device.MessageSource;
import com.android.apex.device.MessageType;
import com.android.apex.packet.status.NewStatusPacket;
import com.android.apex.packet.status.StatusPacket;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.session.Session;
import com.android.apex.session.TrackSessionService;
import com.android.apex.util.SimpleOptional;
import com.android.apex.util.TimeFormat;
import com.deftdynamics.kylekubik.apexapp.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class LapTimingActivity extends BluetoothActivity implements Session.SessionListener, MessageListener {

    private LapTimeAdapter lapAdapter;
    private Button startStopButton;
    private TextView lapTimeText;
    private TextView trackNameText;
    private TextView lastLapText;
    private TextView bestLapText;
    /**
     * True from startSession or onSubscribed until stopSession. While it is set, the finish button
     * stays shown, the back key is blocked and the clock loop keeps ticking.
     */
    private boolean sessionRunning = false;
    /**
     * Holds the start time of the lap the clock measures, and also acts as the token for the one
     * live tick loop. Both startTimer and resetTimer overwrite it, so any older loop sees the
     * change and stops on its next tick.
     */
    private long sessionStartTime = 0;
    private MessageSource messageSource;
    private TextView gpsText;

    /**
     * Finish state. A click stops tracking, then picks the start or the waiting state from the
     * connection flag at that moment.
     */
    private void setupFinishButton() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSession();
                if(connected) {
                    LapTimingActivity.this.setupStartButton();
                } else {
                    LapTimingActivity.this.setupWaitingButton();
                }
            }
        };
        startStopButton.setEnabled(true);
        startStopButton.setText(R.string.finish_session);
        startStopButton.setOnClickListener(onClick);
    }

    /**
     * Start state. If the link dropped before the click, it reruns onConnectionChanged with the
     * current flag. With no session running, that turns the button into the disabled waiting state
     * instead of starting a session.
     */
    private void setupStartButton() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LapTimingActivity.this.connected) {
                    startSession();
                    LapTimingActivity.this.setupFinishButton();
                } else {
                    LapTimingActivity.this.onConnectionChanged(LapTimingActivity.this.connected);
                }
            }
        };
        startStopButton.setEnabled(true);
        startStopButton.setText(R.string.start_button);
        startStopButton.setOnClickListener(onClick);
    }

    /**
     * Waiting state: the button is disabled and has no listener, so nothing can start until a
     * connection brings back the start state.
     */
    private void setupWaitingButton() {
        startStopButton.setEnabled(false);
        startStopButton.setText(R.string.waiting_for_device);
        startStopButton.setOnClickListener(null);
    }

    public static void launch(BluetoothActivity source) {
        source.startActivity(new Intent(source, LapTimingActivity.class));
    }

    /**
     * Posts a loop that redraws the time elapsed since counterStartTime every 10 ms. For example,
     * a loop started at 1000 and ticking at 62500 shows 61500 ms, formatted by TimeFormat.
     */
    private void startTimer(final long counterStartTime) {
        sessionStartTime = counterStartTime;
        Runnable r = new Runnable() {
            public void run() {
                // Stops ticking once the session ends or another timer start replaces this one
                if(sessionRunning && sessionStartTime == counterStartTime) {
                    long elapsed = System.currentTimeMillis() - counterStartTime;
                    lapTimeText.setText(TimeFormat.formatElapsedMillis(elapsed));
                    handler.postDelayed(this, 10);
                }
            }
        };
        handler.postDelayed(r, 10);
    }

    /**
     * Sets sessionRunning before tracking starts. The timer itself only begins in onLapStarted
     * or onSubscribed.
     */
    private void startSession() {
        lapTimeText.setText(R.string.time_zero);
        lastLapText.setText(R.string.n_a);
        bestLapText.setText(R.string.n_a);
        sessionRunning = true;
        TrackSessionService.startTracking(this);
    }

    /**
     * Shows zero and moves the token without posting a loop. Any running clock stops and stays at
     * zero until startTimer runs again.
     */
    private void resetTimer(long startTime) {
        sessionStartTime = startTime;
        lapTimeText.setText(R.string.time_zero);
    }

    /**
     * Clearing the flag ends the tick loop on its next pass. The snackbar is anchored to the
     * coordinator view.
     */
    private void stopSession() {
        TrackSessionService.stopTracking(this);
        sessionRunning = false;
        Snackbar.make(findViewById(R.id.coordinator), R.string.saving_session, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onLapStarted() {
        // Counts the new lap from the moment this callback arrives.
        startTimer(System.currentTimeMillis());
    }

    @Override
    public void onSubscribed(String sessionId, SimpleOptional<TrackInfo> track, final long lapStart, final SimpleOptional<Long> bestLapTime, final String lapName,
                              final List<ScoreRecord> laps, final boolean timerRunning) {
        // Restores the screen on the handler thread from a session that is already in progress.
        handler.post(new Runnable() {
            public void run() {
                setupFinishButton();
                sessionRunning = true;
                // The newest lap is the last list entry, so its duration becomes the last-lap
                // time. An empty list shows n/a.
                if(!laps.isEmpty()) {
                    lastLapText.setText(TimeFormat.formatElapsedMillis(laps.get(laps.size() - 1).duration));
                } else {
                    lastLapText.setText(R.string.n_a);
                }
                if(bestLapTime.isPresent()) {
                    bestLapText.setText(TimeFormat.formatElapsedMillis(bestLapTime.get()));
                } else {
                    bestLapText.setText(R.string.n_a);
                }
                // If the timer is running, the clock resumes from lapStart, so time before this
                // subscription is counted. Otherwise the clock is stopped at zero.
                if(timerRunning) {
                    startTimer(lapStart);
                } else {
                    resetTimer(System.currentTimeMillis());
                }
                // The adapter gets the whole list here, while onLapCompleted appends one lap at a
                // time.
                lapAdapter.setLaps(laps);
                lapAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSessionFinished(List<ScoreRecord> laps) {
    }

    @Override
    public void onMessage(Message message) {
        final StatusPacket packet;

        // Both status packet types end up as one StatusPacket, with the newer type converted by
        // toFix. Any other message type is ignored.
        if(message.getType() == MessageType.status) {

            packet = (StatusPacket)message;

        } else if(message.getType() == MessageType.new_status) {

            packet = ((NewStatusPacket)message).toFix();

        } else {

            packet = null;
        }

        if(packet != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text;
                    if(packet.gpsValid) {
                        // Appends the packet's gpsQuality code directly after the prefix.
                        text = "Valid GPS:" + packet.gpsQuality.code;
                    } else {
                        text = "No GPS Signal";
                    }
                    gpsText.setText(text);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while tracking runs, so the session has to be ended with the finish
        // button.
        if (sessionRunning) {
            Toast.makeText(this, "Please Finish the session before leaving this screen", Toast.LENGTH_LONG).show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lap_timing);
        // Keeps the display on for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lapTimeText = (TextView) findViewById(R.id.text_laptime);
        trackNameText = (TextView) findViewById(R.id.text_trackname);
        lastLapText = (TextView) findViewById(R.id.text_lastlap);
        bestLapText = (TextView) findViewById(R.id.text_bestlap);
        gpsText = (TextView) findViewById(R.id.gps_textview);
        lapAdapter = new LapTimeAdapter(this, false);
        ((ListView) findViewById(R.id.lap_times_listview)).setAdapter(lapAdapter);
        startStopButton = (Button) findViewById(R.id.button_startstop);
        // The shared dispatcher singleton. Listening to it is tied to onResume and onPause.
        messageSource = MessageDispatcher.getInstance();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed here and re-added in onResume, so no session or message callbacks reach this
        // screen while it is paused.
        bleManager.getSessionManager().removeListener(this);
        messageSource.removeListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        SimpleOptional<TrackInfo> track = bleManager.getSessionStorage().getSession();
        if(track.isPresent()) {
            trackNameText.setText(track.get().trackName);
        } else {
            trackNameText.setText(R.string.free_style);
        }
        // Android scrolls a marquee-ellipsized TextView only while it is selected.
        trackNameText.setSelected(true);
        bleManager.getSessionManager().addListener(this);
        messageSource.addListener(this);
    }

    @Override
    public void onLapCompleted(final ScoreRecord newLap, String nextLapName, final long bestLapTime, final boolean resetTimer) {
        handler.post(new Runnable() {
            public void run() {
                lapAdapter.addLap(newLap);
                lapAdapter.notifyDataSetChanged();
                lastLapText.setText(TimeFormat.formatElapsedMillis(newLap.duration));
                bestLapText.setText(TimeFormat.formatElapsedMillis(bestLapTime));
                // When the flag is set, the clock runs from the lap's end time: a lap ending at
                // 90000 and read at 90250 shows 250 ms. When it is not set, the clock stops at
                // zero with that end time as its token.
                if(resetTimer) {
                    startTimer(newLap.endTime);
                } else {
                    resetTimer(newLap.endTime);
                }
            }
        });
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        super.onConnectionChanged(connected);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A running session keeps the finish button even after a disconnect, so it can
                // still be ended. Otherwise the connection state picks the start or the waiting
                // button.
                if(sessionRunning) {
                    setupFinishButton();
                } else if(connected) {
                    setupStartButton();
                } else {
                    setupWaitingButton();
                }
            }
        });
    }
}
