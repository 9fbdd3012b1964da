/*
 * Loads a stored session and turns a lap's recorded packets into colored map segments, doing the
 * database and file work on DatabaseHelper's shared worker thread and delivering every result by
 * posting to the handler. loadSession reads the session row and its laps, stores the session's
 * track in the shared track field and then reports to its callback. analyzeAsync queues a
 * LoadTask, which reads that track field, so a session loaded first lets status packets be placed
 * on the map. buildSegments filters the packets, groups them into pieces at least one metre long
 * and colors each piece by two metrics.
 */
package com.android.apex.analysis;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;

import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapDao;
import com.android.apex.database.SessionDao;
import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.status.NewStatusPacket;
import com.android.apex.packet.status.StatusPacket;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.packet.track.TrackRecord;
import com.android.apex.util.SimpleOptional;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class SessionLoader {

    /**
     * Shared connection from DatabaseHelper; loadSession reads sessions and laps through it on the
     * worker thread.
     */
    private final SQLiteDatabase database;
    final Handler handler;
    final String sessionId;
    /**
     * Written by loadSession and read by LoadTask on the worker thread; the AtomicReference makes
     * the value visible across threads. Null until a session row has been found.
     */
    final AtomicReference<TrackInfo> track = new AtomicReference<>();

    public interface SessionCallback {
        void onSessionLoaded(TrackRecord session, List<ScoreRecord> laps, boolean completed);

        void onSessionFailed();
    }

    public interface ResultListener {
        void onSegments(String requestId, List<ColoredSegment> segments);

        void onError(String requestId);
    }

    /**
     * One stretch of path; startColor comes from the average of the first metric and finishColor
     * from the average of the second, not from the two endpoints.
     */
    public static class ColoredSegment {
        public final LatLng start;
        public final LatLng finish;
        public final int startColor;
        public final int finishColor;

        public ColoredSegment(LatLng start, LatLng finish, int startColor, int finishColor) {
            this.start = start;
            this.finish = finish;
            this.startColor = startColor;
            this.finishColor = finishColor;
        }
    }

    public SessionLoader(Handler handler, ExecutorService executor, String sessionId) {
        this.database = DatabaseHelper.getDatabase(null);
        this.handler = handler;
        this.sessionId = sessionId;
    }

    /**
     * Removes unusable messages from the caller's list in place. It then cuts the path into pieces
     * at least one metre long and colors each piece by its metric averages, scaled against the
     * minimum and maximum over the whole lap.
     */
    static ArrayList<ColoredSegment> buildSegments(List<Message> messages, TrackInfo track) {
        ArrayList<ColoredSegment> out = new ArrayList<>();
        float[] result = new float[1];
        // Keep only messages that carry a usable position; a status packet needs the track for one
        for (int i = messages.size() - 1; i >= 0; i--) {
            // Walking from the end means remove(i) shifts only entries that were already visited.
            Message m = messages.get(i);
            if (m.getType() == MessageType.status) {
                StatusPacket status = (StatusPacket) m;
                // A status packet is placed relative to the track, so without a track it has no
                // position.
                if (!status.gpsValid || track == null) {
                    messages.remove(i);
                }
            } else if (m.getType() == MessageType.new_status) {
                NewStatusPacket status = (NewStatusPacket) m;
                if (!status.hasFix()) {
                    messages.remove(i);
                }
            } else if (m.getType() != MessageType.csv) {
                // Types other than the three handled ones are dropped; csv packets are kept
                // without any check.
                messages.remove(i);
            }
        }
        // Fewer than two usable points can't form a segment, so an empty list is returned.
        if (messages.size() < 2) return out;

        // Indexed like the filtered list, so metricA[k] and metricB[k] belong to messages.get(k).
        double[] metricA = new double[messages.size()];
        double[] metricB = new double[messages.size()];

        // The maximum starts at -Double.MAX_VALUE, not at Double.MIN_VALUE (the smallest positive
        // value), so negative metrics still raise it.
        double minMetricA = Double.MAX_VALUE;
        double maxMetricA = -Double.MAX_VALUE;
        double minMetricB = Double.MAX_VALUE;
        double maxMetricB = -Double.MAX_VALUE;
        int i = 0;
        for (Message msg : messages) {
            // Each packet type supplies its own pair: status gives gpsSpeed and the model score
            // ratio, new_status gives the speed vector length and getEcefX, and csv gives speed
            // and apexScore.
            if (msg.getType() == MessageType.status) {
                StatusPacket m = (StatusPacket) msg;
                metricA[i] = m.gpsSpeed;
                metricB[i] = m.getModelScoreRatio();
            } else if (msg.getType() == MessageType.new_status) {
                NewStatusPacket m = (NewStatusPacket) msg;
                metricA[i] = Math.sqrt(m.speedSquared());
                metricB[i] = m.getEcefX();
            } else if (msg.getType() == MessageType.csv) {
                CsvPacket m = (CsvPacket) msg;
                metricA[i] = m.speed;
                metricB[i] = m.apexScore;
            }
            maxMetricB = Math.max(maxMetricB, metricB[i]);
            minMetricB = Math.min(minMetricB, metricB[i]);
            maxMetricA = Math.max(maxMetricA, metricA[i]);
            minMetricA = Math.min(minMetricA, metricA[i]);
            i++;
        }
        // Spans of each metric over the whole lap; every segment is scaled against them.
        double rangeA = maxMetricA - minMetricA;
        double rangeB = maxMetricB - minMetricB;

        int start = 0;
        int n = messages.size();
        while (start < n) {
            // Each segment begins where the previous one ended, so the shared point's metrics
            // count in both averages.
            int end = start + 1;
            if (end >= n) break;
            LatLng startPos = toLatLng(messages.get(start), track);
            LatLng endPos = null;

            // Extend the segment until it reaches a point at least one metre away
            double sumA = metricA[start];
            double sumB = metricB[start];
            // Counts the start point. Each added point increments it first, so it always equals
            // the number of values summed. For example, a start point plus two more before
            // reaching 1 m gives count = 3.
            int count = 1;
            while (end < n) {
                count++;
                endPos = toLatLng(messages.get(end), track);
                sumA += metricA[end];
                sumB += metricB[end];
                // Writes the distance in metres into result[0]; the one-element array is reused
                // for every call.
                Location.distanceBetween(startPos.latitude, startPos.longitude, endPos.latitude, endPos.longitude, result);
                // For example, with the segment starting at point 0: point 1 is 0.4 m away, so the
                // loop goes on; point 2 is 1.2 m away, so it stops with end 2 and count 3, and the
                // next segment starts at point 2.
                if (result[0] >= 1) break;
                end++;
            }
            // Plain mean over every point counted, including the start.
            double avgA = sumA / count;
            double avgB = sumB / count;
            // Scales to 0..1: with minA 10, maxA 30 and avgA 20, aScore is 0.5.
            double aScore = (avgA - minMetricA) / rangeA;
            double bScore = (avgB - minMetricB) / rangeB;
            // Hue runs from 0 (red) at the minimum to 120 (green) at the maximum, at full
            // saturation and value; 0.5 gives hue 60, yellow.
            float[] hsv = new float[]{(float) aScore * 120, 1, 1};
            int startColor = Color.HSVToColor(hsv);
            hsv[0] = (float) bScore * 120;
            int finishColor = Color.HSVToColor(hsv);
            out.add(new ColoredSegment(startPos, endPos, startColor, finishColor));
            // end equals n only when the inner loop ran out of points before reaching one metre,
            // so this last segment ends at the final point and the outer loop stops.
            if (end == n) break;
            start = end;
        }
        return out;
    }

    /**
     * Status packets hold offsets from the track's left start point, so they need trackInfo. CSV
     * packets carry their own latitude and longitude. Any other combination gives null.
     */
    private static LatLng toLatLng(Message m, TrackInfo trackInfo) {
        // new_status packets carry their own latitude and longitude and need no track.
        if (m.getType() == MessageType.new_status) {
            NewStatusPacket status = (NewStatusPacket) m;
            return new LatLng(status.lat, status.lon);
        } else if (m.getType() == MessageType.status && trackInfo != null) {
            StatusPacket status = (StatusPacket) m;
            // The north and east offsets are already in degrees and are added to the track's left
            // start point.
            double lat = trackInfo.getLeftStartLat() + status.getNorthFromSFLineDegrees();
            double lon = trackInfo.getLeftStartLon() + status.getEastFromSFLineDegrees();
            return new LatLng(lat, lon);
        } else if (m.getType() == MessageType.csv) {
            CsvPacket csv = (CsvPacket) m;
            return new LatLng(csv.lat, csv.lon);
        }
        return null;
    }

    public String analyzeAsync(final ResultListener listener, final String lapName) {
        // Builds colored path segments in the background; the listener is called on the handler
        final String requestId = UUID.randomUUID().toString();
        // With no listener nothing is queued, but a fresh id is still returned.
        if (listener == null) return requestId;

        Runnable deliverOnError = new Runnable() {
            @Override
            public void run() {
                listener.onError(requestId);
            }
        };

        LoadTask analyzeTask = new LoadTask(this, lapName, deliverOnError, listener, requestId);
        // Runs on DatabaseHelper's single-thread executor, behind any loadSession submitted
        // earlier, so that session's track is set before this lap is read.
        DatabaseHelper.getExecutor().submit(analyzeTask);
        // Callers match this id against the one passed to onSegments or onError.
        return requestId;
    }

    public void loadSession(final SessionCallback callback) {
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                // Both queries run on the worker thread, not on the handler's thread.
                final SimpleOptional<TrackRecord> session = SessionDao.getSession(database, sessionId);
                final List<ScoreRecord> laps = LapDao.getLaps(database, sessionId);
                // Set before the callback is posted, so the track is in place for any analysis
                // queued after this task.
                if (session.isPresent()) track.set(session.get().track);
                Runnable resolveCallback = new Runnable() {
                    @Override
                    public void run() {
                        // A null callback still runs both queries and sets the track.
                        if (callback != null) {
                            if (session.isPresent()) {
                                // completed is passed as true on every successful load.
                                callback.onSessionLoaded(session.get(), laps, true);
                            } else {
                                callback.onSessionFailed();
                            }
                        }
                    }
                };
                handler.post(resolveCallback);
            }
        };
        DatabaseHelper.getExecutor().submit(loadTask);
    }
}
