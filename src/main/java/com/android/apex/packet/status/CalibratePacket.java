/*
 * Recognises a message starting with "CLBR" as a calibration packet. With five or more comma
 * fields, fields 1 to 3 are read as floats and field 4 as an integer, and a number that fails to
 * parse gives an empty result. With fewer fields the packet is still produced, through the
 * no-argument constructor, so any "CLBR" message of that length counts.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class CalibratePacket implements Message {
    public final static MessageType type  = MessageType.calibrate;

    public CalibratePacket() {
        SimpleOptional.empty();
        SimpleOptional.empty();
        SimpleOptional.empty();
        SimpleOptional.empty();
    }

    public CalibratePacket(float batteryPercentage,
                           float batteryHealth,
                           float temperature,
                           int sdcard) {
        SimpleOptional.of(batteryPercentage);
        SimpleOptional.of(batteryHealth);
        SimpleOptional.of(temperature);
        SimpleOptional.of(sdcard);
    }

    public static SimpleOptional<CalibratePacket> parse(String message) {
        SimpleOptional<CalibratePacket> ret = SimpleOptional.empty();

        if(message != null && !message.isEmpty() && message.startsWith("CLBR")) {
            String[] string_parts = message.replaceAll(" ", "").split(",");
            // Five fields are the tag plus four values, e.g. "CLBR,80,95,30.5,1"; spaces were
            // stripped first, so "80, 95" also parses.
            if (string_parts.length >= 5) {
                try {
                    float batPercent = Float.parseFloat(string_parts[1]);
                    float batHealth = Float.parseFloat(string_parts[2]);
                    float temperature = Float.parseFloat(string_parts[3]);
                    int sdCard = Integer.parseInt(string_parts[4]);
                    ret = SimpleOptional.of(new CalibratePacket(batPercent, batHealth, temperature, sdCard));
                } catch(NumberFormatException e) {
                    // ignore error
                }
            } else {
                // A bare "CLBR", or one with fewer than four values, still yields a packet rather
                // than an empty result.
                ret = SimpleOptional.of(new CalibratePacket());
            }
        }

        return ret;
    }

    @Override
    public MessageType getType() {
        return type;
    }
}
