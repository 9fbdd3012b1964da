/*
 * Feeds byte streams through MessageType.extractMessages via a 255-byte RingBuffer, in 20-byte
 * pieces, and checks the messages that come out. It also tests each packet's own parse method.
 * Text frames run from '$' to CRLF. Binary status frames are 80 bytes made of four 20-byte blocks,
 * each starting with 0xD0 and its block index. The streams end with PAD because the tests expect a
 * frame to come out only once 100 bytes follow its start. parsed and buffer carry over between
 * feed calls, so unconsumed bytes stay for the next feed.
 */
package com.android.apex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.apex.buffer.RingBuffer;
import com.android.apex.packet.status.BrightnessPacket.BrightnessLevel;
import com.android.apex.packet.status.CalibratePacket;
import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.status.DeviceSettingsPacket;
import com.android.apex.packet.status.DisplayModePacket.DisplayMode;
import com.android.apex.packet.status.GenerationPacket;
import com.android.apex.packet.status.LapPacket;
import com.android.apex.packet.status.NewStatusPacket;
import com.android.apex.packet.status.SkillPacket.SkillLevel;
import com.android.apex.packet.status.StatusPacket;
import com.android.apex.packet.status.UnknownPacket;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class FrameParsingTest {
    /**
     * 100 NUL characters with each one replaced by 'x' give 100 'x' bytes.
     */
    private static final String PAD = new String(new char[100]).replace('\0', 'x');
    private final RingBuffer buffer = new RingBuffer(255);
    private final List<Message> parsed = new ArrayList<>();

    /** Feeds the stream as MessageDispatcher does: notifications of at most 20 bytes. */
    private void feed(Set<MessageType> types, Object... parts) {
        ByteBuffer stream = ByteBuffer.allocate(1000);
        for (Object part : parts) {
            stream.put(part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part);
        }
        // The stream is cut to the bytes actually put, since the 1000-byte backing array is mostly
        // unused.
        byte[] data = Arrays.copyOf(stream.array(), stream.position());
        for (int i = 0; i < data.length; i += 20) {
            buffer.write(Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
            // Extraction runs after every piece, so frames that are split across pieces are
            // exercised.
            MessageType.extractMessages(parsed, buffer, types);
        }
    }

    /** Four 20-byte blocks, each 0xD0 and its index; lon and lat at 48 and 52 in 1e-7 degrees. */
    private static byte[] statusFrame(int lon, int lat) {
        byte[] frame = new byte[80];
        for (int block = 0; block < 4; block++) {
            frame[block * 20] = (byte) 0xD0;
            frame[block * 20 + 1] = (byte) block;
        }
        // Offsets 48 and 52 fall in block 2, past its two header bytes; the values are written as
        // little-endian ints.
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(48, lon).putInt(52, lat);
        return frame;
    }

    @Test
    public void textFramesWaitFor100BytesBehindTheirStartThenComeOutInOrder() {
        Set<MessageType> all = Collections.emptySet();
        // "#junk" comes before any '$' and is dropped. The 14-byte STST line stays buffered
        // because fewer than 100 bytes follow its start.
        feed(all, "#junk\r\n", "$STST,1,3.1,\r\n");
        assertTrue(parsed.isEmpty());
        assertEquals(14, buffer.length());
        assertEquals('$', buffer.peek(0));

        // The padding releases all three text frames in order. In "190,5,1.5", display field 5
        // decodes to Radar.
        feed(all, "$LPTM,61000,60000,\r\n$SETS,190,5,1.5,\r\n", PAD);
        assertEquals(3, parsed.size());
        assertEquals("3.1", ((GenerationPacket) parsed.get(0)).toVersionString());
        assertEquals(61000, ((LapPacket) parsed.get(1)).lapTime);
        assertEquals(DisplayMode.Radar, ((DeviceSettingsPacket) parsed.get(2)).displayMode);
    }

    @Test
    public void binaryFrameWaitsForAll80Bytes() {
        // After the 21-byte text frame, 79 bytes of the binary frame are buffered at one point.
        feed(Collections.<MessageType>emptySet(),
                "$LPTM,61000,600000,\r\n", statusFrame(-1234567890, 515000000), PAD);
        // -1234567890 × 1e-7 gives a longitude of -123.456789, and 515000000 × 1e-7 gives a
        // latitude of 51.5.
        assertEquals(2, parsed.size());
        assertTrue(parsed.get(0) instanceof LapPacket);
        NewStatusPacket status = (NewStatusPacket) parsed.get(1);
        assertEquals(51.5, status.lat, 1e-9);
        assertEquals(-123.456789, status.lon, 1e-9);
    }

    @Test
    public void binaryFramesConsumeExactly80Bytes() {
        feed(Collections.<MessageType>emptySet(),
                "$STST,1,3.1,\r\n", statusFrame(0, 10000000), statusFrame(0, 20000000), "$OK\r\n", PAD);
        assertEquals(4, parsed.size());
        assertTrue(parsed.get(0) instanceof GenerationPacket);
        assertEquals(1.0, ((NewStatusPacket) parsed.get(1)).lat, 1e-9);
        assertEquals(2.0, ((NewStatusPacket) parsed.get(2)).lat, 1e-9);
        // An unrecognised line becomes an UnknownPacket holding the text between '$' and CRLF.
        assertEquals("OK", ((UnknownPacket) parsed.get(3)).message);
    }

    @Test
    public void typeFilterKeepsOnlyTheListedTypes() {
        // With a filter, the binary frame yields nothing, and the unlisted STST line comes out as
        // an UnknownPacket with its text. An empty set, as in the other tests, means every type.
        feed(EnumSet.of(MessageType.lap, MessageType.unknown_type),
                statusFrame(0, 0), "$STST,1,3.1,\r\n$LPTM,61000,60000,\r\n", PAD);
        assertEquals(2, parsed.size());
        assertEquals("STST,1,3.1,", ((UnknownPacket) parsed.get(0)).message);
        assertEquals(61000, ((LapPacket) parsed.get(1)).lapTime);
    }

    @Test
    public void newStatusGivesAFixLikeAStatusLine() {
        byte[] frame = statusFrame(0, 0);
        // The course is taken from byte 79, not derived from the velocity.
        frame[79] = 90;
        // East and north velocity in cm/s.
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putShort(70, (short) 300).putShort(72, (short) 400);
        feed(Collections.<MessageType>emptySet(), frame);
        StatusPacket fix = ((NewStatusPacket) parsed.get(0)).toFix();
        assertEquals(90f, fix.gpsCourse, 0);
        assertEquals(5f, fix.gpsSpeed, 1e-6);
    }

    @Test
    public void statusPacketParse() {
        // Spaces after commas are accepted. Score 45 out of 60 gives a ratio of 0.75.
        StatusPacket full = StatusPacket.parse("STAT, 1, 12.5, G3, 45, 60, 3, 1.5, -2.5, 4, 90, 7").get();
        assertTrue(full.hasCompleteDetails);
        assertTrue(full.gpsValid);
        assertEquals(12.5f, full.gpsSpeed, 0);
        assertEquals(StatusPacket.GpsQuality.G3, full.gpsQuality);
        assertEquals(0.75, full.getModelScoreRatio(), 1e-9);
        assertEquals(3f, full.modelAbsMax, 0);
        assertEquals(1.5f, full.gpsNorthFromSFLine, 0);
        assertEquals(-2.5f, full.gpsEastFromSFLine, 0);
        assertEquals(4f, full.gpsHorizontalAccuracy, 0);
        assertEquals(90f, full.gpsCourse, 0);
        assertEquals(7, full.extra);

        // Seven fields parse without details. The missing floats read Float.MAX_VALUE and extra
        // reads -1.
        StatusPacket shortLine = StatusPacket.parse("STAT,0,3.5,NF,1,2,3").get();
        assertFalse(shortLine.hasCompleteDetails);
        assertFalse(shortLine.gpsValid);
        assertEquals(3.5f, shortLine.gpsSpeed, 0);
        assertEquals(Float.MAX_VALUE, shortLine.gpsNorthFromSFLine, 0);
        assertEquals(Float.MAX_VALUE, shortLine.gpsCourse, 0);
        assertEquals(-1, shortLine.extra);

        // A non-numeric speed or a tag other than STAT gives an empty result.
        assertFalse(StatusPacket.parse("STAT,1,fast,G3,45,60,3").isPresent());
        assertFalse(StatusPacket.parse("STST,1,12.5,G3,45,60,3").isPresent());
    }

    @Test
    public void generationPacketShapes() {
        // One field gives 1.0 and two fields give 2.0. With three, the third must be a major.minor
        // version, so a bare "3" is rejected.
        assertEquals("1.0", GenerationPacket.parse("STST,ok").get().toVersionString());
        assertEquals("2.0", GenerationPacket.parse("STST,1,ok").get().toVersionString());
        assertEquals("3.1", GenerationPacket.parse("STST, 1, 3.1").get().toVersionString());
        assertFalse(GenerationPacket.parse("STST,1,3").isPresent());
    }

    private static DeviceSettingsPacket settings(String fields) {
        return DeviceSettingsPacket.parse("SETS," + fields).get();
    }

    @Test
    public void deviceSettingsAndLevels() {
        // Brightness bounds: below 63 is veryLow, 63 to 189 is low, 190 to 254 is medium, and 255
        // is high.
        int[] thresholds = {62, 63, 189, 190, 254, 255};
        BrightnessLevel[] levels = {BrightnessLevel.veryLow, BrightnessLevel.low,
                BrightnessLevel.low, BrightnessLevel.medium, BrightnessLevel.medium, BrightnessLevel.high};
        for (int i = 0; i < thresholds.length; i++) {
            assertEquals("brightness " + thresholds[i], levels[i], settings(thresholds[i] + ",0,0").brightness);
        }
        BrightnessLevel[] cycle = BrightnessLevel.values();
        for (int i = 0; i < cycle.length; i++) {
            // next() steps to the following level and wraps from the last back to the first.
            assertEquals(cycle[(i + 1) % cycle.length], cycle[i].next());
        }

        // A skill value of exactly 1.5 is intermediate; anything below is beginner and anything
        // above is expert.
        assertEquals(SkillLevel.beginner, settings("0,0,1.49").skill);
        assertEquals(SkillLevel.intermediate, settings("0,0,1.5").skill);
        assertEquals(SkillLevel.expert, settings("0,0,1.51").skill);

        // Brightness above 255, display 6, skill 2.1 and a missing third field are each rejected.
        for (String bad : new String[]{"256,0,0", "0,6,0", "0,0,2.1", "0,0"}) {
            assertFalse(bad, DeviceSettingsPacket.parse("SETS," + bad).isPresent());
        }

        DisplayMode[] modes = DisplayMode.values();
        for (int i = 0; i < modes.length; i++) {
            // The display field is the mode's ordinal.
            assertEquals(modes[i], settings("0," + i + ",0").displayMode);
            assertEquals(modes[(i + 1) % modes.length], modes[i].next());
        }
    }

    @Test
    public void csvPacketRoundTripNeedsExactly14Fields() {
        CsvPacket packet = new CsvPacket(12500, 12, 3, 0.75, 1.5f, -0.25f, 2f, 3, 51.5, -0.125, 0.5f, 20.25f, -90f);
        // Parsing toCsv's output gives back an equal packet.
        String csv = packet.toCsv();
        assertEquals(packet, CsvPacket.parse("CSV," + csv).get());
        // Longitude -0.125 is written before latitude 51.5, each with seven decimals.
        assertTrue(csv.contains(",-0.1250000,51.5000000,"));
        assertFalse(CsvPacket.parse("CSV," + csv + ",1").isPresent());
        // One field too many or one too few makes parsing fail.
        assertFalse(CsvPacket.parse("CSV," + csv.substring(csv.indexOf(',') + 1)).isPresent());
    }

    @Test
    public void lapAndCalibratePackets() {
        assertEquals(61000, LapPacket.parse("LPTM, 61000, 60000").get().lapTime);
        assertEquals(60000, LapPacket.parse("LPTM, 61000, 60000").get().lapTimeExcludingBreaks);
        // Both numbers must be present and numeric.
        assertFalse(LapPacket.parse("LPTM,61000").isPresent());
        assertFalse(LapPacket.parse("LPTM,61000,x").isPresent());
        // CLBR is accepted bare or with four fields, but any non-numeric field is rejected.
        assertTrue(CalibratePacket.parse("CLBR").isPresent());
        assertTrue(CalibratePacket.parse("CLBR,80,90,25.5,1").isPresent());
        assertFalse(CalibratePacket.parse("CLBR,80,90,hot,1").isPresent());
    }
}
