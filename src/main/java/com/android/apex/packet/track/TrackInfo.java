/*
 * Describes a track by the left and right points of its start line, plus an optional finish line
 * for point-to-point tracks. Each constructor formats every coordinate once into a fixed-width
 * string. Those strings feed the "$TRAK" commands from getStartCommands and getFinishCommands, and
 * they are joined into identifier. TrackInfoBuilder collects nullable coordinates, from user input
 * or by copying an existing track. It yields a TrackInfo only when the id and all start
 * coordinates are set, and picks the point-to-point form only when all four finish coordinates are
 * set.
 */
package com.android.apex.packet.track;

import android.util.Pair;

import com.android.apex.util.SimpleOptional;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.UUID;

public class TrackInfo
{

   /**
    * Set only by the constructors: false for the start-only form, true for the form with a finish
    * line.
    */
   private final boolean p2p;
   public final String trackId;
   public final String trackName;

   public final double leftStartLat;
   public final double leftStartLon;
   public final double rightStartLat;
   public final double rightStartLon;

   /**
    * All four are present or all four are empty, because each constructor sets them together;
    * getFinishCommands relies on this by testing only leftFinishLat.
    */
   public final SimpleOptional<Double> leftFinishLat;
   public final SimpleOptional<Double> leftFinishLon;
   public final SimpleOptional<Double> rightFinishLat;
   public final SimpleOptional<Double> rightFinishLon;

   /**
    * Coordinates are formatted once with "%9.6f" and reused in the commands. For example, 51.5
    * gives "51.500000" and 1.5 gives " 1.500000" with a leading pad. Values of 100 or more exceed
    * width 9. Locale.US keeps the decimal separator '.', whatever the device's locale.
    */
   private final String leftStartLatId;
   private final String leftStartLonId;
   private final String rightStartLatId;
   private final String rightStartLonId;
   private final String leftFinishLatId;
   private final String leftFinishLonId;
   private final String rightFinishLatId;
   private final String rightFinishLonId;

   /**
    * In the start-only form the finish strings are empty, so this is just the four start strings
    * joined.
    */
   private final String identifier;

   public boolean isP2P()
   {
      return p2p;
   }

   /**
    * Start-only track: the finish optionals and finish strings are empty, so getFinishCommands
    * returns an empty array.
    */
   public TrackInfo(String trackId, String trackName, double leftStartLat, double leftStartLon, double rightStartLat, double rightStartLon)
   {
      this.p2p = false;
      this.trackId = trackId;
      this.trackName = trackName;

      this.leftStartLat = leftStartLat;
      this.leftStartLon = leftStartLon;
      this.rightStartLat = rightStartLat;
      this.rightStartLon = rightStartLon;
      this.leftFinishLat = SimpleOptional.empty();
      this.leftFinishLon = SimpleOptional.empty();
      this.rightFinishLat = SimpleOptional.empty();
      this.rightFinishLon = SimpleOptional.empty();

      leftStartLatId = String.format(Locale.US, "%9.6f", leftStartLat);
      leftStartLonId = String.format(Locale.US, "%9.6f", leftStartLon);
      rightStartLatId = String.format(Locale.US, "%9.6f", rightStartLat);
      rightStartLonId = String.format(Locale.US, "%9.6f", rightStartLon);
      leftFinishLatId = "";
      leftFinishLonId = "";
      rightFinishLatId = "";
      rightFinishLonId = "";

      this.identifier = leftStartLatId + leftStartLonId + rightStartLatId + rightStartLonId;
   }

   /**
    * Point-to-point track: all eight coordinates are formatted, and identifier joins them with the
    * start strings first.
    */
   public TrackInfo(String trackId, String trackName, double leftStartLat, double leftStartLon, double rightStartLat, double rightStartLon,
                    double leftFinishLat, double leftFinishLon, double rightFinishLat, double rightFinishLon)
   {
      this.p2p = true;
      this.trackId = trackId;
      this.trackName = trackName;

      this.leftStartLat = leftStartLat;
      this.leftStartLon = leftStartLon;
      this.rightStartLat = rightStartLat;
      this.rightStartLon = rightStartLon;
      this.leftFinishLat = SimpleOptional.of(leftFinishLat);
      this.leftFinishLon = SimpleOptional.of(leftFinishLon);
      this.rightFinishLat = SimpleOptional.of(rightFinishLat);
      this.rightFinishLon = SimpleOptional.of(rightFinishLon);

      leftStartLatId = String.format(Locale.US, "%9.6f", leftStartLat);
      leftStartLonId = String.format(Locale.US, "%9.6f", leftStartLon);
      rightStartLatId = String.format(Locale.US, "%9.6f", rightStartLat);
      rightStartLonId = String.format(Locale.US, "%9.6f", rightStartLon);
      leftFinishLatId = String.format(Locale.US, "%9.6f", leftFinishLat);
      leftFinishLonId = String.format(Locale.US, "%9.6f", leftFinishLon);
      rightFinishLatId = String.format(Locale.US, "%9.6f", rightFinishLat);
      rightFinishLonId = String.format(Locale.US, "%9.6f", rightFinishLon);

      this.identifier = leftStartLatId
         + leftStartLonId
         + rightStartLatId
         + rightStartLonId
         + leftFinishLatId
         + leftFinishLonId
         + rightFinishLatId
         + rightFinishLonId;
   }

   /**
    * Reports whether UUID.fromString accepts the text; any exception it throws is caught and
    * turned into false, so this method never throws.
    */
   static public boolean isUuid(String uuid)
   {
      try
      {
         UUID.fromString(uuid);
         return true;
      }
      catch (Exception ex)
      {
         return false;
      }
   }

   /**
    * Four commands for a point-to-point track, none otherwise, with longitude before latitude for
    * each point: 1 and 2 for the left point, 3 and 4 for the right. A left finish longitude of
    * -1.5 gives "$TRAK,1,-1.500000,".
    */
   public String[] getFinishCommands()
   {
      String[] result;

      if (leftFinishLat.isPresent())
      {
         result = new String[4];
         result[0] = "$TRAK,1," + leftFinishLonId + ",";
         result[1] = "$TRAK,2," + leftFinishLatId + ",";
         result[2] = "$TRAK,3," + rightFinishLonId + ",";
         result[3] = "$TRAK,4," + rightFinishLatId + ",";
      }
      else
      {
         result = new String[0];
      }

      return result;
   }

   /**
    * Always four commands, in the same shape and order as the finish commands.
    */
   public String[] getStartCommands()
   {
      String[] result;
      result = new String[4];
      result[0] = "$TRAK,1," + leftStartLonId + ",";
      result[1] = "$TRAK,2," + leftStartLatId + ",";
      result[2] = "$TRAK,3," + rightStartLonId + ",";
      result[3] = "$TRAK,4," + rightStartLatId + ",";

      return result;
   }

   public double getLeftStartLat()
   {
      return leftStartLat;
   }

   public double getLeftStartLon()
   {
      return leftStartLon;
   }

   /**
    * Compares p2p, id, name and start coordinates, then for each finish coordinate first its
    * presence and then its value. Double.compare treats NaN as equal to NaN and 0.0 as different
    * from -0.0; the formatted strings are not compared because they follow from the coordinates.
    */
   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TrackInfo trackInfo = (TrackInfo) o;

      if (p2p != trackInfo.p2p) return false;
      if (Double.compare(trackInfo.leftStartLat, leftStartLat) != 0) return false;
      if (Double.compare(trackInfo.leftStartLon, leftStartLon) != 0) return false;
      if (Double.compare(trackInfo.rightStartLat, rightStartLat) != 0) return false;
      if (Double.compare(trackInfo.rightStartLon, rightStartLon) != 0) return false;
      // equals is called on trackId and trackName, so both must be non-null;
      // TrackInfoBuilder.build guarantees that for the tracks it creates.
      if (!trackId.equals(trackInfo.trackId)) return false;
      if (!trackName.equals(trackInfo.trackName)) return false;
      if (leftFinishLat.isPresent() != trackInfo.leftFinishLat.isPresent()) return false;
      if (leftFinishLon.isPresent() != trackInfo.leftFinishLon.isPresent()) return false;
      if (rightFinishLat.isPresent() != trackInfo.rightFinishLat.isPresent()) return false;
      if (rightFinishLon.isPresent() != trackInfo.rightFinishLon.isPresent()) return false;
      if (leftFinishLat.isPresent() && (Double.compare(leftFinishLat.get(), trackInfo.leftFinishLat.get()) != 0))
      {
         return false;
      }

      if (leftFinishLon.isPresent() && (Double.compare(leftFinishLon.get(), trackInfo.leftFinishLon.get()) != 0))
      {
         return false;
      }

      if (rightFinishLat.isPresent() && (Double.compare(rightFinishLat.get(), trackInfo.rightFinishLat.get()) != 0))
      {
         return false;
      }

      // Presence was already matched above, so an absent value on both sides counts as equal here.
      return !rightFinishLon.isPresent() || (Double.compare(rightFinishLon.get(), trackInfo.rightFinishLon.get()) == 0);
   }

   /**
    * Built from fields that equals compares with equals, so equal tracks hash alike.
    */
   @Override
   public int hashCode()
   {
      return 31 * trackId.hashCode() + trackName.hashCode();
   }

   @Override
   public String toString()
   {
      return "TrackInfo{" +
         "mIsP2P=" + p2p +
         ", mTrackId='" + trackId + '\'' +
         ", mTrackName='" + trackName + '\'' +
         ", mLeftStartLat=" + leftStartLat +
         ", mLeftStartLon=" + leftStartLon +
         ", mRightStartLat=" + rightStartLat +
         ", mRightStartLon=" + rightStartLon +
         ", mLeftFinishLat=" + leftFinishLat +
         ", mLeftFinishLon=" + leftFinishLon +
         ", mRightFinishLat=" + rightFinishLat +
         ", mRightFinishLon=" + rightFinishLon +
         ", mLeftStartLatId='" + leftStartLatId + '\'' +
         ", mLeftStartLonId='" + leftStartLonId + '\'' +
         ", mRightStartLatId='" + rightStartLatId + '\'' +
         ", mRightStartLonId='" + rightStartLonId + '\'' +
         ", mLeftFinishLatId='" + leftFinishLatId + '\'' +
         ", mLeftFinishLonId='" + leftFinishLonId + '\'' +
         ", mRightFinishLatId='" + rightFinishLatId + '\'' +
         ", mRightFinishLonId='" + rightFinishLonId + '\'' +
         ", mIdentifier='" + identifier + '\'' +
         '}';
   }

   /**
    * Every field is public and nullable, and null means not yet set; fields may be assigned
    * directly or filled by the copy constructor.
    */
   public static class TrackInfoBuilder
   {
      public String trackId;
      public String trackName;
      public Double leftStartLat;
      public Double leftStartLon;
      public Double rightStartLat;
      public Double rightStartLon;
      public Double leftFinishLat;
      public Double leftFinishLon;
      public Double rightFinishLat;
      public Double rightFinishLon;
      /**
       * Always six decimals with no forced integer digit, in the default locale: 51.5 gives
       * "51.500000" and 0.5 gives ".500000". One instance is shared by all builders.
       */
      private static final DecimalFormat coordinateFormat = new DecimalFormat("#.000000");

      public TrackInfoBuilder()
      {
         this.trackId = null;
         this.trackName = null;
         this.leftStartLat = null;
         this.leftStartLon = null;
         this.rightStartLat = null;
         this.rightStartLon = null;
         this.leftFinishLat = null;
         this.leftFinishLon = null;
         this.rightFinishLat = null;
         this.rightFinishLon = null;
      }

      /**
       * Absent finish coordinates become null, so building from a copy of a start-only track gives
       * a start-only track again.
       */
      public TrackInfoBuilder(TrackInfo other)
      {
         this.trackId = null;
         this.trackName = null;
         this.leftStartLat = null;
         this.leftStartLon = null;
         this.rightStartLat = null;
         this.rightStartLon = null;
         this.leftFinishLat = null;
         this.leftFinishLon = null;
         this.rightFinishLat = null;
         this.rightFinishLon = null;
         trackId = other.trackId;
         trackName = other.trackName;
         leftStartLat = other.leftStartLat;
         leftStartLon = other.leftStartLon;
         rightStartLat = other.rightStartLat;
         rightStartLon = other.rightStartLon;
         leftFinishLat = other.leftFinishLat.isPresent() ? other.leftFinishLat.get() : null;
         leftFinishLon = other.leftFinishLon.isPresent() ? other.leftFinishLon.get() : null;
         rightFinishLat = other.rightFinishLat.isPresent() ? other.rightFinishLat.get() : null;
         rightFinishLon = other.rightFinishLon.isPresent() ? other.rightFinishLon.get() : null;
      }

      /**
       * Returns the left then the right finish point; hasFinishCoordinates is checked first, so
       * unboxing into LatLng never meets null.
       */
      public SimpleOptional<Pair<LatLng, LatLng>> getFinishPoints()
      {
         SimpleOptional<Pair<LatLng, LatLng>> result;

         if (hasFinishCoordinates())
         {
            Pair<LatLng,LatLng> pair = new Pair<>(new LatLng(leftFinishLat, leftFinishLon), new LatLng(rightFinishLat, rightFinishLon));
            result = SimpleOptional.of(pair);
         }
         else
         {
            result = SimpleOptional.empty();
         }

         return result;
      }

      /**
       * Gives "lat, lon", or "" when either value is null; 51.5 and -0.12 give "51.500000,
       * -.120000". The other three format methods work the same way.
       */
      public String formatFinishLeft()
      {
         return (leftFinishLat == null || leftFinishLon == null) ? "" : coordinateFormat.format(leftFinishLat) + ", " + coordinateFormat.format(leftFinishLon);
      }

      public String formatStartLeft()
      {
         return (leftStartLat == null || leftStartLon == null) ? "" : coordinateFormat.format(leftStartLat) + ", " + coordinateFormat.format(leftStartLon);
      }

      public String formatFinishRight()
      {
         return (rightFinishLat == null || rightFinishLon == null) ? "" : coordinateFormat.format(rightFinishLat) + ", " + coordinateFormat.format(rightFinishLon);
      }

      public String formatStartRight()
      {
         return (rightStartLat == null || rightStartLon == null) ? "" : coordinateFormat.format(rightStartLat) + ", " + coordinateFormat.format(rightStartLon);
      }

      public SimpleOptional<Pair<LatLng, LatLng>> getStartPoints()
      {
         SimpleOptional<Pair<LatLng, LatLng>> result;

         if (hasStartCoordinates())
         {
            Pair<LatLng,LatLng> pair = new Pair<>(new LatLng(leftStartLat, leftStartLon), new LatLng(rightStartLat, rightStartLon));
            result = SimpleOptional.of(pair);
         }
         else
         {
            result = SimpleOptional.empty();
         }

         return result;
      }

      /**
       * Returns empty unless trackId is non-null and non-empty and all four start coordinates are
       * set. A null trackName is replaced with "" in the builder itself, so the builder keeps that
       * value afterwards. With only some finish coordinates set, the track is built start-only and
       * those values are dropped.
       */
      public SimpleOptional<TrackInfo> build()
      {
         SimpleOptional<TrackInfo> result;

         if (this.trackId != null && !this.trackId.isEmpty() && hasStartCoordinates())
         {
            if (this.trackName == null)
            {
               this.trackName = "";
            }

            if (!hasFinishCoordinates())
            {
               result = SimpleOptional.of(
                  new TrackInfo(
                     this.trackId,
                     this.trackName,
                     leftStartLat,
                     leftStartLon,
                     rightStartLat,
                     rightStartLon
                  )
               );
            }
            else
            {
               result = SimpleOptional.of(
                  new TrackInfo(
                     this.trackId,
                     this.trackName,
                     leftStartLat,
                     leftStartLon,
                     rightStartLat,
                     rightStartLon,
                     leftFinishLat,
                     leftFinishLon,
                     rightFinishLat,
                     rightFinishLon
                  )
               );
            }
         }
         else
         {
            result = SimpleOptional.empty();
         }

         return result;
      }

      /**
       * All four must be non-null; three of four counts as none. hasStartCoordinates applies the
       * same rule to the start points.
       */
      public boolean hasFinishCoordinates()
      {
         return leftFinishLat != null && leftFinishLon != null && rightFinishLat != null && rightFinishLon != null;
      }

      public boolean hasStartCoordinates()
      {
         return leftStartLat != null && leftStartLon != null && rightStartLat != null && rightStartLon != null;
      }
   }
}
