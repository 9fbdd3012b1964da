/*
 * Parses a comma-separated message starting with "LEDS" into a brightness setting by mapping its
 * numeric second field onto one of four levels. parse strips spaces, splits on commas and hands
 * field 1 to BrightnessLevel.parse. Any missing, non-numeric or out-of-range value yields an empty
 * optional rather than an exception. Each level also carries a command string, and next() steps
 * through the levels.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class BrightnessPacket implements Message {
    public final static MessageType type = MessageType.settings_brightness;

    public final BrightnessLevel brightness;

    public BrightnessPacket(BrightnessLevel brightness) {
        this.brightness = brightness;
    }

    public static SimpleOptional<BrightnessPacket> parse(String message) {
        SimpleOptional<BrightnessPacket> ret = SimpleOptional.empty();

        if(message != null && !message.isEmpty() && message.startsWith("LEDS")) {
            // Spaces are removed before splitting, so "LEDS, 100" and "LEDS,100" both give field
            // "100"; fields after the second are ignored.
            String[] string_parts = message.replaceAll(" ", "").split(",");
            if(string_parts.length >= 2) {
                SimpleOptional<BrightnessLevel> brightnessLevel =
                        BrightnessLevel.parse(string_parts[1]);

                if(brightnessLevel.isPresent())
                    ret = SimpleOptional.of(new BrightnessPacket(brightnessLevel.get()));
            }
        }

        return ret;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BrightnessPacket{" +
                "mBrightness=" + brightness +
                '}';
    }

    public enum BrightnessLevel {
        veryLow("$LEDS,16,1,"),
        low("$LEDS,63,1,"),
        medium("$LEDS,190,1,"),
        high("$LEDS,255,1,");

        public final String command;

        BrightnessLevel(String command) {
            this.command = command;
        }

        static SimpleOptional<BrightnessLevel> parse(String text){
            // -1 remains when parsing fails, so non-numeric text is rejected by the range check
            // below.
            int value = -1;

            try {
                value = Integer.parseInt(text);
            } catch(NumberFormatException e) {
                // ignore exception
            }

            if(value < 0 || value > 255) {
                return SimpleOptional.empty();
            }

            BrightnessLevel level;

            // Values are bucketed down to the nearest threshold: 255 is high, 190 to 254 medium,
            // 63 to 189 low and 0 to 62 veryLow; e.g. 100 gives low, and each command's number
            // parses back to its own level.
            if(value >= 255)
                level = BrightnessLevel.high;
            else if(value >= 190)
                level = BrightnessLevel.medium;
            else if(value >= 63)
                level = BrightnessLevel.low;
            else
                level = BrightnessLevel.veryLow;

            return SimpleOptional.of(level);
        }

        /**
         * Steps up one level and wraps from high back to veryLow.
         */
        public BrightnessLevel next() {
            switch (this) {
                case veryLow: return low;
                case low: return medium;
                case medium: return high;
                case high: return veryLow;
                default: return low;
            }
        }
    }
}
