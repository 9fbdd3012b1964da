/*
 * Carries a finished segment list back to the handler's thread and passes it to the task's
 * listener with the task's request id.
 */
package com.android.apex.analysis;

import java.util.List;

class LoadTaskDelivery implements Runnable {
    final LoadTask task;
    final List<SessionLoader.ColoredSegment> segments;

    LoadTaskDelivery(LoadTask task, List<SessionLoader.ColoredSegment> segments) {
        this.task = task;
        this.segments = segments;
    }

    @Override
    public void run() {
        task.listener.onSegments(task.requestId, segments);
    }
}
