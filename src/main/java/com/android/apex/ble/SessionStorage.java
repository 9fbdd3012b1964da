/*
 * Holds optional track information that SessionManagerImpl passes to each new session.
 */
package com.android.apex.ble;

import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

public interface SessionStorage {

    SimpleOptional<TrackInfo> getSession();

    void setSession(TrackInfo session);

}
