/*
 * Parses a "SKIL" message whose second field, a decimal number, is mapped onto one of three skill
 * levels. SkillLevel.parse also serves DeviceSettingsPacket. Each level carries a command string,
 * and next() cycles beginner, intermediate, expert and back to beginner.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;

public class SkillPacket implements Message {
    public final static MessageType type = MessageType.settings_skill;

    public final SkillLevel skill;

    public SkillPacket(SkillLevel skillLevel) {
        this.skill = skillLevel;
    }

    public static SimpleOptional<SkillPacket> parse(String message) {
        SimpleOptional<SkillPacket> ret = SimpleOptional.empty();

        if(message != null && !message.isEmpty() && message.startsWith("SKIL")) {
            String[] string_parts = message.replaceAll(" ", "").split(",");
            // Spaces are stripped before this check, and fields after the second are ignored.
            if(string_parts.length >= 2) {
                SimpleOptional<SkillLevel> skillLevel =
                        SkillLevel.parse(string_parts[1]);

                if(skillLevel.isPresent())
                    ret = SimpleOptional.of(new SkillPacket(skillLevel.get()));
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
        return "SkillPacket{" +
                "mSkillMode=" + skill +
                '}';
    }

    public enum SkillLevel {
        beginner("$SKIL,1.0,"),
        intermediate("$SKIL,1.5,"),
        expert("$SKIL,2.0,");

        public final String command;

        SkillLevel(String command) {
            this.command = command;
        }

        static SimpleOptional<SkillLevel> parse(String text){
            // -1 remains when parsing fails, so non-numeric text is rejected by the range check
            // below.
            float value = -1f;

            try {
                value = Float.parseFloat(text);
            } catch(NumberFormatException e) {
                // ignore exception
            }

            if(value < 0f || value > 2f) {
                return SimpleOptional.empty();
            }

            // Values above 1.5 up to 2 give expert, values below 1.5 down to 0 give beginner, and
            // only exactly 1.5 gives intermediate; e.g. 1.4 is beginner and 1.6 expert.
            return SimpleOptional.of(
                    Float.compare(1.5f, value) < 0 ? SkillLevel.expert :
                            Float.compare(1.5f, value) > 0 ? SkillLevel.beginner :
                                    SkillLevel.intermediate
            );
        }

        /**
         * expert wraps back to beginner.
         */
        public SkillLevel next() {
            switch (this) {
                case beginner: return intermediate;
                case intermediate: return expert;
                case expert: return beginner;
                default: return intermediate;
            }
        }
    }
}
