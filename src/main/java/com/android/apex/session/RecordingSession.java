/*
 * Records one timed session from device messages, lap after lap, from the moment it is built. The
 * constructor registers with the shared MessageDispatcher. onMessage turns status packets into a
 * running score average, and turns each lap packet into a ScoreRecord. finish closes the open lap
 * and unregisters. create chooses between this class and ResumedSession, then sends the track
 * setup and start commands over the ServiceConnector. All mutable state is guarded by the object's
 * monitor, while listener callbacks run after the lock is released, on a snapshot of the listener
 * set.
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

public class RecordingSession implements Session, MessageListener {
    /**
     * A HashSet, so adding the same listener twice keeps a single entry.
     */
    private final Set<SessionListener> listeners = new HashSet<>();
    private final MessageSource dataSource;
    /**
     * Empty for a fresh recording; when present it enables score sampling in onMessage and is
     * handed to subscribers.
     */
    private final SimpleOptional<TrackInfo> existingSession;
    private final long startTime;
    private final String sessionId;
    private final List<ScoreRecord> laps;
    private boolean finished;
    /**
     * One builder is reused for every lap: each build() captures its current values, and the next
     * lap then overwrites its name and start time.
     */
    private ScoreRecord.ScoreRecordBuilder currentLap;
    /**
     * Smallest lapTime reported by a lap packet so far; Long.MAX_VALUE means no lap has been
     * recorded yet.
     */
    private long bestLapTime;

    /**
     * Counts GPS-valid status packets; the first five are skipped before any score is sampled, and
     * the count is never reset.
     */
    private int warmupCount;
    /**
     * Running sum of capped score ratios; together with speedSamples it gives a lap's average, and
     * both are reset when a lap is closed.
     */
    private double speedSum;
    private int speedSamples;

    /**
     * The listener is registered inside the constructor, so messages can arrive before create()
     * returns.
     */
    RecordingSession(SimpleOptional<TrackInfo> existingSession) {
        this.finished = false;
        this.bestLapTime = Long.MAX_VALUE;
        this.warmupCount = 0;
        this.speedSum = 0;
        this.speedSamples = 0;
        this.laps = new ArrayList<>(10);
        this.sessionId = UUID.randomUUID().toString();
        this.existingSession = existingSession;
        this.startTime = System.currentTimeMillis();
        this.currentLap = new ScoreRecord.ScoreRecordBuilder();
        // The lap name is a second random UUID, distinct from sessionId; the label ties each lap
        // record back to the session.
        this.currentLap.setName(UUID.randomUUID().toString());
        this.currentLap.setLabel(sessionId);
        this.currentLap.setStartTime(startTime);
        this.dataSource = MessageDispatcher.getInstance();
        this.dataSource.addListener(this);
    }

    public static Session create(SimpleOptional<TrackInfo> existingSession, ServiceConnector connector) {
        final Session session;
        // Only an existing track flagged P2P is resumed as a ResumedSession; an empty optional or
        // a non-P2P track gives a RecordingSession.
        if (existingSession.isPresent() && existingSession.get().isP2P()) {
            session = new ResumedSession(existingSession.get(), connector);


        } else {
            session = new RecordingSession(existingSession);
        }

        // With no existing track, four fixed $TRAK commands numbered 1 to 4 are sent; otherwise
        // the track's own start commands are sent, in list order.
        if (!existingSession.isPresent()) {
            connector.sendCommand("$TRAK,1,0.000000,");
            connector.sendCommand("$TRAK,2,0.000000,");
            connector.sendCommand("$TRAK,3,0.000000,");
            connector.sendCommand("$TRAK,4,0.000000,");
        } else {
            for (String startCommand : existingSession.get().getStartCommands()) {
                connector.sendCommand(startCommand);
            }
        }

        // Sent last in every case, after the session has been constructed and has therefore
        // already registered itself with the dispatcher.
        connector.sendCommand("$STST,1,-1,");

        return session;
    }

    @Override
    public void subscribe(SessionListener sessionListener) {
        long currentLapStart;
        String currentLapName;
        List<ScoreRecord> previousLaps;
        SimpleOptional<Long> fastestTime;

        // State is copied under the lock and onSubscribed is called outside it, so a slow listener
        // does not hold up onMessage on another thread.
        synchronized (this) {
            // After finish the listener is not kept, but it still receives the final snapshot
            // below.
            if (!finished) {
                this.listeners.add(sessionListener);
            }

            previousLaps = new ArrayList<>(this.laps.size());
            // The fastest time stays empty until at least one lap packet has been handled.
            if (this.laps.isEmpty() || bestLapTime == Long.MAX_VALUE) {
                fastestTime = SimpleOptional.empty();
            } else {
                fastestTime = SimpleOptional.of(bestLapTime);
            }

            previousLaps.addAll(this.laps);

            currentLapStart = currentLap.startTime;
            currentLapName = currentLap.name;
        }

        // The last argument is the literal true, since this session times from construction
        // onward.
        sessionListener.onSubscribed(sessionId, existingSession, currentLapStart, fastestTime, currentLapName, previousLaps, true);
    }

    @Override
    public synchronized void unsubscribe(SessionListener sessionListener) {
        this.listeners.remove(sessionListener);
    }

    @Override
    public boolean finish() {
        List<SessionListener> snapshot;
        List<ScoreRecord> laps;

        synchronized (this) {
            // A second or later call returns false and notifies nobody.
            if (finished) {
                return false;
            }

            finished = true;
            dataSource.removeListener(this);

            ScoreRecord.ScoreRecordBuilder lapBuilder = this.currentLap;
            // Closes the open lap with the average so far, e.g. a sum of 2.4 over 3 samples gives
            // 0.8; Math.max(1, ...) makes zero samples give a score of 0 instead of dividing by
            // zero.
            lapBuilder.setScore(this.speedSum / Math.max(1, this.speedSamples));
            lapBuilder.setEndTime(System.currentTimeMillis());
            // The level is the lap's index in laps, so the first lap gets 0.
            lapBuilder.setLevel(this.laps.size());
            // The lap length: for example, end 1000500 minus start 1000000 gives 500 ms.
            lapBuilder.setDuration(this.currentLap.endTime - this.currentLap.startTime);

            ScoreRecord lapRecord = lapBuilder.build();
            this.laps.add(lapRecord);

            snapshot = new ArrayList<>(this.listeners.size());
            snapshot.addAll(listeners);
            laps = new ArrayList<>(this.laps.size());
            laps.addAll(this.laps);
            // Clearing the set leaves no listener registered; the notifications below go to the
            // snapshot only.
            this.listeners.clear();
        }

        for (SessionListener sessionListener : snapshot) {
            sessionListener.onSessionFinished(laps);
        }

        return true;
    }

    @Override
    public void onMessage(Message message) {
        // This local shadows the field and stays Long.MAX_VALUE unless a lap packet is handled,
        // which tells the notify step at the end whether to fire.
        long bestLapTime = Long.MAX_VALUE;
        List<SessionListener> snapshot = null;
        ScoreRecord completedLap = null;
        String nextLapName = null;

        synchronized (this) {
            if (finished) {
                return;
            }

            if (MessageType.status == message.getType() || message.getType() == MessageType.new_status) {
                StatusPacket packet;

                if (MessageType.status == message.getType()) {
                    packet = (StatusPacket) message;
                } else {
                    // A new_status packet is converted through toFix so that both packet kinds
                    // share one sampling path.
                    packet = ((NewStatusPacket) message).toFix();
                }

                if (packet.gpsValid) {
                    if (warmupCount < 5) {
                        warmupCount++;
                    } else if (packet.modelMaxScore != Float.MAX_VALUE && existingSession.isPresent()) {
                        // The ratio is capped at 1: current 45 over max 50 adds 0.9, while 60 over
                        // 50 adds 1.
                        speedSum += Math.min(1, packet.modelCurrentScore / packet.modelMaxScore);
                        speedSamples++;
                    }
                }
            } else if (MessageType.lap == message.getType()) {
                long time = System.currentTimeMillis();
                LapPacket lapPacket = (LapPacket) message;

                // Averages the samples of this lap only; resetting the sums starts the next lap
                // from zero.
                double lapScore = speedSum / Math.max(1, speedSamples);
                speedSum = 0;
                speedSamples = 0;
                ScoreRecord.ScoreRecordBuilder lapBuilder = this.currentLap;
                lapBuilder.setLevel(laps.size());
                lapBuilder.setEndTime(time);
                lapBuilder.setScore(lapScore);
                // Unlike finish, which subtracts wall-clock times, a lap's duration is the
                // device's reported lapTime.
                lapBuilder.setDuration(lapPacket.lapTime);
                ScoreRecord lapRecord = lapBuilder.build();

                nextLapName = UUID.randomUUID().toString();
                lapBuilder.setName(nextLapName);
                // The same builder is reused for the next lap. Its name is replaced, and this
                // lap's end time becomes the next lap's start time.
                lapBuilder.setStartTime(lapRecord.endTime);

                snapshot = new ArrayList<>(listeners.size());
                snapshot.addAll(listeners);

                laps.add(lapRecord);

                // The best time is updated before it is copied into the local variable, so
                // listeners receive a value that already counts this lap.
                if (lapPacket.lapTime < this.bestLapTime) {
                    this.bestLapTime = lapPacket.lapTime;
                }

                bestLapTime = this.bestLapTime;

                completedLap = lapRecord;
            }
        }

        // Only the lap branch changes the local value, so status messages notify nobody.
        if (bestLapTime != Long.MAX_VALUE) {
            for (SessionListener sessionListener : snapshot) {
                sessionListener.onLapCompleted(completedLap, nextLapName, bestLapTime, true);
            }
        }
    }
}
