/*
 * Parses a "SETS" message carrying brightness, display mode and skill in fields 1 to 3. Each field
 * is handed to the matching enum parser of BrightnessPacket, DisplayModePacket and SkillPacket.
 * The packet is built only when all three parse, so a single bad field yields an empty result;
 * toString reports the three chosen levels.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class DeviceSettingsPacket implements Message {
    public final static MessageType type = MessageType.device_settings;

    public final SkillPacket.SkillLevel skill;
    public final DisplayModePacket.DisplayMode displayMode;
    public final BrightnessPacket.BrightnessLevel brightness;

    /**
     * Arguments come in brightness, display mode, skill order, which differs from the field
     * declaration order.
     */
    public DeviceSettingsPacket(BrightnessPacket.BrightnessLevel brightness,
                                DisplayModePacket.DisplayMode displayMode,
                                SkillPacket.SkillLevel skill) {
        this.brightness = brightness;
        this.displayMode = displayMode;
        this.skill = skill;
    }

    public static SimpleOptional<DeviceSettingsPacket> parse(String message) {
        SimpleOptional<DeviceSettingsPacket> ret = SimpleOptional.empty();

        if(message != null && !message.isEmpty() && message.startsWith("SETS")) {
            String[] string_parts = message.replaceAll(" ", "").split(",");
            // Four fields are the tag plus three values, e.g. "SETS,190,2,1.5" gives medium,
            // RedBar and intermediate.
            if(string_parts.length >= 4) {
                try {
                    SimpleOptional<BrightnessPacket.BrightnessLevel> brightness =
                            BrightnessPacket.BrightnessLevel.parse(string_parts[1]);
                    SimpleOptional<DisplayModePacket.DisplayMode> mode =
                            DisplayModePacket.DisplayMode.parse(string_parts[2]);
                    SimpleOptional<SkillPacket.SkillLevel> skill =
                            SkillPacket.SkillLevel.parse(string_parts[3]);

                    // Each enum parser returns empty for non-numeric or out-of-range text, e.g.
                    // brightness 300 or display mode 6, and any empty one drops the whole packet.
                    if(brightness.isPresent() && mode.isPresent() && skill.isPresent()) {
                        ret = SimpleOptional.of(new DeviceSettingsPacket(
                                brightness.get(), mode.get(), skill.get()));
                    }
                } catch(NumberFormatException e) {
                    // ignore error
                }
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
        return "ApexDeviceSettingsPacket{" +
                "mBrightness=" + brightness +
                ", mDisplayMode=" + displayMode +
                ", mSkill=" + skill +
                '}';
    }
}
