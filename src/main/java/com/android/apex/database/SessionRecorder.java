package com.android.apex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.apex.bluetooth.DataListener;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.ble.SessionManager;
import com.android.apex.session.Session;
import com.android.apex.util.SimpleOptional;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * While recording, buffers incoming bytes and appends them in chunks to the current session's lap
 * file. Session and lap rows are written on the shared database executor.
 */
public class SessionRecorder implements Session.SessionListener, DataListener {

    private final Context context;
    private final SQLiteDatabase database;
    private final SessionManager sessionSource;
    private final ServiceConnector connector;
    private final ExecutorService executor;
    private boolean recording;

    /**
     * Starts at 5000 bytes. It grows when data would not fit and nothing could be flushed, such
     * as before a lap name is set, or for a single incoming array longer than this.
     */
    private byte[] buffer = new byte[5000];
    private int bufferLength = 0;
    private String lapName;
    private LapFileStore fileStore;

    private SessionRecorder(Context context, SessionManager source, ServiceConnector connector) {
        this.context = context;
        this.database = DatabaseHelper.getDatabase(null);
        this.sessionSource = source;
        this.connector = connector;
        this.executor = DatabaseHelper.getExecutor();
    }

    public static SessionRecorder create(Context context, SessionManager source, ServiceConnector connector) {
        final SessionRecorder out = new SessionRecorder(context, source, connector);
        source.addListener(out);
        connector.addDataListener(out);
        return out;
    }

    /**
     * Nothing is written until a lap name is set. The array is handed over without being
     * copied, so a new one replaces it rather than being reused.
     */
    private synchronized void flushBuffer() {
        if (bufferLength != 0 && lapName != null && !lapName.isEmpty()) {
            fileStore.append(lapName, buffer, bufferLength);
            buffer = new byte[5000];
            bufferLength = 0;
        }
    }

    @Override
    public synchronized void onDataReceived(final long timestamp, final byte[] data) {

        if (!recording) return;
        // Flush first when the new data would not fit. For example, 4990 bytes buffered plus 20
        // incoming means a flush, then the 20 bytes go to a fresh buffer.
        if (data.length + bufferLength > buffer.length) {
            flushBuffer();
        }
        if (data.length + bufferLength > buffer.length) {
            buffer = Arrays.copyOf(buffer, data.length + bufferLength);
        }
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;
    }

    @Override
    public void onLapStarted() {

        synchronized (this) {
            recording = true;
        }
    }

    @Override
    public void onSubscribed(String sessionId, SimpleOptional<TrackInfo> track, long timestamp, SimpleOptional<Long> bestLapTime, final String lapName, List<ScoreRecord> scores, boolean recording) {
        synchronized (this) {
            // Flushing before the name and store change sends the buffered bytes to the previous
            // lap's file.
            flushBuffer();
            this.recording = recording;
            this.lapName = lapName;
            fileStore = new LapFileStore(context, sessionId);
        }

        Runnable insertSession = new Runnable() {
            @Override
            public void run() {
                SessionDao.insertSession(database, sessionId, track, timestamp);
            }
        };
        this.executor.submit(insertSession);
    }

    @Override
    public void onLapCompleted(final ScoreRecord score, String nextLapName, long bestLapTime, boolean recordThis) {
        synchronized (this) {
            // Flushing at each lap writes the buffered bytes under the name in effect before the
            // lap.
            flushBuffer();
            this.lapName = nextLapName;
            this.recording = recordThis;
        }
        Runnable lapRun = new Runnable() {
            @Override
            public void run() {
                LapDao.insertLap(database, score);
            }
        };
        this.executor.submit(lapRun);
    }

    @Override
    public void onSessionFinished(final List<ScoreRecord> lapScores) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // When recording, the last score is stored as one more lap row.
                if (recording && !lapScores.isEmpty()) {
                    ScoreRecord lastLap = lapScores.get(lapScores.size() - 1);
                    LapDao.insertLap(database, lastLap);
                }
            }
        };
        this.executor.submit(run);
        this.sessionSource.removeListener(this);
        this.connector.removeDataListener(this);
        // Writes what remains to the current lap's file after the listeners are removed.
        flushBuffer();
    }
}
