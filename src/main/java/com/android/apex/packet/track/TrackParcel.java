/*
 * Carries a TrackInfo through an Android Parcel, turning its optional finish coordinates into
 * nullable Doubles. writeToParcel and the Parcel constructor must keep the same order: two
 * strings, four start doubles, then for each finish coordinate a presence byte, 0 for absent or 1
 * followed by the double. toTrackInfo rebuilds the track and picks the point-to-point form only
 * when all four finish values are non-null.
 */
package com.android.apex.packet.track;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackParcel implements Parcelable
{
   public final String trackId;
   public final String trackName;

   public final double leftStartLat;
   public final double leftStartLon;
   public final double rightStartLat;
   public final double rightStartLon;

   /**
    * Null when the source track had no finish line.
    */
   public final Double leftFinishLat;
   public final Double leftFinishLon;
   public final Double rightFinishLat;
   public final Double rightFinishLon;

   public TrackParcel(TrackInfo track)
   {
      trackId = track.trackId;
      trackName = track.trackName;
      leftStartLat = track.leftStartLat;
      leftStartLon = track.leftStartLon;
      rightStartLat = track.rightStartLat;
      rightStartLon = track.rightStartLon;

      if (track.leftFinishLat.isPresent())
      {
         leftFinishLat = track.leftFinishLat.get();
      }
      else
      {
         leftFinishLat = null;
      }

      if (track.leftFinishLon.isPresent())
      {
         leftFinishLon = track.leftFinishLon.get();
      }
      else
      {
         leftFinishLon = null;
      }

      if (track.rightFinishLat.isPresent())
      {
         rightFinishLat = track.rightFinishLat.get();
      }
      else
      {
         rightFinishLat = null;
      }

      if (track.rightFinishLon.isPresent())
      {
         rightFinishLon = track.rightFinishLon.get();
      }
      else
      {
         rightFinishLon = null;
      }
   }

   /**
    * Reads in exactly the order writeToParcel writes. For a start-only track the tail is four 0
    * bytes with no doubles, so each finish read below takes the null branch.
    */
   protected TrackParcel(Parcel in)
   {
      trackId = in.readString();
      trackName = in.readString();
      leftStartLat = in.readDouble();
      leftStartLon = in.readDouble();
      rightStartLat = in.readDouble();
      rightStartLon = in.readDouble();

      // The flag byte is read first, and the double only when the flag is non-zero, matching the
      // writer.
      leftFinishLat = in.readByte() == 0 ? null : in.readDouble();
      leftFinishLon = in.readByte() == 0 ? null : in.readDouble();
      rightFinishLat = in.readByte() == 0 ? null : in.readDouble();
      rightFinishLon = in.readByte() == 0 ? null : in.readDouble();
   }

   /**
    * If any finish value is null, the finish line is dropped; a track from either TrackInfo
    * constructor yields all four null or all four set.
    */
   public TrackInfo toTrackInfo()
   {
      TrackInfo result;

      if (leftFinishLat != null && leftFinishLon != null && rightFinishLat != null && rightFinishLon != null)
      {
         result = new TrackInfo(
            trackId,
            trackName,
            leftStartLat,
            leftStartLon,
            rightStartLat,
            rightStartLon,
            leftFinishLat,
            leftFinishLon,
            rightFinishLat,
            rightFinishLon
         );
      }
      else
      {
         result = new TrackInfo(
            trackId,
            trackName,
            leftStartLat,
            leftStartLon,
            rightStartLat,
            rightStartLon
         );
      }

      return result;
   }

   @Override
   public int describeContents()
   {
      // 0 means the parcel holds no file descriptors.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(trackId);
      dest.writeString(trackName);
      dest.writeDouble(leftStartLat);
      dest.writeDouble(leftStartLon);
      dest.writeDouble(rightStartLat);
      dest.writeDouble(rightStartLon);

      // Each nullable Double gets a flag byte first, since writeDouble alone cannot encode null.
      if (leftFinishLat == null)
      {
         dest.writeByte((byte) 0);
      }
      else
      {
         dest.writeByte((byte) 1);
         dest.writeDouble(leftFinishLat);
      }

      if (leftFinishLon == null)
      {
         dest.writeByte((byte) 0);
      }
      else
      {
         dest.writeByte((byte) 1);
         dest.writeDouble(leftFinishLon);
      }

      if (rightFinishLat == null)
      {
         dest.writeByte((byte) 0);
      }
      else
      {
         dest.writeByte((byte) 1);
         dest.writeDouble(rightFinishLat);
      }

      if (rightFinishLon == null)
      {
         dest.writeByte((byte) 0);
      }
      else
      {
         dest.writeByte((byte) 1);
         dest.writeDouble(rightFinishLon);
      }
   }

   /**
    * Android finds this public static field by the name CREATOR when rebuilding instances from a
    * Parcel.
    */
   public static final Parcelable.Creator<TrackParcel> CREATOR = new Parcelable.Creator<TrackParcel>()
   {
      @Override
      public TrackParcel createFromParcel(Parcel in)
      {
         return new TrackParcel(in);
      }

      @Override
      public TrackParcel[] newArray(int size)
      {
         return new TrackParcel[size];
      }
   };
}
