/*
 * Turns the raw integers of a status message into scaled values and a fix summary. The constructor
 * divides each raw value by its own fixed scale, splits fixStatus into a fix type and a satellite
 * count, and builds a timestamp from the date and time fields. CsvPacket reads the package-private
 * fields directly, and toFix repackages the values as a StatusPacket. hasFix and toFix both treat
 * fix type 3 as a fix.
 */
package com.android.apex.packet.status;

import com.android.apex.device.Message;
import com.android.apex.device.MessageType;
import java.util.Calendar;

public class NewStatusPacket implements Message {
    public NewStatusPacket(int units,
                           long timeOfWeek,
                           int ecefX, int ecefY, int ecefZ,
                           int mphs, int cents, long pAcc,
                           int vx, int vy,
                           int hdop, int vdop, int tdop, int pdop,
                           int ndop, int edop, int flags,
                           int fixStatus,
                           int hAcc, long gpsTime, int lon, int lat,
                           int vAcc, int year, int month, int day,
                           int hour, int minute, int second,
                           int ve, int vn, int vd,
                           int sAcc,
                           int headAcc,
                           int headVeh) {
        this.timeOfWeek = timeOfWeek;

        // Each ecef value is divided by 65536 (scaleFactor), e.g. raw 131072 gives 2.0.
        this.ecefX = ecefX / scaleFactor;
        this.ecefY = ecefY / scaleFactor;
        this.ecefZ = ecefZ / scaleFactor;

        this.pAcc = pAcc;

        // vx, vy and vAcc are divided by 1000, pdop, ve, vn and vd by 100, and hAcc by 10; e.g.
        // raw ve 250 becomes 2.5.
        this.vx = vx / 1000f;
        this.vy = vy / 1000f;

        this.pdop = pdop / 100f;

        // Upper bits hold the fix type, the lower five bits the number of satellites.
        this.fixType = fixStatus >> 5;
        // For example, fixStatus 103 (binary 1100111) gives fix type 3 and 7 satellites.
        this.numSv = fixStatus & ((1 << 5) - 1);

        this.hAcc = hAcc / 10f;

        // Raw values are divided by 10^7, e.g. 515000000 gives 51.5.
        this.lon = ((double) lon) / 10000000;
        this.lat = ((double) lat) / 10000000;

        this.vAcc = vAcc / 1000f;

        Calendar calendar = Calendar.getInstance();
        // clear() resets every field first, so the current time's milliseconds and other leftovers
        // don't leak into the timestamp; the default time zone applies.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 1 becomes January.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // second is divided by 1000 and truncated, e.g. 45999 gives 45 seconds.
        calendar.set(Calendar.SECOND, second / 1000);

        this.timestamp = calendar.getTimeInMillis();

        this.ve = ve / 100f;
        this.vn = vn / 100f;
        this.vd = vd / 100f;

        this.sAcc = sAcc / 1000f;

        // The vehicle heading is kept unscaled.
        this.headVeh = headVeh;
    }

    private final static MessageType type = MessageType.new_status;

    @Override
    public MessageType getType() {
        return type;
    }

    /**
     * Only the east and north velocities count here; vd is left out, unlike the speed CsvPacket
     * derives.
     */
    public float speedSquared() {
        return ve * ve + vn * vn;
    }

    /**
     * Latitude and longitude are rounded to six decimals before narrowing to float, e.g.
     * 51.50000049 gives 51.5; speed is the horizontal magnitude from speedSquared.
     */
    public StatusPacket toFix() {
            return new StatusPacket(timestamp,
                            true,
                            fixType == 3,
                            (float) Math.sqrt(speedSquared()),
                            StatusPacket.GpsQuality.fromIndex(fixType),
                            (float) ecefX,
                            (float) ecefY,
                            (float) ecefZ,
                            (float) (Math.round(1000000 * lat) / 1000000.0),
                            (float) (Math.round(1000000 * lon) / 1000000.0),
                            hAcc,
                            headVeh,
                            0
                    );
    }

    // Scale factor used to translate from integers in the message to the doubles in the class.
    private static final double scaleFactor = Math.pow(2, 16);

    public final long timeOfWeek;
    public final double ecefX;
    public final double ecefY;
    public final double ecefZ;
    public final float pAcc;
    final float vx;
    final float vy;
    final float pdop;

    final int fixType;

    final float numSv;
    public final float hAcc;
    public final double lon;
    public final double lat;
    final float vAcc;

    public final long timestamp;
    final float ve;
    final float vn;
    final float vd;

    final float sAcc;
    final float headVeh;

    public double getEcefX() {
        return ecefX;
    }

    public boolean hasFix() {
        return fixType == 3;
    }

    @Override
    public String toString() {
        return "NewStatusPacket{" +
                "_fixType=" + fixType +
                ", _numSV=" + numSv +
                ", _lon=" + lon +
                ", _lat=" + lat +
                ", _hAcc=" + hAcc +
                '}';
    }
}
