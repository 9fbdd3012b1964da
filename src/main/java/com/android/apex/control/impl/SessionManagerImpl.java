/*
 * Holds at most one active Session, built from the stored track information and the connector,
 * plus a set of listeners that is subscribed to each new session. start calls stop first, so a
 * running session is finished before its replacement is built.
 */
package com.android.apex.control.impl;

import com.android.apex.ApexApplication;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.ble.SessionManager;
import com.android.apex.ble.SessionStorage;
import com.android.apex.database.SessionRecorder;
import com.android.apex.session.RecordingSession;
import com.android.apex.session.Session;
import com.android.apex.session.Session.SessionListener;

import java.util.HashSet;
import java.util.Set;

public class SessionManagerImpl implements SessionManager {
    private final Set<SessionListener> listeners = new HashSet<>();
    private final SessionStorage sessionStorage;
    private final ServiceConnector connector;
    private Session session;

    public SessionManagerImpl(SessionStorage sessionStorage, ServiceConnector connector) {
        this.sessionStorage = sessionStorage;
        this.connector = connector;
    }

    @Override
    public synchronized void addListener(SessionListener listener) {
        listeners.add(listener);
        if (session != null){
            session.subscribe(listener);
        }
    }

    @Override
    public synchronized void removeListener(SessionListener listener) {
        listeners.remove(listener);
        if (session != null){
            session.unsubscribe(listener);
        }
    }

    @Override
    public synchronized void stop() {
        if (session != null){
            session.finish();
            session = null;
            // The command is sent only when a session was running, so calling stop with nothing
            // active sends nothing.
            connector.sendCommand("$STST,0,");
        }
    }

    @Override
    public synchronized void start() {
        stop();
        // Each start creates a SessionRecorder with the app context, this manager and the
        // connector.
        SessionRecorder.create(ApexApplication.getAppContext(), this, connector);
        session = RecordingSession.create(sessionStorage.getSession(), connector);
        for (SessionListener listener: listeners){
            session.subscribe(listener);
        }
    }
}
