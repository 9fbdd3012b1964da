/*
 * Runs on a background executor thread: it finds one lap file for a session, decodes it into
 * messages and turns them into colored segments. It hands the outcome back by posting to the
 * owner's handler, so both the listener call and the failure runnable run on the handler's thread.
 */
package com.android.apex.analysis;

import android.content.Context;

import com.android.apex.ApexApplication;
import com.android.apex.database.LapFileStore;
import com.android.apex.buffer.BinaryFiles;
import com.android.apex.device.Message;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lap file named lapName from the owner's session directory, builds segments, and
 * posts either the result or the failure runnable to the owner's handler.
 */
class LoadTask implements Runnable {
    final SessionLoader owner;
    final String lapName;
    final Runnable onFailure;
    final SessionLoader.ResultListener listener;
    final String requestId;

    LoadTask(SessionLoader owner, String lapName, Runnable onFailure, SessionLoader.ResultListener listener, String requestId) {
        this.owner = owner;
        this.lapName = lapName;
        this.onFailure = onFailure;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // Null until loadSession has set the track; buildSegments then drops every status packet.
        TrackInfo track = owner.track.get();
        Context context = ApexApplication.getAppContext();
        final SimpleOptional<File> file = new LapFileStore(context, owner.sessionId).findFile(lapName);
        if (!file.isPresent()) {
            // A missing file posts onFailure only; onSegments is not called for this request.
            owner.handler.post(onFailure);
            return;
        }
        final List<Message> messages = BinaryFiles.readLaps(file.get());
        final ArrayList<SessionLoader.ColoredSegment> segments = SessionLoader.buildSegments(messages, track);
        owner.handler.post(new LoadTaskDelivery(this, segments));
    }
}
