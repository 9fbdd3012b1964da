/*
 * Checks TrackInfo's "$TRAK" command strings, TrackInfoBuilder's rules for completeness and the
 * Parcel round trip through TrackParcel. The constructor takes an id, a name and the start-line
 * ends as latitude/longitude pairs; four more numbers add a finish line, which makes the track
 * P2P.
 */
package com.android.apex.packet.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.android.apex.packet.track.TrackInfo.TrackInfoBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final TrackInfo START_ONLY = new TrackInfo("id1", "Oval", 51.5, -1.25, 51.5001, -1.2501);
    private static final TrackInfo P2P = new TrackInfo("id2", "Hill", 51.5, -1.25, 51.5001, -1.2501,
            52.125, 1.5, 52.1251, 1.5001);

    @Test
    public void commandsPutLongitudeBeforeLatitude() {
        // Commands 1 to 4 give longitude, latitude, longitude, latitude with six decimals, padded
        // to 9 characters. So 1.5 becomes " 1.500000", while -1.25 becomes "-1.250000" with no
        // pad.
        String[] start = {"$TRAK,1,-1.250000,", "$TRAK,2,51.500000,", "$TRAK,3,-1.250100,", "$TRAK,4,51.500100,"};
        assertArrayEquals(start, START_ONLY.getStartCommands());
        // Without finish points there are no finish commands and the track is not P2P.
        assertEquals(0, START_ONLY.getFinishCommands().length);
        assertFalse(START_ONLY.isP2P());

        assertArrayEquals(start, P2P.getStartCommands());
        assertArrayEquals(new String[]{"$TRAK,1, 1.500000,", "$TRAK,2,52.125000,", "$TRAK,3, 1.500100,",
                "$TRAK,4,52.125100,"}, P2P.getFinishCommands());
        assertTrue(P2P.isP2P());
    }

    @Test
    public void commandsKeepTheDecimalPointInAnyLocale() {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma, yet the command must still use '.'.
        // finally restores the locale for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("$TRAK,2,51.500000,", new TrackInfo("id", "Oval", 51.5, -1.25, 51.5, -1.25).getStartCommands()[1]);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void builderNeedsAnIdAndTheStartLine() {
        TrackInfoBuilder builder = new TrackInfoBuilder(P2P);
        assertEquals(P2P, builder.build().get());

        // Clearing one finish coordinate drops the whole finish line instead of failing the build.
        builder.rightFinishLon = null;
        assertEquals(new TrackInfo("id2", "Hill", 51.5, -1.25, 51.5001, -1.2501), builder.build().get());

        // A null name builds with an empty name.
        builder.trackName = null;
        assertEquals("", builder.build().get().trackName);

        // A missing start coordinate or an empty id gives an empty result.
        builder.rightStartLat = null;
        assertFalse(builder.build().isPresent());

        builder = new TrackInfoBuilder(START_ONLY);
        builder.trackId = "";
        assertFalse(builder.build().isPresent());
    }

    @Test
    public void parcelRoundTrip() {
        for (TrackInfo track : new TrackInfo[]{START_ONLY, P2P}) {
            Parcel parcel = Parcel.obtain();
            new TrackParcel(track).writeToParcel(parcel, 0);
            // The position is rewound to 0 so that reading starts at the first written value.
            parcel.setDataPosition(0);
            assertEquals(track, TrackParcel.CREATOR.createFromParcel(parcel).toTrackInfo());
            parcel.recycle();
        }
    }
}
