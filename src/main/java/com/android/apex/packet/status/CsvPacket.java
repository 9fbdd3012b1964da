/*
 * Holds one telemetry row of thirteen values and converts it to and from comma-separated text. A
 * row comes either from parse, which expects the "CSV" tag followed by the thirteen columns in the
 * order toCsv writes them, or from the constructor that derives each value from a NewStatusPacket.
 * toCsv uses Locale.US so the decimal separator is a dot, which is what parse needs to read it
 * back. equals and hashCode cover every field, so rows match only when all thirteen values match.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import com.android.apex.util.SimpleOptional;
import java.util.Locale;
import java.util.Objects;

public class CsvPacket implements Message {
    public final static MessageType type = MessageType.csv;

    public CsvPacket(long timeMillis, long distance, long lapNumber, double apexScore, float ax,
                     float ay, float gz, int fixType, double lat, double lon, float height,
                     float speed, float heading) {
        this.timeMillis = timeMillis;
        this.distance = distance;
        this.lapNumber = lapNumber;
        this.apexScore = apexScore;
        this.ax = ax;
        this.ay = ay;
        this.gz = gz;
        this.fixType = fixType;
        this.lat = lat;
        this.lon = lon;
        this.height = height;
        this.speed = speed;
        this.heading = heading;
    }

    /**
     * Derives a row from a status packet. timeMillis is relative to baseTime. distance
     * truncates toward zero, e.g. pAcc 12.9 with secOffset 0.5 gives 12.
     */
    public CsvPacket(NewStatusPacket statusPacket,
                     long lapNumber,
                     long baseTime,
                     float secOffset) {
        // Both values come straight from the status packet, e.g. timeOfWeek 5000 with baseTime
        // 2000 gives 3000.
        this.timeMillis = statusPacket.timeOfWeek - baseTime;
        this.distance = (long) (statusPacket.pAcc - secOffset);
        this.lapNumber = lapNumber;
        // apexScore is capped at 1. An ecefY of zero gives Infinity, which is capped to 1, unless
        // ecefX is also zero, which gives NaN.
        this.apexScore = Math.min(1, statusPacket.ecefX / statusPacket.ecefY);
        // Several columns take differently named source values: ax and ay from vx and vy, gz from
        // pdop and height from vAcc.
        this.ax = statusPacket.vx;
        this.ay = statusPacket.vy;
        this.gz = statusPacket.pdop;
        this.fixType = statusPacket.fixType;
        this.lat = statusPacket.lat;
        this.lon = statusPacket.lon;
        this.height = statusPacket.vAcc;
        // speed is the magnitude of the east, north and down velocities, e.g. ve 3, vn 4, vd 0
        // gives 5.
        this.speed = (float) Math.sqrt(statusPacket.ve * statusPacket.ve
                + statusPacket.vn * statusPacket.vn
                + statusPacket.vd * statusPacket.vd);
        // heading is atan2(east, north) in degrees, so due north is 0, east 90, west -90, and the
        // range is -180 to 180.
        this.heading = (float) (Math.atan2(statusPacket.ve, statusPacket.vn)
                * 180 / Math.PI);
    }

    public static SimpleOptional<CsvPacket> parse(String message) {
        SimpleOptional<CsvPacket> ret = SimpleOptional.empty();

        if (message != null && !message.isEmpty() && message.startsWith("CSV")) {
            String[] split_string = message.replaceAll(" ", "").split(",");

            // Any exception while parsing a column, not only a number format error, leaves ret
            // empty.
            try {
                // Exactly fourteen fields are required, the tag plus thirteen columns; a longer or
                // shorter row is rejected quietly.
                if (split_string.length == 14) {
                    // The first column is seconds and is truncated to milliseconds, e.g. "12.3456"
                    // gives 12345.
                    long timeMillis = (long) (Double.parseDouble(split_string[1]) * 1000);
                    long distance = Long.parseLong(split_string[2]);
                    long lapNumber = Long.parseLong(split_string[3]);
                    double apexScore = Double.parseDouble(split_string[4]);
                    float ax = Float.parseFloat(split_string[5]);
                    float ay = Float.parseFloat(split_string[6]);
                    float gz = Float.parseFloat(split_string[7]);
                    int fixType = Integer.parseInt(split_string[8]);
                    // lon is read before lat, matching the column order toCsv writes.
                    double lon = Double.parseDouble(split_string[9]);
                    double lat = Double.parseDouble(split_string[10]);
                    float height = Float.parseFloat(split_string[11]);
                    float speed = Float.parseFloat(split_string[12]);
                    float heading = Float.parseFloat(split_string[13]);

                    ret = SimpleOptional.of(new CsvPacket(timeMillis, distance, lapNumber, apexScore,
                            ax, ay, gz, fixType, lat, lon, height, speed, heading));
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

    /**
     * timeMillis is stored in milliseconds even though the text form carries seconds.
     */
    public final long timeMillis;
    public final long distance;
    public final long lapNumber;
    public final double apexScore;
    public final float ax;
    public final float ay;
    public final float gz;
    public final int fixType;
    public final double lat;
    public final double lon;
    public final float height;
    public final float speed;
    public final float heading;

    public String toCsv() {
        // Columns are rounded to fixed decimals, so reading a written row back need not give an
        // equal packet, e.g. apexScore 0.1234567 is written as 0.123457; the written line has no
        // "CSV" tag, which parse requires in front.
        return String.format(Locale.US, "%.3f", timeMillis / 1000.0) + "," +
                distance + "," +
                lapNumber + "," +
                String.format(Locale.US, "%.6f", apexScore) + "," +
                String.format(Locale.US, "%.3f", ax) + "," +
                String.format(Locale.US, "%.3f", ay) + "," +
                String.format(Locale.US, "%.3f", gz) + "," +
                fixType + "," +
                String.format(Locale.US, "%.7f", lon) + "," +
                String.format(Locale.US, "%.7f", lat) + "," +
                String.format(Locale.US, "%.4f", height) + "," +
                String.format(Locale.US, "%.4f", speed) + "," +
                String.format(Locale.US, "%.4f", heading);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // CsvPacket.
        if (o == null || CsvPacket.class != o.getClass()) return false;
        CsvPacket csvPacket = (CsvPacket) o;
        // Floating fields use compare, so NaN equals NaN and 0.0 differs from -0.0, unlike ==.
        return timeMillis == csvPacket.timeMillis &&
                distance == csvPacket.distance &&
                lapNumber == csvPacket.lapNumber &&
                Double.compare(csvPacket.apexScore, apexScore) == 0 &&
                Float.compare(csvPacket.ax, ax) == 0 &&
                Float.compare(csvPacket.ay, ay) == 0 &&
                Float.compare(csvPacket.gz, gz) == 0 &&
                fixType == csvPacket.fixType &&
                Double.compare(csvPacket.lat, lat) == 0 &&
                Double.compare(csvPacket.lon, lon) == 0 &&
                Float.compare(csvPacket.height, height) == 0 &&
                Float.compare(csvPacket.speed, speed) == 0 &&
                Float.compare(csvPacket.heading, heading) == 0;
    }

    /**
     * Boxed Float and Double hash by their bits, matching the compare used in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timeMillis, distance, lapNumber, apexScore, ax, ay, gz, fixType,
                lat, lon, height, speed, heading);
    }
}
