/*
 * Parses a "DISP" message whose second field picks one of six display modes by the number 0 to 5.
 * DisplayMode.parse does the number-to-mode mapping and is also used by DeviceSettingsPacket. Each
 * mode carries a command string, and next() steps through the modes in declaration order, wrapping
 * at the end.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class DisplayModePacket implements Message {
    public final static MessageType type = MessageType.settings_display_mode;

    public DisplayModePacket(DisplayMode displayMode) {
    }

    public static SimpleOptional<DisplayModePacket> parse(String message) {
        SimpleOptional<DisplayModePacket> ret = SimpleOptional.empty();

        if(message != null && !message.isEmpty() && message.startsWith("DISP")) {
            String[] string_parts = message.replaceAll(" ", "").split(",");
            // Spaces are stripped before this check, and fields after the second are ignored.
            if(string_parts.length >= 2) {
                SimpleOptional<DisplayMode> mode = DisplayMode.parse(string_parts[1]);

                if(mode.isPresent())
                    ret = SimpleOptional.of(new DisplayModePacket(mode.get()));
            }
        }

        return ret;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    public enum DisplayMode {
        ChaseGreenRed("$DISP,0,"),
        ChaseBlueRed("$DISP,1,"),
        RedBar("$DISP,2,"),
        GreenBar("$DISP,3,"),
        BlueBar("$DISP,4,"),
        Radar("$DISP,5,");

        public final String command;

        DisplayMode(String command) {
            this.command =command;
        }

        public static SimpleOptional<DisplayMode> parse(String text){
            // -1 remains when parsing fails, so non-numeric text is rejected by the range check
            // below.
            int value = -1;

            try {
                value = Integer.parseInt(text);
            } catch(NumberFormatException e) {
                // ignore exception
            }

            // Only 0 to 5 pass, so the switch's default branch is reached only for 0.
            if(value < 0 || value > 5) {
                return SimpleOptional.empty();
            }

            DisplayMode mode;
            // Each number matches the digit in that mode's command, e.g. 3 gives GreenBar, whose
            // command is "$DISP,3,".
            switch (value) {
                case 1: mode = DisplayMode.ChaseBlueRed; break;
                case 2: mode = DisplayMode.RedBar; break;
                case 3: mode = DisplayMode.GreenBar; break;
                case 4: mode = DisplayMode.BlueBar; break;
                case 5: mode = DisplayMode.Radar; break;
                case 0:
                default: mode = DisplayMode.ChaseGreenRed; break;
            }

            return SimpleOptional.of(mode);
        }

        /**
         * Radar falls through to the default branch and wraps back to ChaseGreenRed.
         */
        public DisplayMode next() {
            switch (this) {
                case ChaseGreenRed: return ChaseBlueRed;
                case ChaseBlueRed: return RedBar;
                case RedBar: return GreenBar;
                case GreenBar: return BlueBar;
                case BlueBar: return Radar;
                default: return ChaseGreenRed;
            }
        }
    }
}
