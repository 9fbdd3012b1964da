/*
 * Maps a message to a LocationFix built from a new_status packet. It returns null for any other
 * message type or when the packet reports no fix.
 */
package com.android.apex.device;

import com.android.apex.packet.status.NewStatusPacket;
import com.android.apex.location.LocationFix;

public class StatusConverter {
  public static LocationFix toLocationFix(final Message message) {
    if (message.getType() == MessageType.new_status) {
      NewStatusPacket packet = (NewStatusPacket) message;
      if (packet.hasFix()) {
        return new LocationFix(packet);
      }
    }
    return null;
  }
}
