/*
 * Keeps one optional TrackInfo under this object's lock: setting null stores an empty value, and
 * each get returns a new optional that holds the same TrackInfo reference.
 */
package com.android.apex.control.impl;

import com.android.apex.ble.SessionStorage;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

public class SessionStorageImpl implements SessionStorage {
    private SimpleOptional<TrackInfo> session =  SimpleOptional.empty();

    @Override
    public synchronized SimpleOptional<TrackInfo> getSession() {
        return this.session.isPresent() ? SimpleOptional.of(this.session.get()) : SimpleOptional.empty();
    }

    @Override
    public synchronized void setSession(TrackInfo session) {
        this.session = session == null ? SimpleOptional.<TrackInfo>empty() : SimpleOptional.of(session);
    }
}
