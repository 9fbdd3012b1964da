/*
 * Parses an "LPTM" message holding two whole-number lap times, the total and the time excluding
 * breaks, from fields 1 and 2. Any malformed value gives an empty result instead of an exception.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class LapPacket implements Message {
    public final static MessageType type = MessageType.lap;

    public LapPacket(long lapTime, long lapTimeExcludingBreaks) {
        this.lapTime = lapTime;
        this.lapTimeExcludingBreaks = lapTimeExcludingBreaks;
    }

    public final long lapTime;
    public final long lapTimeExcludingBreaks;

    public static SimpleOptional<LapPacket> parse(String message) {
        SimpleOptional<LapPacket> ret = SimpleOptional.empty();

        if(message != null && !message.isEmpty() && message.startsWith("LPTM")) {
            String[] split_string = message.replaceAll(" ", "").split(",");
            // Any exception leaves ret empty, e.g. a decimal value as in "LPTM,12.5,10" or a
            // number outside long range.
            try {
                // Fields after the third are ignored.
                if (split_string.length >= 3) {
                    long lapTime = Long.parseLong(split_string[1]);
                    long lapTimeExcludingBreaks = Long.parseLong(split_string[2]);

                    ret = SimpleOptional.of(new LapPacket(lapTime, lapTimeExcludingBreaks));
                }
            } catch(Exception e) {
                // ignore errors
            }
        }

        return ret;
    }

    @Override
    public MessageType getType() {
        return type;
    }
}
