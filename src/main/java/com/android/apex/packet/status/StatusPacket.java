/*
 * Parses comma-separated STAT messages from the device into immutable StatusPacket values that
 * carry GPS state, a model score and a position relative to the start/finish line. parse is the
 * only builder of packets from text. It strips spaces, splits on commas and fills each group of
 * fields only when the message is long enough, leaving sentinel defaults otherwise. Any number
 * that fails to parse discards the whole packet, so callers get either a full object or an empty
 * SimpleOptional. GpsQuality maps quality codes to enum values, and equals and hashCode both
 * ignore extra.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class StatusPacket implements Message
{

   /**
    * Shared by every instance and returned by getType.
    */
   public static final MessageType packetType = MessageType.status;
   /**
    * parse sets this from the local clock when the text is parsed, not from any field in the
    * message.
    */
   public final long timestampMillis;

   /**
    * code holds the exact text that fromCode matches; unknown has an empty code and covers any
    * text that matches none of the others.
    */
   public enum GpsQuality
   {
      NF("NF"),
      G2("G2"),
      G3("G3"),
      D3("D3"),
      unknown("");

      public final String code;

      GpsQuality(String code)
      {
         this.code = code;
      }

      /**
       * Only 3 maps to G3; 0 and every other value, 1 and 2 included, give NF, so G2, D3 and
       * unknown never come from this method.
       */
      static public GpsQuality fromIndex(int value)
      {
         switch (value)
         {
            case 3:
               return G3;
            case 0:
            default:
               return NF;
         }
      }

      /**
       * Matching is exact and case-sensitive, so "g3" or null gives unknown.
       */
      static public GpsQuality fromCode(String code)
      {
         if ("NF".equals(code))
         {
            return NF;
         }
         else if ("G2".equals(code))
         {
            return G2;
         }
         else if ("G3".equals(code))
         {
            return G3;
         }
         else if ("D3".equals(code))
         {
            return D3;
         }
         return unknown;
      }
   }

   /**
    * True only when parse found at least 11 fields and read the four position values.
    */
   public final boolean hasCompleteDetails;
   public final boolean gpsValid;

   public final float gpsSpeed;
   public final GpsQuality gpsQuality;
   public final float modelCurrentScore;
   public final float modelMaxScore;
   public final float modelAbsMax;

   public final float gpsNorthFromSFLine;         /* Meters from S/F line north +/- */
   public final float gpsEastFromSFLine;          /* Meters from S/F line east +/- */
   public final float gpsHorizontalAccuracy;
   public final float gpsCourse;

   /**
    * Optional twelfth field; -1 when the message has fewer than 12 fields.
    */
   public final int extra;

   /**
    * Stores each argument as given; isValid, maxDelta and heading land in gpsValid, modelAbsMax
    * and gpsCourse.
    */
   public StatusPacket(long timestampMillis,
                        boolean hasCompleteDetails,
                        boolean isValid,
                        float speed,
                        GpsQuality quality,
                        float score,
                        float maxScore,
                        float maxDelta,
                        float northFromSFLine,
                        float eastFromSFLine,
                        float horizontalAccuracy,
                        float heading,
                        int extra)
   {
      this.timestampMillis = timestampMillis;
      this.hasCompleteDetails = hasCompleteDetails;
      this.gpsValid = isValid;
      this.gpsSpeed = speed;
      this.gpsQuality = quality;
      this.modelCurrentScore = score;
      this.modelMaxScore = maxScore;
      this.modelAbsMax = maxDelta;
      this.gpsNorthFromSFLine = northFromSFLine;
      this.gpsEastFromSFLine = eastFromSFLine;
      this.gpsHorizontalAccuracy = horizontalAccuracy;
      this.gpsCourse = heading;
      this.extra = extra;
   }

   @Override
   public MessageType getType() {
      return packetType;
   }

   /**
    * Divides the metre offset by a fixed constant; for example, 1111.9492664455874 gives 0.01.
    */
   public double getEastFromSFLineDegrees() {
      return gpsEastFromSFLine / 111194.92664455874d;
   }

   public double getNorthFromSFLineDegrees() {
      return gpsNorthFromSFLine / 111194.92664455874d;
   }

   static public SimpleOptional<StatusPacket> parse(String msg)
   {
      // Stays empty unless the whole try block completes; a null, empty or non-STAT message also
      // returns empty.
      SimpleOptional<StatusPacket> result = SimpleOptional.empty();
      int extra = -1;
      long timestamp = System.currentTimeMillis();
      boolean gpsValid = false;
      // Float.MAX_VALUE is left in any reading the message was too short to supply, so callers see
      // it in place of a value.
      float gpsSpeed = Float.MAX_VALUE;
      float gpsNorthFromStartFinish = Float.MAX_VALUE;
      float gpsEastFromStartFinish = Float.MAX_VALUE;
      float gpsHorizontalAccuracy = Float.MAX_VALUE;
      float gpsCourse = Float.MAX_VALUE;
      GpsQuality quality = GpsQuality.unknown;
      float current = Float.MAX_VALUE;
      float max = Float.MAX_VALUE;
      float delta = Float.MAX_VALUE;

      if (msg != null  && !msg.isEmpty())
      {
         if (msg.startsWith("STAT"))
         {
            // Removes only space characters, which Integer.parseInt would reject and which would
            // stop fromCode from matching " G3".
            msg = msg.replaceAll(" ", "");
            // split drops trailing empty strings, so "STAT,1,2,G3,4,5,6,,,," counts as 7 fields;
            // bits[0] is the STAT tag itself.
            String[] bits = msg.split(",");
            boolean fullStat = true;

            try
            {
               // Fields are read from the highest index down, and a bad number anywhere throws and
               // discards the packet, even if earlier groups were fine.
               if (bits.length >= 12)
               {
                  extra = Integer.parseInt(bits[11]);
               }

               // With 8 to 10 fields the position group is skipped and fullStat becomes false, but
               // fields 1 to 6 are still read below.
               if (bits.length >= 11)
               {
                  gpsNorthFromStartFinish = Float.parseFloat(bits[7]);
                  gpsEastFromStartFinish = Float.parseFloat(bits[8]);
                  gpsHorizontalAccuracy = Float.parseFloat(bits[9]);
                  gpsCourse = Float.parseFloat(bits[10]);
               }
               else
               {
                  fullStat = false;
               }

               // With fewer than 7 fields nothing is read, yet a packet is still returned; "STAT"
               // alone gives gpsValid false, quality unknown, extra -1 and Float.MAX_VALUE
               // readings.
               if (bits.length >= 7)
               {
                  // Any non-zero integer counts as valid, so "1" and "2" both give true.
                  gpsValid = Integer.parseInt(bits[1]) != 0;
                  gpsSpeed = Float.parseFloat(bits[2]);
                  quality = GpsQuality.fromCode(bits[3]);
                  current = Float.parseFloat(bits[4]);
                  max = Float.parseFloat(bits[5]);
                  delta = Float.parseFloat(bits[6]);
               }

               // Example: "STAT,1,12.5,G3,0.4,0.8,1.0,10,-5,2.5,90" has 11 fields, so fullStat is
               // true, extra stays -1, speed is 12.5, quality G3, scores 0.4, 0.8 and 1.0, and the
               // position values are 10, -5, 2.5 and 90.
               result = (SimpleOptional.of(new StatusPacket(
                  timestamp,
                  fullStat,
                  gpsValid,
                  gpsSpeed,
                  quality,
                  current,
                  max,
                  delta,
                  gpsNorthFromStartFinish,
                  gpsEastFromStartFinish,
                  gpsHorizontalAccuracy,
                  gpsCourse,
                  extra
               )));
            }
            catch (NumberFormatException e)
            {
               // ignore it.
            }
         }
      }

      return result;
   }

   /**
    * The ratio is capped at 1 only from above, so negative scores pass through. 0.4/0.8 gives 0.5,
    * 1.2/0.8 gives 1.0 and the default MAX_VALUE/MAX_VALUE gives 1.0. A zero max with a positive
    * current gives 1, and 0/0 gives NaN.
    */
   public double getModelScoreRatio()
   {
      return Math.min(1.0, (modelCurrentScore / modelMaxScore));
   }

   /**
    * Compares every field except extra; Float.compare treats NaN as equal to NaN and 0.0f as
    * different from -0.0f.
    */
   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StatusPacket that = (StatusPacket) o;

      if (timestampMillis != that.timestampMillis) return false;
      if (hasCompleteDetails != that.hasCompleteDetails) return false;
      if (gpsValid != that.gpsValid) return false;
      if (Float.compare(that.gpsSpeed, gpsSpeed) != 0) return false;
      if (Float.compare(that.modelCurrentScore, modelCurrentScore) != 0) return false;
      if (Float.compare(that.modelMaxScore, modelMaxScore) != 0) return false;
      if (Float.compare(that.modelAbsMax, modelAbsMax) != 0) return false;
      if (Float.compare(that.gpsNorthFromSFLine, gpsNorthFromSFLine) != 0) return false;
      if (Float.compare(that.gpsEastFromSFLine, gpsEastFromSFLine) != 0) return false;
      if (Float.compare(that.gpsHorizontalAccuracy, gpsHorizontalAccuracy) != 0) return false;
      if (Float.compare(that.gpsCourse, gpsCourse) != 0) return false;
      return gpsQuality == that.gpsQuality;
   }

   /**
    * Leaves out extra, as equals does; both zeros hash to 0 because -0.0f != +0.0f is false, which
    * stays consistent with equals.
    */
   @Override
   public int hashCode()
   {
      int result = (int) (timestampMillis ^ (timestampMillis >>> 32));
      result = 31 * result + (hasCompleteDetails ? 1 : 0);
      result = 31 * result + (gpsValid ? 1 : 0);
      result = 31 * result + (gpsSpeed != +0.0f ? Float.floatToIntBits(gpsSpeed) : 0);
      result = 31 * result + gpsQuality.hashCode();
      result = 31 * result + (modelCurrentScore != +0.0f ? Float.floatToIntBits(modelCurrentScore) : 0);
      result = 31 * result + (modelMaxScore != +0.0f ? Float.floatToIntBits(modelMaxScore) : 0);
      result = 31 * result + (modelAbsMax != +0.0f ? Float.floatToIntBits(modelAbsMax) : 0);
      result = 31 * result + (gpsNorthFromSFLine != +0.0f ? Float.floatToIntBits(gpsNorthFromSFLine) : 0);
      result = 31 * result + (gpsEastFromSFLine != +0.0f ? Float.floatToIntBits(gpsEastFromSFLine) : 0);
      result = 31 * result + (gpsHorizontalAccuracy != +0.0f ? Float.floatToIntBits(gpsHorizontalAccuracy) : 0);
      result = 31 * result + (gpsCourse != +0.0f ? Float.floatToIntBits(gpsCourse) : 0);
      return result;
   }

   /**
    * timestampMillis is left out of the text.
    */
   @Override
   public String toString()
   {
      return "StatusPacket{" +
         "mHasCompleteDetails=" + hasCompleteDetails +
         ", mGpsValid=" + gpsValid +
         ", mGpsSpeed=" + gpsSpeed +
         ", mGpsQuality=" + gpsQuality +
         ", mModelCurrentScore=" + modelCurrentScore +
         ", mModelMaxScore=" + modelMaxScore +
         ", mModelAbsMax=" + modelAbsMax +
         ", mGpsNorthFromSFLine=" + gpsNorthFromSFLine +
         ", mGpsEastFromSFLine=" + gpsEastFromSFLine +
         ", mGpsHorizontalAccuracy=" + gpsHorizontalAccuracy +
         ", mGpsCourse=" + gpsCourse +
         ", mExtra=" + extra +
         '}';
   }
}
