/*
 * Tests LapParser.parseLaps, which pulls lines from a supplier: first a header, then CSV samples.
 * It returns LapSummaries holding each lap's samples and a ScoreRecord per lap, or an empty result
 * on any bad input. parse() turns the varargs into such a supplier, and sample() builds a row in
 * CsvFormat.header's column order.
 */
package com.android.apex.lap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.apex.packet.status.CsvPacket;
import com.android.apex.packet.track.ScoreRecord;
import com.android.apex.util.SimpleOptional;

import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

public class LapParserTest {
    private static SimpleOptional<LapSummaries> parse(String... lines) {
        Iterator<String> it = Arrays.asList(lines).iterator();
        // The supplier returns null once the lines run out, which ends the input.
        return LapParser.parseLaps(() -> it.hasNext() ? it.next() : null);
    }

    /** A sample in CsvFormat.header's column order, at lon -0.125, lat 51.5. */
    private static String sample(String seconds, int lap, String score) {
        // The thirteen columns are time in seconds, distance, lap, score, three zeros, fixType 3,
        // longitude, latitude and three zeros.
        return seconds + ",0," + lap + "," + score + ",0,0,0,3,-0.125,51.5,0,0,0";
    }

    @Test
    public void headerColumnsInAnyOrderWithLabelsMatchedLoosely() {
        // The columns are mapped by label, ignoring case and surrounding spaces, so their order is
        // free. Here 1.25 s in the time column gives timeMillis 1250.
        String header = " LAT (DEG) ,Lon (deg),apex score,LAP #,time (s),distance (m),ax (G),ay (G),gz (deg/s),"
                + "fixType,height (m),speed (m/s),heading (deg)";
        LapSummaries summaries = parse(header, "51.5,-0.125,0.75,2,1.25,0,0,0,0,3,0,0,0").get();
        CsvPacket sample = summaries.laps.get(0).samples.get(0);
        assertEquals(51.5, sample.lat, 0);
        assertEquals(-0.125, sample.lon, 0);
        assertEquals(0.75, sample.apexScore, 0);
        assertEquals(2, sample.lapNumber);
        assertEquals(1250, sample.timeMillis);

        String row = sample("0", 1, "0.5");
        // A missing, duplicated or unknown column each reject the file.
        assertFalse("missing", parse(CsvFormat.header.replace(",heading (deg)", ""), row).isPresent());
        assertFalse("duplicate", parse(CsvFormat.header.replace("heading (deg)", "lap #"), row).isPresent());
        assertFalse("extra", parse(CsvFormat.header + ",extra", row).isPresent());
    }

    @Test
    public void emptyLogGivesEmpty() {
        // Without even a header line, the result is empty.
        assertFalse(parse().isPresent());
    }

    @Test
    public void oneBadSampleRejectsTheWholeFile() {
        // The single non-numeric score "high" rejects every sample.
        assertFalse(parse(CsvFormat.header, sample("0", 1, "0.5"), sample("1", 1, "high"), sample("2", 1, "0.5"))
                .isPresent());
    }

    @Test
    public void lapsSplitWhenTheLapNumberChanges() {
        // Lap numbers 1,1,2,2,1,1 give three laps, because lap 1 coming back after lap 2 starts a
        // new lap. A lap ends where the next lap's first sample starts, 2.5 s and 5 s, and the
        // last lap ends at its own last sample, 5.5 s. The score is the mean: (0.5+1.0)/2 = 0.75
        // and (0.25+0.75)/2 = 0.5.
        LapSummaries summaries = parse(CsvFormat.header,
                sample("0", 1, "0.5"), sample("1", 1, "1.0"),
                sample("2.5", 2, "0.25"), sample("4", 2, "0.75"),
                sample("5", 1, "0.5"), sample("5.5", 1, "0.5")).get();
        assertEquals(3, summaries.laps.size());
        assertEquals(3, summaries.summaries.size());
        long[][] expected = {{1, 0, 2500}, {2, 2500, 5000}, {1, 5000, 5500}};
        double[] scores = {0.75, 0.5, 0.5};
        for (int i = 0; i < 3; i++) {
            ScoreRecord lap = summaries.summaries.get(i);
            assertEquals(expected[i][0], lap.level);
            assertEquals(2, summaries.laps.get(i).samples.size());
            assertEquals(expected[i][2] - expected[i][1], lap.duration);
            assertEquals(expected[i][1], lap.startTime);
            assertEquals(expected[i][2], lap.endTime);
            assertEquals(scores[i], lap.score, 1e-9);
        }
    }
}
