package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;
import java.util.Locale;
import java.util.Objects;

/**
 * One CSV row. toCsv writes the columns in the same order parse reads them.
 */
public class CsvPacket implements Message {
    public final static MessageType type = MessageType.csv;

    public CsvPacket(long timeMillis, long wholeSecond, long sequence, double ratio, float scale,
                     float offset, float spread, int count, double meanA, double meanB, float stdA,
                     float stdB, float heading) {
        this.timeMillis = timeMillis;
        this.wholeSecond = wholeSecond;
        this.sequence = sequence;
        this.ratio = ratio;
        this.scale = scale;
        this.offset = offset;
        this.spread = spread;
        this.count = count;
        this.meanA = meanA;
        this.meanB = meanB;
        this.stdA = stdA;
        this.stdB = stdB;
        this.heading = heading;
    }

    /**
     * Derives a row from a status packet. timeMillis is relative to baseTime. wholeSecond
     * truncates toward zero, e.g. pAcc 12.9 with secOffset 0.5 gives 12.
     */
    public CsvPacket(NewStatusPacket statusPacket,
                     long sequence,
                     long baseTime,
                     float secOffset) {
        this.timeMillis = statusPacket.timeOfWeek - baseTime;
        this.wholeSecond = (long) (statusPacket.pAcc - secOffset);
        this.sequence = sequence;
        // ratio is capped at 1. An ecefY of zero gives Infinity, which is capped to 1, unless
        // ecefX is also zero, which gives NaN.
        this.ratio = Math.min(1, statusPacket.ecefX / statusPacket.ecefY);
        this.scale = statusPacket.vx;
        this.offset = statusPacket.vy;
        this.spread = statusPacket.pdop;
        this.count = statusPacket.fixType;
        this.meanA = statusPacket.lat;
        this.meanB = statusPacket.lon;
        this.stdA = statusPacket.vAcc;
        // Speed magnitude from the east, north and down components, e.g. 3, 4 and 0 give 5.
        this.stdB = (float) Math.sqrt(statusPacket.ve * statusPacket.ve
                + statusPacket.vn * statusPacket.vn
                + statusPacket.vd * statusPacket.vd);
        // Heading in degrees from north toward east, in the range -180 to 180. For example, ve=1
        // and vn=0 give 90.
        this.heading = (float) (Math.atan2(statusPacket.ve, statusPacket.vn)
                * 180 / Math.PI);
    }

    /**
     * Requires exactly 14 fields, the prefix plus 13 values. Any other count or a bad number
     * yields empty.
     */
    public static SimpleOptional<CsvPacket> parse(String message) {
        SimpleOptional<CsvPacket> ret = SimpleOptional.empty();

        if (message != null && !message.isEmpty() && message.startsWith("CSV")) {
            String[] split_string = message.replaceAll(" ", "").split(",");

            try {
                if (split_string.length == 14) {
                    // Field 1 is seconds with a fraction, stored as truncated milliseconds:
                    // "1.2345" gives 1234.
                    long timeMillis = (long) (Double.parseDouble(split_string[1]) * 1000);
                    long wholeSecond = Long.parseLong(split_string[2]);
                    long sequence = Long.parseLong(split_string[3]);
                    double ratio = Double.parseDouble(split_string[4]);
                    float scale = Float.parseFloat(split_string[5]);
                    float offset = Float.parseFloat(split_string[6]);
                    float spread = Float.parseFloat(split_string[7]);
                    int count = Integer.parseInt(split_string[8]);
                    // meanB is read before meanA, matching the column order toCsv writes.
                    double meanB = Double.parseDouble(split_string[9]);
                    double meanA = Double.parseDouble(split_string[10]);
                    float stdA = Float.parseFloat(split_string[11]);
                    float stdB = Float.parseFloat(split_string[12]);
                    float heading = Float.parseFloat(split_string[13]);

                    ret = SimpleOptional.of(new CsvPacket(timeMillis, wholeSecond, sequence, ratio,
                            scale, offset, spread, count, meanA, meanB, stdA, stdB, heading));
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return ret;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    public final long timeMillis;
    public final long wholeSecond;
    public final long sequence;
    public final double ratio;
    public final float scale;
    public final float offset;
    public final float spread;
    public final int count;
    public final double meanA;
    public final double meanB;
    public final float stdA;
    public final float stdB;
    public final float heading;

    /**
     * Locale.US keeps the decimal separator as '.', so locales that use ',' cannot split a value
     * across columns. The output carries no "CSV" prefix, and columns other than the integers and
     * time are rounded to the precision shown.
     */
    public String toCsv() {
        return String.format(Locale.US, "%.3f", timeMillis / 1000.0) + "," +
                wholeSecond + "," +
                sequence + "," +
                String.format(Locale.US, "%.6f", ratio) + "," +
                String.format(Locale.US, "%.3f", scale) + "," +
                String.format(Locale.US, "%.3f", offset) + "," +
                String.format(Locale.US, "%.3f", spread) + "," +
                count + "," +
                String.format(Locale.US, "%.7f", meanB) + "," +
                String.format(Locale.US, "%.7f", meanA) + "," +
                String.format(Locale.US, "%.4f", stdA) + "," +
                String.format(Locale.US, "%.4f", stdB) + "," +
                String.format(Locale.US, "%.4f", heading);
    }

    /**
     * Float fields are compared with compare, so NaN equals NaN and 0.0 differs from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CsvPacket.class != o.getClass()) return false;
        CsvPacket csvPacket = (CsvPacket) o;
        return timeMillis == csvPacket.timeMillis &&
                wholeSecond == csvPacket.wholeSecond &&
                sequence == csvPacket.sequence &&
                Double.compare(csvPacket.ratio, ratio) == 0 &&
                Float.compare(csvPacket.scale, scale) == 0 &&
                Float.compare(csvPacket.offset, offset) == 0 &&
                Float.compare(csvPacket.spread, spread) == 0 &&
                count == csvPacket.count &&
                Double.compare(csvPacket.meanA, meanA) == 0 &&
                Double.compare(csvPacket.meanB, meanB) == 0 &&
                Float.compare(csvPacket.stdA, stdA) == 0 &&
                Float.compare(csvPacket.stdB, stdB) == 0 &&
                Float.compare(csvPacket.heading, heading) == 0;
    }

    /**
     * Boxed Float and Double hash by their bits, matching the compare used in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timeMillis, wholeSecond, sequence, ratio, scale, offset, spread, count,
                meanA, meanB, stdA, stdB, heading);
    }
}
