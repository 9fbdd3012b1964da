/*
 * Checks the main menu: each list position starts the expected activity or view intent, or
 * nothing. The select-track label opens track selection and, after the screen restarts, shows the
 * track stored in session storage. tap builds a row through the adapter, clicks it and takes the
 * next started intent from the shadow activity, so each check sees only the intent its own click
 * produced.
 */
package com.android.apex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apex.activity.AllSessionsActivity;
import com.android.apex.activity.LapTimingActivity;
import com.android.apex.activity.MainMenuActivity;
import com.android.apex.activity.TrackSelectionActivity;
import com.android.apex.packet.track.TrackInfo;
import com.deftdynamics.kylekubik.apexapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The main menu's items, its select-track button and its label of the selected track.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Test
    public void menuItemsOpenTheirScreensAndTheLabelShowsTheSelectedTrack() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        ShadowActivity shadow = shadowOf(menu);
        TextView label = menu.findViewById(R.id.buttonSelectTrack);
        // Before a track is chosen, the label shows the select_a_track string.
        assertEquals(menu.getString(R.string.select_a_track), label.getText().toString());

        ListView list = menu.findViewById(R.id.main_menu_listview);
        assertEquals(LapTimingActivity.class.getName(), tap(list, 0, shadow).getComponent().getClassName());
        assertEquals(AllSessionsActivity.class.getName(), tap(list, 1, shadow).getComponent().getClassName());
        // Position 2 starts nothing, so the shadow returns null.
        assertNull(tap(list, 2, shadow));
        Intent instructions = tap(list, 3, shadow);
        // Positions 3 and 4 open web pages with ACTION_VIEW, and only the action and the data
        // string are compared.
        assertEquals(Intent.ACTION_VIEW, instructions.getAction());
        assertEquals("https://vendor.example/getting-started/", instructions.getDataString());
        assertEquals("https://vendor.example/product/device-unit/", tap(list, 4, shadow).getDataString());

        label.performClick();
        assertEquals(TrackSelectionActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Back from the track selection with a track picked.
        ApexApplication.getRepository().getSessionStorage().setSession(new TrackInfo("Road America", "Road America", 43.797855, -87.989691, 43.797855, -87.989511));
        // Restarting and resuming the activity makes the label show the stored track.
        controller.pause().stop().restart().resume();
        assertEquals("Road America", label.getText().toString());
    }

    private static Intent tap(ListView list, int position, ShadowActivity shadow) {
        // getView with a null convertView builds a fresh row. The position is also passed as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadow.getNextStartedActivity();
    }
}
