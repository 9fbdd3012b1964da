/*
 * Turns each finished Lap into a ScoreRecord and keeps laps and summaries as parallel lists,
 * appended together so index i of each refers to the same lap.
 */
package com.android.apex.lap;

import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.track.ScoreRecord;

import java.util.ArrayList;
import java.util.UUID;

public class LapSummaries {
  public final ArrayList<Lap> laps = new ArrayList<>();
  public final ArrayList<ScoreRecord> summaries = new ArrayList<>();

  public void addLap(Lap lap, CsvPacket nextLapFirstSample) {
    // An empty lap adds nothing, so neither list grows.
    if (lap.samples.isEmpty()) {
      return;
    }
    final long startTime = lap.samples.get(0).timeMillis;
    long endTime;
    if (nextLapFirstSample == null) {
      endTime = lap.samples.get(lap.samples.size() - 1).timeMillis;
    } else {
      // Ending at the next lap's first sample covers the gap between laps, e.g. samples at 1000 to
      // 3000 ms followed by 3500 gives duration 2500.
      endTime = nextLapFirstSample.timeMillis;
    }
    final long duration = endTime - startTime;
    double aggregateScore = 0;
    for (CsvPacket sample : lap.samples) {
      aggregateScore += sample.apexScore;
    }
    // This is the mean APEX score over the samples; samples is never empty at this point.
    aggregateScore /= lap.samples.size();
    summaries.add(
        new ScoreRecord(
            UUID.randomUUID().toString(),
            /*sessionId*/null,
            (int) lap.lapNumber,
            duration,
            startTime,
            endTime,
            aggregateScore
        )
    );
    laps.add(lap);
  }
}
