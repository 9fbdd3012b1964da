/*
 * Holds one immutable score entry and turns it into display forms: an elapsed-time string, a
 * rounded percentage and a color taken from the score. ScoreRecordBuilder gathers the same fields
 * step by step, and build copies them into a new record, so the builder can still change
 * afterwards.
 */
package com.android.apex.packet.track;

import android.graphics.Color;

import com.android.apex.util.TimeFormat;

public class ScoreRecord
{
   public final String name;
   public final String label;
   public final int level;
   public final long duration;
   public final long startTime;
   public final long endTime;
   public final double score;

   public ScoreRecord(String name, String label, int level, long duration, long startTime, long endTime, double score)
   {
      this.name = name;
      this.label = label;
      this.level = level;
      this.duration = duration;
      this.startTime = startTime;
      this.endTime = endTime;
      this.score = score;
   }

   public String getName()
   {
      return name;
   }

   public double getScore()
   {
      return score;
   }

   public long getDuration()
   {
      return duration;
   }

   public String formatDuration()
   {
      return TimeFormat.formatElapsedMillis(duration);
   }

   /**
    * Maps the score linearly onto hue at full saturation and value: 0 gives hue 0, 0.5 gives 60
    * and 1 gives 120. Scores outside 0 to 1 give hues outside that span.
    */
   public int getColor()
   {
      return Color.HSVToColor(new float[] { (float) score * 120, 1, 1});
   }
   /**
    * Rounds score*100 to a whole percent in the default locale, padded to width 2: 0.873 gives
    * "87%", 0.05 gives " 5%" and 1.0 gives "100%".
    */
   public String formatScorePercent()
   {
      return String.format("%2.0f%%", score * 100);
   }

   /**
    * The setters are synchronized, but the fields are public, so direct writes bypass the lock. An
    * unset duration is 0, and name and label are null.
    */
   public static final class ScoreRecordBuilder
   {
      public String name = null;
      public String label = null;
      public int level = 0;
      public long duration;
      public long startTime = 0L;
      public long endTime = 0L;
      public double score = 0.0d;

      /**
       * Copies all fields under the builder's lock, so a synchronized setter on another thread
       * cannot change one field midway through the copy; the builder stays usable for later
       * builds.
       */
      synchronized
      public ScoreRecord build()
      {
         return new ScoreRecord(
            this.name,
            this.label,
            this.level,
            this.duration,
            this.startTime,
            this.endTime,
            this.score
         );
      }

      synchronized
      public ScoreRecordBuilder setEndTime(long endTime)
      {
         this.endTime = endTime;
         return this;
      }

      synchronized
      public ScoreRecordBuilder setName(String name)
      {
         this.name = name;
         return this;
      }

      synchronized
      public ScoreRecordBuilder setLevel(int level)
      {
         this.level = level;
         return this;
      }

      synchronized
      public ScoreRecordBuilder setScore(double score)
      {
         this.score = score;
         return this;
      }

      synchronized
      public ScoreRecordBuilder setDuration(long duration)
      {
         this.duration = duration;
         return this;
      }

      synchronized
      public ScoreRecordBuilder setLabel(String label)
      {
         this.label = label;
         return this;
      }

      synchronized
      public ScoreRecordBuilder setStartTime(long startTime)
      {
         this.startTime = startTime;
         return this;
      }
   }
}
