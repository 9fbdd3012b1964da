/*
 * Times a session on a P2P track, where lap packets alternately open and close a run instead of
 * each one closing a lap. Like RecordingSession, it registers with the dispatcher in its
 * constructor, averages capped score ratios from status packets, and keeps its state under the
 * object's monitor, while listener callbacks run outside the lock on a snapshot. A lap packet that
 * opens a run sends the track's finish commands and stamps the start time. One that closes a run
 * sends the start commands, builds a ScoreRecord and updates the best time. finish closes an open
 * run, if there is one, and notifies listeners once.
 */
package com.android.apex.session;

import com.android.apex.ble.ServiceConnector;
import com.android.apex.device.Message;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.device.MessageListener;
import com.android.apex.device.MessageSource;
import com.android.apex.device.MessageType;
import com.android.apex.packet.status.LapPacket;
import com.android.apex.packet.status.NewStatusPacket;
import com.android.apex.packet.status.StatusPacket;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ResumedSession implements Session, MessageListener {
    private final Set<SessionListener> listeners = new HashSet<>();
    private final SimpleOptional<TrackInfo> existingSession;
    /**
     * Used on every lap packet to send either the track's start commands or its finish commands.
     */
    private final ServiceConnector commandQueue;
    private final MessageSource dataSource;
    private final String sessionId;
    private final List<ScoreRecord> laps;
    /**
     * True between a run-opening lap packet and the next, closing one; false at construction.
     */
    private boolean started;
    private boolean finished;
    /**
     * Reused builder: its start time is set when a run opens and reset to -1 when a run closes.
     */
    private ScoreRecord.ScoreRecordBuilder currentLap;
    private long bestLapTime;
    /**
     * Never reset, so only the first five valid status packets of the whole session are skipped,
     * not five per run.
     */
    private int warmupCount;
    private double speedSum;
    private int speedSamples;

    /**
     * Unlike RecordingSession, startTime is not set here. It is first set when a lap packet opens a
     * run.
     */
    ResumedSession(TrackInfo existingSession, ServiceConnector commandQueue) {
        this.started = false;
        this.finished = false;
        this.bestLapTime = Long.MAX_VALUE;
        this.warmupCount = 0;
        this.speedSum = 0;
        this.speedSamples = 0;
        this.laps = new ArrayList<>(10);
        this.commandQueue = commandQueue;
        this.sessionId = UUID.randomUUID().toString();
        this.existingSession = SimpleOptional.of(existingSession);
        this.currentLap = new ScoreRecord.ScoreRecordBuilder();
        this.currentLap.setName(UUID.randomUUID().toString());
        currentLap.setLabel(sessionId);

        this.dataSource = MessageDispatcher.getInstance();
        this.dataSource.addListener(this);
    }

    @Override
    public void subscribe(SessionListener sessionListener) {
        List<ScoreRecord> previousLaps;
        long lapStart;
        SimpleOptional<Long> fastestLap;
        String recordId;
        boolean started;

        synchronized(this) {
            // Copied under the lock so that onSubscribed reports a consistent pair of start time
            // and running flag.
            started = this.started;

            if (!finished) {
                // After finish the listener is not kept, but it still receives the snapshot below.
                listeners.add(sessionListener);
            }

            previousLaps = new ArrayList<>(this.laps.size());
            if (!this.laps.isEmpty() && this.bestLapTime != Long.MAX_VALUE) {
                fastestLap = SimpleOptional.of(bestLapTime);
            } else {
                fastestLap = SimpleOptional.empty();
            }

            previousLaps.addAll(this.laps);
            lapStart = this.currentLap.startTime;
            recordId = this.currentLap.name;
        }

        // The last argument tells the subscriber whether a run is open; after a run has closed,
        // lapStart is -1 until the next run opens.
        sessionListener.onSubscribed(sessionId, this.existingSession, lapStart, fastestLap, recordId, previousLaps, started);

    }

    @Override
    public synchronized void unsubscribe(SessionListener sessionListener) {
        listeners.remove(sessionListener);
    }

    @Override
    public boolean finish() {
        List<SessionListener> snapshot;
        List<ScoreRecord> laps;

        synchronized (this) {
            // A repeated call returns false and notifies nobody.
            if (finished) {
                return false;
            }

            finished = true;
            dataSource.removeListener(this);

            // Finishing while no run is open adds no lap record.
            if (started) {
                ScoreRecord.ScoreRecordBuilder lapBuilder = this.currentLap;
                // For example, a sum of 1.8 over 2 samples gives 0.9; with zero samples
                // Math.max(1, ...) gives a score of 0.
                lapBuilder.setScore(this.speedSum / Math.max(1, this.speedSamples));
                lapBuilder.setEndTime(System.currentTimeMillis());
                lapBuilder.setLevel(this.laps.size());
                // While started, startTime holds the run's start timestamp, so this gives the run
                // length in ms.
                lapBuilder.setDuration(this.currentLap.endTime - this.currentLap.startTime);
                ScoreRecord lapRecord = lapBuilder.build();

                this.laps.add(lapRecord);
            }

            snapshot = new ArrayList<>(this.listeners.size());
            snapshot.addAll(listeners);
            laps = new ArrayList<>(this.laps.size());
            laps.addAll(this.laps);
            this.listeners.clear();
        }

        for (SessionListener sessionListener : snapshot) {
            sessionListener.onSessionFinished(laps);
        }

        return true;
    }

    @Override
    public void onMessage(Message message) {
        // This local shadows the field and changes from Long.MAX_VALUE only when a run closes,
        // which selects the onLapCompleted path below.
        long bestLapTime = Long.MAX_VALUE;
        List<SessionListener> snapshot = null;
        ScoreRecord record = null;
        String recordId = null;
        boolean timingStarted = false;

        synchronized (this) {
            if (finished) {
                return;
            }

            // status and new_status packets count only while a run is open, so samples taken
            // between runs stay out of the next run's average.
            if (started && (message.getType() == MessageType.status || message.getType() == MessageType.new_status)) {
                StatusPacket packet;

                if (message.getType() == MessageType.status) {
                    packet = (StatusPacket) message;
                } else {
                    // new_status packets are converted through toFix into the same StatusPacket
                    // shape.
                    packet = ((NewStatusPacket) message).toFix();
                }

                if (packet.gpsValid) {
                    if (warmupCount < 5) {
                        warmupCount++;
                    } else if (packet.modelMaxScore != Float.MAX_VALUE) {
                        // Capped ratio: 30 over 40 adds 0.75, while any current score above the
                        // max adds 1.
                        speedSum += Math.min(1, packet.modelCurrentScore / packet.modelMaxScore);
                        speedSamples++;
                    }
                }
            } else if (message.getType() == MessageType.lap) {
                long time = System.currentTimeMillis();
                LapPacket lapPacket = (LapPacket) message;

                // Started means this packet closes the open run.
                if (this.started) {
                    // The start commands are sent when a run closes, ahead of building its record.
                    for (String command : existingSession.get().getStartCommands()) {
                        commandQueue.sendCommand(command);
                    }

                    // Average over this run's samples; the sums are cleared so that the next run
                    // starts empty.
                    double lapScore = speedSum / Math.max(1, speedSamples);
                    speedSum = 0;
                    speedSamples = 0;
                    ScoreRecord.ScoreRecordBuilder lapBuilder = this.currentLap;
                    lapBuilder.setLevel(laps.size());
                    lapBuilder.setEndTime(time);
                    lapBuilder.setScore(lapScore);
                    // The duration is the device's lapTime, not the difference of the wall-clock
                    // timestamps.
                    lapBuilder.setDuration(lapPacket.lapTime);
                    record = lapBuilder.build();

                    recordId = UUID.randomUUID().toString();
                    lapBuilder.setName(recordId);
                    // -1 marks that no run is open until the next lap packet stamps a real start
                    // time.
                    lapBuilder.setStartTime(-1);

                    if (lapPacket.lapTime < this.bestLapTime) {
                        this.bestLapTime = lapPacket.lapTime;
                    }

                    bestLapTime = this.bestLapTime;
                    laps.add(record);
                } else {
                    // This packet opens a run: the track's finish commands are sent and the
                    // current time becomes the run's start.
                    for (String command : existingSession.get().getFinishCommands()) {
                        commandQueue.sendCommand(command);
                    }
                    currentLap.setStartTime(time);
                }

                // Each lap packet toggles timing on or off
                this.started = !this.started;
                // True only when this packet opened a run.
                timingStarted = this.started;

                snapshot = new ArrayList<>(this.listeners.size());
                snapshot.addAll(listeners);
            }
        }

        // An opening packet notifies onLapStarted; a closing one notifies onLapCompleted with
        // timingStarted false; status messages leave both conditions false.
        if (timingStarted) {
            for (SessionListener sessionListener : snapshot) {
                sessionListener.onLapStarted();
            }
        } else if (bestLapTime != Long.MAX_VALUE) {
            for (SessionListener sessionListener : snapshot) {
                sessionListener.onLapCompleted(record, recordId, bestLapTime, timingStarted);
            }
        }
    }
}
