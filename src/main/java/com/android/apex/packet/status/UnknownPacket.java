/*
 * Wraps a raw message string as a Message whose type is always unknown_type; instances come only
 * from create, which stores the string exactly as passed.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;

public class UnknownPacket implements Message
{

   public final String message;

   private UnknownPacket(String message)
   {
      this.message = message;
   }

   static public UnknownPacket create(String message)
   {
      return new UnknownPacket(message);
   }

   @Override
   public MessageType getType() {
      return MessageType.unknown_type;
   }

   @Override
   public String toString()
   {
      return "UnknownPacket{" +
         "mMsg='" + message + '\'' +
         '}';
   }

}
