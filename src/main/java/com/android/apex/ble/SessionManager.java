/*
 * Starts and stops a session and keeps listeners subscribed to it.
 */
package com.android.apex.ble;

import com.android.apex.session.Session.SessionListener;

public interface SessionManager {

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);

    void stop();

    void start();

}
