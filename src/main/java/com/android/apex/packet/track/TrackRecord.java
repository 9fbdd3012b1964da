/*
 * Pairs a name and a TrackInfo with a long timestamp in final fields, storing each as passed.
 */
package com.android.apex.packet.track;

public class TrackRecord
{
   public final String name;
   public final TrackInfo track;
   public final long timestamp;

   public TrackRecord(String name, TrackInfo track, long timestamp)
   {
      this.name = name;
      this.track = track;
      this.timestamp = timestamp;
   }
}
