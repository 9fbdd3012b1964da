/*
 * Reads a generation number from a "STST" message and returns it as a major and minor pair. parse
 * decides the generation from which fields are numeric, and toVersionString formats the pair as
 * "major.minor", e.g. 2 and 0 give "2.0". Any shape that fits none of the cases gives an empty
 * result.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;
import com.android.apex.util.StringUtils;

public class GenerationPacket implements Message {
    public final static MessageType type = MessageType.generation;

    public GenerationPacket(int generationMajor, int generationMinor) {
        this.major = generationMajor;
        this.minor = generationMinor;
    }

    public final int major;
    public final int minor;

    @Override
    public MessageType getType() {
        return type;
    }

    public String toVersionString() {
        return major + "." + minor;
    }

    public static SimpleOptional<GenerationPacket> parse(String message) {
        SimpleOptional<GenerationPacket> ret = SimpleOptional.empty();

        if (message != null && !message.isEmpty() && message.startsWith("STST")) {
            // Every literal space is removed before splitting on commas.
            String[] split_string = message.replace(" ", "").split(",");

            // A non-numeric second field means generation 1.0, a non-numeric third field
            // generation 2.0; otherwise the third field holds "major.minor".
            if (split_string.length > 1) {
                if (!StringUtils.isNumeric(split_string[1])) {
                    ret = SimpleOptional.of(new GenerationPacket(1, 0));
                } else if (split_string.length > 2) {
                    if (StringUtils.isNumeric(split_string[2])) {
                        // The dot is escaped because split takes a regular expression.
                        final String delimiter = "\\.";
                        String[] split_version = split_string[2].split(delimiter);
                        // Exactly two parts are needed, e.g. "3.2" gives major 3 and minor 2,
                        // while "3" or "3.2.1" gives no packet.
                        if (split_version.length == 2) {
                            try {
                                int major = Integer.parseInt(split_version[0]);
                                int minor = Integer.parseInt(split_version[1]);
                                ret = SimpleOptional.of(new GenerationPacket(major, minor));
                            } catch (NumberFormatException e) {
                                // A part that Integer.parseInt rejects prints a stack trace and
                                // leaves ret empty.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        ret = SimpleOptional.of(new GenerationPacket(2, 0));
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public String toString() {
        return "GenerationPacket{" +
                "mGenerationMajor=" + major +
                ", mGenerationMinor=" + minor +
                '}';
    }
}
