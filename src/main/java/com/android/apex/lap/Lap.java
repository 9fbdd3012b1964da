/*
 * Holds the CSV samples of one lap, in the order they were added, under its lap number.
 */
package com.android.apex.lap;

import com.android.apex.packet.status.CsvPacket;

import java.util.ArrayList;

public class Lap {
  public final long lapNumber;
  public final ArrayList<CsvPacket> samples;

  public Lap(final long lapNumber) {
    this.lapNumber = lapNumber;
    this.samples = new ArrayList<>();
  }
}
