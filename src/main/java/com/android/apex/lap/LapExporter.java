/*
 * Saves a parsed session: run queues saveLaps on the database executor, which creates a fresh
 * session folder under laps, records the session and each lap summary in the database, and queues
 * one CSV file per lap on the application executor. The listener is told after the last lap is
 * queued, so CSV files may still be being written when onSaved runs.
 */
package com.android.apex.lap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.apex.ApexApplication;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.LapDao;
import com.android.apex.database.SessionDao;
import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.SimpleOptional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.UUID;

public class LapExporter implements Runnable {
  public interface Listener {
    void onSaved();
  }

  private final Listener listener;
  private final File lapsDir;
  private final LapSummaries lapSummaries;
  private final SimpleOptional<TrackInfo> track;
  /**
   * Taken at construction, so the finishing log measures from construction, not from run.
   */
  private final long startMillis = System.currentTimeMillis();

  public LapExporter(
      Context context, LapSummaries summaries, Listener listener,
      SimpleOptional<TrackInfo> track
  ) {
    this.listener = listener;
    this.lapsDir = new File(context.getFilesDir(), "laps");
    this.lapSummaries = summaries;
    this.track = track;
  }

  private void saveLaps() {
    SQLiteDatabase db = DatabaseHelper.getDatabase(null);
    String sessionId = UUID.randomUUID().toString();
    File sessionDir = new File(lapsDir, sessionId);
    if (sessionDir.exists()) {
      sessionDir.delete();
    }
    if (!sessionDir.mkdirs()) {
      Log.v("apex", "Didn't create lap");
    }
    SessionDao.insertSession(db, sessionId, track, 0L);
    // laps and summaries are filled in pairs by LapSummaries.addLap, so index i of each describes
    // the same lap.
    for (int i = 0; i < lapSummaries.summaries.size(); i++) {
      Lap lap = lapSummaries.laps.get(i);
      ScoreRecord summary = lapSummaries.summaries.get(i);
      // The summary is copied with the new sessionId, since LapSummaries leaves it null.
      LapDao.insertLap(
          db,
          new ScoreRecord(
              summary.name,
              sessionId,
              summary.level,
              summary.duration,
              summary.startTime,
              summary.endTime,
              summary.score
       ));
      writeSamplesCsv(sessionDir, lap, summary);
    }
    if (this.listener != null) {
      this.listener.onSaved();
    }
    Log.v(
        "apex", "csv - finished:" + (System.currentTimeMillis() - startMillis));
  }

  private void writeSamplesCsv(
      final File sessionDir, final Lap lap, final ScoreRecord scoreRecord
  ) {
    ApexApplication.getExecutor().submit(new Runnable() {
      @Override
      public void run() {
        // Each file is named after the summary's name, a random UUID from LapSummaries, so laps in
        // one session get distinct files.
        File outFile = new File(sessionDir, scoreRecord.name);
        try {
          // If the file cannot be opened the exception is swallowed and that lap gets no CSV file.
          PrintStream out = new PrintStream(new FileOutputStream(outFile));
          for (CsvPacket packet : lap.samples) {
            out.print(CsvFormat.linePrefix + packet.toCsv() + "\r\n");
          }
          out.close();
        } catch (FileNotFoundException e) {
        }
      }
    });
  }

  @Override
  public void run() {
    DatabaseHelper.getExecutor().submit(new Runnable() {
      @Override
      public void run() {
        saveLaps();
      }
    });
  }
}
