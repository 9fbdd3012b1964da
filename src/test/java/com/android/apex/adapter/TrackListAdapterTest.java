/*
 * Checks how TrackListAdapter lays out its sections and reacts to clicks, using the Robolectric
 * application as context. Every adapter holds the tracks A and B under "Tracks", plus an optional
 * favourites list shown under "Nearby Tracks". rows() renders every position, writes down what
 * each one shows, and clicks each track row. Each click reaches onTrackClicked, so clicked fills
 * in display order and can be compared with the rendered order. clicked and parent belong to the
 * test instance, so each test starts with an empty click list.
 */
package com.android.apex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.apex.packet.track.TrackInfo;
import com.deftdynamics.kylekubik.apexapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
    private static final TrackInfo A = track("A");
    private static final TrackInfo B = track("B");
    private static final TrackInfo NEAR = track("Near");
    private final List<TrackInfo> clicked = new ArrayList<>();
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * id and name are the same string, and the four coordinates are fixed, so only the name tells
     * tracks apart.
     */
    private static TrackInfo track(String name) {
        return new TrackInfo(name, name, 1, 2, 3, 4);
    }

    /**
     * favorites becomes the nearby section; the tests use null or an empty list when that section
     * should be absent.
     */
    private TrackListAdapter adapter(boolean showInfo, List<TrackInfo> favorites) {
        return new TrackListAdapter(showInfo, RuntimeEnvironment.getApplication(), "Tracks", Arrays.asList(A, B),
                "Nearby Tracks", favorites, new TrackListAdapter.TrackActionListener() {
                    @Override
                    public void onInfoClicked(TrackInfo track) {
                    }

                    @Override
                    public void onTrackClicked(TrackInfo track) {
                        clicked.add(track);
                    }
                });
    }

    /** The header title or the track name shown at each position; clicks each track row. */
    private String rows(TrackListAdapter adapter) {
        StringBuilder out = new StringBuilder();
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, parent);
            // The tests take view type 1 to be a section header; any other type is a track row.
            if (adapter.getItemViewType(position) == 1) {
                out.append('[').append(((TextView) row.findViewById(R.id.trackNameHeader)).getText()).append(']');
            } else {
                out.append(((TextView) row.findViewById(R.id.trackName)).getText()).append(' ');
                // The row's click handler calls the listener built in adapter(), which appends the
                // track to clicked.
                row.performClick();
            }
        }
        return out.toString();
    }

    @Test
    public void withoutNearbyTheOnlyHeaderIsTracks() {
        TrackListAdapter adapter = adapter(true, Collections.<TrackInfo>emptyList());
        // Two tracks plus the single "Tracks" header gives 3 positions.
        assertEquals(3, adapter.getCount());
        assertEquals("[Tracks]A B ", rows(adapter));
        assertEquals(Arrays.asList(A, B), clicked);
    }

    @Test
    public void nearbySectionComesFirstWithItsOwnHeader() {
        TrackListAdapter adapter = adapter(true, Collections.singletonList(NEAR));
        // Nearby header, NEAR, Tracks header, A, B gives 5 positions, so getItem(1) is NEAR and
        // getItem(4) is B.
        assertEquals(5, adapter.getCount());
        assertEquals("[Nearby Tracks]Near [Tracks]A B ", rows(adapter));
        assertEquals(Arrays.asList(NEAR, A, B), clicked);
        assertSame(NEAR, adapter.getItem(1));
        assertSame(B, adapter.getItem(4));
    }

    @Test
    public void infoButtonHiddenWhenNotShown() {
        // With null favourites there is no nearby section, so position 0 is the header and
        // position 1 is track A's row.
        assertEquals(View.GONE, adapter(false, null).getView(1, null, parent).findViewById(R.id.info).getVisibility());
        assertEquals(View.VISIBLE, adapter(true, null).getView(1, null, parent).findViewById(R.id.info).getVisibility());
    }
}
