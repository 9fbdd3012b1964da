/*
 * Shows a menu of five fixed items in a ListView. A click is dispatched by list position to the
 * lap-timing screen, the session list or an external web page. On each resume, the track stored in
 * session settings is shown on the select-track button, which opens track selection.
 */
package com.android.apex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.adapter.MainMenuAdapter;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.util.MainMenuItem;
import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;
import java.util.Arrays;

public class MainMenuActivity extends BluetoothActivity {

    private final MainMenuItem startItem = new MainMenuItem("Start", "Live Driving Session", R.drawable.round_button_dark_blue, R.drawable.ic_flag_white, true, true);
    private final MainMenuItem sessionsItem = new MainMenuItem("Sessions", "Review Data", R.drawable.round_button_light_blue, R.drawable.ic_timeline_white, true, true);
    private final MainMenuItem settingsItem = new MainMenuItem("Settings", "Calibrate & Adjust", R.drawable.round_button_dark_blue, R.drawable.ic_settings_white, true, true);
    private final MainMenuItem instructionsItem = new MainMenuItem("Instructions", "Online Help", R.drawable.round_button_dark_blue, R.drawable.ic_help_outline_white, false, true);
    private final MainMenuItem shopItem = new MainMenuItem("Example Shop", "Online Store", R.drawable.round_button_light_blue, R.drawable.ic_flag_white, false, true);
    /**
     * The click switch in onCreate goes by list position, so reordering this list changes what
     * each item opens: 0 opens lap timing, 1 opens sessions, and 3 and 4 open web pages.
     */
    private final ArrayList<MainMenuItem> menuItems = new ArrayList<>(Arrays.asList(startItem, sessionsItem, settingsItem, instructionsItem, shopItem));
    private TextView selectTrackButton;

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if no app does.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        selectTrackButton = (TextView) findViewById(R.id.buttonSelectTrack);

        MainMenuAdapter adapter = new MainMenuAdapter(this, menuItems);

        ListView listView = (ListView) findViewById(R.id.main_menu_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position) {
                    case 1: {
                        Intent intent = new Intent(MainMenuActivity.this, AllSessionsActivity.class);
                        startActivity(intent);
                    } break;
                    case 3: {
                        openUrl("https://vendor.example/getting-started/");
                    } break;
                    case 4: {
                        openUrl("https://vendor.example/product/device-unit/");
                    } break;
                    case 0: {
                        LapTimingActivity.launch(MainMenuActivity.this);
                    } break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so a track picked in TrackSelectionActivity shows on return.
        // With no track stored, the prompt text is shown instead.
        SimpleOptional<TrackInfo> track = bleManager.getSessionStorage().getSession();
        if(track.isPresent()) {
            selectTrackButton.setText(track.get().trackName);
        } else {
            selectTrackButton.setText(R.string.select_a_track);
        }
    }

    /**
     * Its public void signature taking one View is the form Android requires for a method named in
     * a layout onClick attribute.
     */
    public void select_track_button_onClick(View view) {
        Intent intent = new Intent(this, TrackSelectionActivity.class);
        startActivity(intent);
    }
}
