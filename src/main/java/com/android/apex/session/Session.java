/*
 * A lap-timing session that listeners subscribe to. onSubscribed gives the current state once,
 * then laps are reported as they start and complete, and finish ends the session with its lap
 * list.
 */
package com.android.apex.session;

import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

import java.util.List;

/**
 * A running session. Listeners hear the session's state on subscribe, then each lap, until finish.
 */
public interface Session {
    void subscribe(SessionListener listener);

    void unsubscribe(SessionListener listener);

    /**
     * Returns false when the session had already finished.
     */
    boolean finish();

    interface SessionListener {
        /**
         * The snapshot a new listener needs: session id, optional track, the current lap's start,
         * an optional best time, the current lap name, the laps so far and the timing flag.
         */
        void onSubscribed(String sessionId, SimpleOptional<TrackInfo> track, long lapStart, SimpleOptional<Long> bestLapTime, String lapName, List<ScoreRecord> laps, boolean timing);

        void onLapStarted();

        /**
         * Carries the finished lap together with the name of the next lap and the best time so
         * far.
         */
        void onLapCompleted(ScoreRecord lap, String nextLapName, long bestLapTime, boolean timing);

        void onSessionFinished(List<ScoreRecord> laps);
    }
}
