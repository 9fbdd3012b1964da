/*
 * Names the kinds of device message and turns a byte stream into Message objects. extractMessages
 * scans a ByteReader for two kinds of frame. The first is an 80-byte binary frame starting with
 * 0xD0, decoded by readNewStatus through LittleEndianReader. The second is a text line starting
 * with '$' and ending with CR LF, handed to parse, which picks a packet parser by its text prefix.
 * Both steps take a set of wanted types, where an empty set means every type.
 */
package com.android.apex.device;

import com.android.apex.packet.status.BrightnessPacket;
import com.android.apex.packet.status.CalibratePacket;
import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.status.DeviceSettingsPacket;
import com.android.apex.packet.status.DisplayModePacket;
import com.android.apex.packet.status.GenerationPacket;
import com.android.apex.packet.status.LapPacket;
import com.android.apex.packet.status.NewStatusPacket;
import com.android.apex.packet.status.SkillPacket;
import com.android.apex.packet.status.StatusPacket;
import com.android.apex.packet.status.UnknownPacket;
import com.android.apex.util.SimpleOptional;

import java.util.List;
import java.util.Set;

public enum MessageType {
  generation,
  status,
  new_status,
  device_settings,
  settings_brightness,
  settings_skill,
  settings_display_mode,
  calibrate,
  unknown_type,
  lap,
  csv;

  /**
   * Prefixes are tried in order, and the first match whose type passes the filter decides; if that
   * packet parser returns empty, the result is null and no later branch is tried. Text that
   * matches no allowed prefix becomes an UnknownPacket when unknown_type is allowed, and null
   * otherwise. For example, "LPTM..." with an empty set goes to LapPacket.parse, but with a set
   * that holds unknown_type and lacks LapPacket.type it becomes an UnknownPacket.
   */
  public static Message parse(String in, Set<MessageType> msgTypes) {
    SimpleOptional<? extends Message> msg;
    if (in.startsWith("STAT") && (msgTypes.isEmpty() || msgTypes.contains(
        StatusPacket.packetType))) {
      msg = StatusPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("SETS") && (msgTypes.isEmpty() || msgTypes.contains(
        DeviceSettingsPacket.type))) {
      msg = DeviceSettingsPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("STST") && (msgTypes.isEmpty() || msgTypes.contains(
        GenerationPacket.type))) {
      msg = GenerationPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("SETS") && (msgTypes.isEmpty() || msgTypes.contains(
        DeviceSettingsPacket.type))) {
      msg = DeviceSettingsPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("DISP") && (msgTypes.isEmpty() || msgTypes.contains(
        DisplayModePacket.type))) {
      msg = DisplayModePacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("LEDS") && (msgTypes.isEmpty() ||
        msgTypes.contains(BrightnessPacket.type))) {
      msg = BrightnessPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("SKIL") && (msgTypes.isEmpty() ||
        msgTypes.contains(SkillPacket.type))) {
      msg = SkillPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("CLBR") && (msgTypes.isEmpty() ||
        msgTypes.contains(CalibratePacket.type))) {
      msg = CalibratePacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    if (in.startsWith("LPTM") && (msgTypes.isEmpty() ||
        msgTypes.contains(LapPacket.type))) {
      msg = LapPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }
    // This prefix is three letters, unlike the four-letter prefixes above.
    if (in.startsWith("CSV") && (msgTypes.isEmpty() ||
        msgTypes.contains(CsvPacket.type))) {
      msg = CsvPacket.parse(in);
      return msg.isPresent() ? msg.get() : null;
    }

    // we were unable to parse the message
    if (msgTypes.isEmpty() || msgTypes.contains(unknown_type)) {
      return UnknownPacket.create(in);
    }
    return null;
  }



  // Reads little-endian values from the buffer
  public static class LittleEndianReader {
    final com.android.apex.buffer.ByteReader buffer;

    public LittleEndianReader(com.android.apex.buffer.ByteReader buffer) {
      this.buffer = buffer;
    }

    /**
     * Each read takes the next byte from the reader, and Java evaluates operands left to right, so
     * the multi-byte methods below consume the lowest byte first.
     */
    public byte readByte() {
      return buffer.read();
    }
    /**
     * The high byte stays signed so the result sign-extends: bytes 0xFE, 0xFF give 0xFE | (-1 <<
     * 8) = -2.
     */
    public int readShort() {
      int b1 = readByte() & 0xFF;
      int b2 = readByte();
      return b1 | (b2 << 8);
    }
    /**
     * The low three bytes are masked and the top byte keeps its sign, so four 0xFF bytes give -1.
     */
    public int readInt() {
      return (readByte() & 0xFF) +
          ((readByte() & 0xFF) << 8) +
          ((readByte() & 0xFF) << 16) +
          ((readByte()) << 24);
    }
    /**
     * Both bytes are masked, so 0xFE, 0xFF give 65534 rather than -2.
     */
    public int readUnsignedShort() {
      return readByte() & 0xFF |
          ((readByte() & 0xFF) << 8);
    }
    /**
     * Returns a long so the full range from 0 to 4294967295 fits. The top byte is widened to long
     * before the shift, because 0xFF << 24 in int arithmetic would be negative.
     */
    public long readUnsignedInt() {
      return (long) (readByte() & 0xFF) +
          ((readByte() & 0xFF) << 8) +
          ((readByte() & 0xFF) << 16) +
          ((long) (readByte() & 0xFF) << 24);
    }
    public int readUnsignedByte() {
      return buffer.read() & 0xFF;
    }
  }

  public static void extractMessages(final List<Message> parsed, com.android.apex.buffer.ByteReader buffer, final Set<MessageType> msgTypes) {
    // swallow data until we reach the first complete status marker
    int size = buffer.length();
    // Drops leading bytes until a 0xD0 or '$' marker is at the front, stopping one byte short of
    // the end. Markers are compared as (byte) 0xd0 because peek returns a signed byte, which never
    // equals the int 208.
    for (int i = 0; i < size - 1; i++) {
      byte b = buffer.peek(0);
      if ((b == (byte) 0xd0) || (b == '$')) {
        break;
      } else {
        // mismatch, skip a byte
        buffer.skip(1);
      }
    }

    // cycle through reading messages until we have no more complete messages to read
    while (true) {
      // Stop when the buffer is empty, or when a frame start has too few bytes behind it: under 80
      // for 0xD0, under 100 for '$'.
      if ((buffer.length() <= 0) || ((buffer.peek(0) == (byte) 0xd0) && (80 > buffer.length())) || (
          (buffer.peek(0) == '$') && (100 > buffer.length()))) {
        break;
      }

      if ((buffer.peek(0) == (byte) 0xd0) || (buffer.peek(0) == '$')) {

        // check for new status packet
        size = buffer.length();
        boolean parsedMsg = false;
        // A binary frame needs 80 bytes, with a 0xD0 marker followed by block index 0, 1, 2 and 3
        // at offsets 0, 20, 40 and 60; for example, bytes 20 and 21 must be D0 01.
        if ((79 < size)
            && buffer.peek(0)==(byte)0xd0
            && buffer.peek(1)==0x00
            && buffer.peek(20)==(byte)0xd0
            && buffer.peek(20+1)==0x01
            && buffer.peek(40)==(byte)0xd0
            && buffer.peek(40+1)==(byte)0x02
            && buffer.peek(60)==(byte)0xd0
            && buffer.peek(60+1)==(byte)0x03) {
          LittleEndianReader reader = new LittleEndianReader(buffer);
          // Reading the frame consumes its 80 bytes, even when new_status is filtered out.
          NewStatusPacket nsp = MessageType.readNewStatus(reader);
          if (msgTypes.isEmpty() || msgTypes.contains(MessageType.new_status)) {
            parsed.add(nsp);
          }
          parsedMsg = true;
        } else
        if (buffer.peek(0) == '$') {
          // Looks for CR LF after the '$', at most 130 positions in. When it is found at i, the
          // '$' is skipped and the i - 1 text bytes before CR LF are read. The CR LF itself stays
          // and is dropped by the mismatch branch on the next pass. For "$LPTM\r\n", i is 5 and
          // "LPTM" is parsed.
          for (int i = 1; i < size - 1; i++) {
            if (i >= 130) {
              // this probably isn't a packet. Over 130 characters without a newline
              break;
            }

            if ((buffer.peek(i) == '\r') && (buffer.peek(i+1) == '\n')) {
              // remove the $
              buffer.skip(1);

              byte[] packetData = new byte[i-1];
              int packetByteCount = 0;
              for (int packetRead = 1; packetRead < i; packetRead++) {
                packetData[packetByteCount++] = buffer.read();
              }

              // A null from parse, for a filtered or malformed line, still counts as consumed, so
              // the line is not retried.
              Message msg = MessageType.parse(new String(packetData), msgTypes);
              if (msg != null) {
                parsed.add(msg);
              }

              parsedMsg = true;
              break;
            }
          }
        }

        // skip 1 character if we didn't parse a message
        if (!parsedMsg) {
          buffer.read();
        }
        continue;
      } else {
        // mismatch, skip a byte
        for (int i = 0; i < buffer.length(); i++) {
          byte b = buffer.peek(0);
          if ((b == (byte) 0xd0) || (b == '$')) {
            break;
          } else {
            // mismatch, skip a byte
            buffer.skip(1);
          }
        }
      }
    }
  }

  // The packet is 80 bytes in four 20-byte blocks, each starting with a 2-byte header.
  // Local names give the value type and its byte offset in the packet.
  public static NewStatusPacket readNewStatus(LittleEndianReader buf) {
    buf.readUnsignedByte(); buf.readUnsignedByte(); // Header
    int u16At2 = buf.readUnsignedShort();
    long u32At4 = buf.readUnsignedInt();
    int u16At8 = buf.readUnsignedShort();
    int u16At10 = buf.readUnsignedShort();
    int u16At12 = buf.readUnsignedShort();
    int u8At14 = buf.readUnsignedByte();
    int u8At15 = buf.readUnsignedByte();
    long u32At16 = buf.readUnsignedInt();

    buf.readUnsignedByte(); buf.readUnsignedByte(); // Header
    int s16At22 = buf.readShort();
    int s16At24 = buf.readShort();
    int s16At26 = buf.readShort();
    int s16At28 = buf.readShort();
    int s16At30 = buf.readShort();
    int s16At32 = buf.readShort();
    int s16At34 = buf.readShort();
    int s16At36 = buf.readShort();
    int s16At38 = buf.readShort();

    buf.readUnsignedByte(); buf.readUnsignedByte(); // Header
    int u8At42 = buf.readUnsignedByte();
    int u8At43 = buf.readUnsignedByte();
    long u32At44 = buf.readUnsignedInt();
    int s32At48 = buf.readInt();
    int s32At52 = buf.readInt();
    int s32At56 = buf.readInt();

    buf.readUnsignedByte(); buf.readUnsignedByte(); // Header
    int u16At62 = buf.readUnsignedShort();
    int u8At64 = buf.readUnsignedByte();
    int u8At65 = buf.readUnsignedByte();
    int u8At66 = buf.readUnsignedByte();
    int u8At67 = buf.readUnsignedByte();
    int u16At68 = buf.readUnsignedShort();
    int s16At70 = buf.readShort();
    int s16At72 = buf.readShort();
    int s16At74 = buf.readShort();
    int s16At76 = buf.readShort();
    int u8At78 = buf.readUnsignedByte();
    int u8At79 = buf.readUnsignedByte();

    return new NewStatusPacket(
      u16At2,
      u32At4,
      u16At8,
      u16At10,
      u16At12,
      u8At14,
      u8At15,
      u32At16,

      s16At22,
      s16At24,
      s16At26,
      s16At28,
      s16At30,
      s16At32,
      s16At34,
      s16At36,
      s16At38,

      u8At42,
      u8At43,
      u32At44,
      s32At48,
      s32At52,
      s32At56,

      u16At62,
      u8At64,
      u8At65,
      u8At66,
      u8At67,
      u16At68,
      s16At70,
      s16At72,
      s16At74,
      s16At76,
      u8At78,
      u8At79
    );
  }

}
