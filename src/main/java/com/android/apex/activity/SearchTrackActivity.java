/*
 * Lets the user pick a track by name and returns it to the caller as a TrackParcel in the result
 * intent. onCreate installs the search watcher and submits a loader to the database executor. The
 * loader builds allTracks from the bundled CSV tracks followed by the database tracks, copies them
 * into filteredTracks, and posts the adapter setup back to the handler. The adapter shows
 * filteredTracks, which the watcher refills from allTracks on each edit. parseResult reads the
 * same extra key that onTrackClicked writes.
 */
package com.android.apex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.apex.activity.base.BaseActivity;
import com.android.apex.adapter.TrackListAdapter;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.TrackDatabase;
import com.android.apex.packet.track.TrackInfo;
import com.android.apex.packet.track.TrackParcel;
import com.android.apex.util.SimpleOptional;
import com.android.apex.util.TrackCsvReader;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;
import java.util.List;

public class SearchTrackActivity extends BaseActivity implements TrackListAdapter.TrackActionListener {

    ArrayList<TrackInfo> filteredTracks;
    ArrayList<TrackInfo> allTracks;
    TrackListAdapter trackAdapter;
    TextWatcher searchFilter;

    /**
     * Returns a track only for RESULT_OK with a non-null intent that carries the track extra. A
     * cancel, a null intent or a missing extra gives an empty result.
     */
    static public SimpleOptional<TrackInfo> parseResult(int resultCode, Intent resultIntent) {
        if(resultCode == RESULT_OK && resultIntent != null) {
            if (resultIntent.hasExtra("TrackEditActivity.TRACK_INFO")) {
                TrackParcel parcel = resultIntent.getParcelableExtra("TrackEditActivity.TRACK_INFO");
                return SimpleOptional.of(parcel.toTrackInfo());
            } else {
                return SimpleOptional.empty();
            }
        } else {
            return SimpleOptional.empty();
        }
    }


    public static void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SearchTrackActivity.class);
        // The result comes back to the caller's onActivityResult with this requestCode, where
        // parseResult decodes it.
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onInfoClicked(TrackInfo track) {
    }

    @Override
    public void onTrackClicked(TrackInfo track) {
        // Wraps the track in a parcel under the key parseResult reads, then closes the screen with
        // RESULT_OK.
        Intent result = new Intent();
        TrackParcel parcel = new TrackParcel(track);
        result.putExtra("TrackEditActivity.TRACK_INFO", parcel);
        setResult(RESULT_OK, result);
        finish();
    }

    static class TrackListLoader implements Runnable {
        final SearchTrackActivity activity;
        final Context context;
        final ListView listView;

        TrackListLoader(SearchTrackActivity activity, Context context, ListView listView) {
            this.activity = activity;
            this.context = context;
            this.listView = listView;
        }

        @Override
        public void run() {
            // Runs off the main thread. Bundled tracks come first, and database tracks are
            // appended after them.
            List<TrackInfo> dbTracks = TrackDatabase.getAllTracks(DatabaseHelper.getDatabase(activity));
            activity.allTracks = TrackCsvReader.loadBundledTracks(context);
            activity.allTracks.addAll(dbTracks);
            // filteredTracks starts as a full copy, so with empty search text every track is
            // listed.
            activity.filteredTracks = new ArrayList<>(activity.allTracks.size());
            activity.filteredTracks.addAll(activity.allTracks);
            activity.handler.post(new TrackAdapterSetter(this));
        }

        static class TrackAdapterSetter implements Runnable {
            final TrackListLoader loader;

            TrackAdapterSetter(TrackListLoader trackListLoader) {
                loader = trackListLoader;
            }

            @Override
            public void run() {
                // Built on the handler thread. The adapter receives filteredTracks itself, which
                // is the list the watcher edits in place.
                loader.activity.trackAdapter = new TrackListAdapter(false, loader.activity, "Tracks", loader.activity.filteredTracks, "Nearby Tracks", null, loader.activity);
                loader.listView.setAdapter(loader.activity.trackAdapter);
                // Text typed while the tracks were loading filters them now.
                loader.activity.searchFilter.afterTextChanged(((EditText) loader.activity.findViewById(R.id.trackNameEditText)).getText());
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_track);
        // Cancel returns RESULT_CANCELED, which parseResult turns into an empty result.
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();

            }
        });

        EditText editText = (EditText) findViewById(R.id.trackNameEditText);
        searchFilter = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Until the tracks are loaded there is nothing to filter; TrackAdapterSetter
                // applies the text then.
                if (trackAdapter == null) {
                    return;
                }
                // Each pass starts again from the full allTracks, so deleting letters widens the
                // result.
                String text = s.toString();
                filteredTracks.clear();
                filteredTracks.addAll(allTracks);
                if (text != null && !text.isEmpty()) {
                    // Matching is a case-insensitive substring test: the text lag keeps a track
                    // named Lagoon Park but drops one named North Loop.
                    text = text.toLowerCase();
                    filteredTracks.clear();
                    filteredTracks.addAll(allTracks);

                    // Walks backward so that removing index i never shifts an entry that has not
                    // been checked yet.
                    for (int i = filteredTracks.size() - 1; i >= 0; i--) {
                        if (!filteredTracks.get(i).trackName.toLowerCase().contains(text)) {
                            filteredTracks.remove(i);
                        }
                    }
                }
                trackAdapter.notifyDataSetChanged();
            }
        };
        editText.addTextChangedListener(searchFilter);

        final ListView listView = (ListView) findViewById(R.id.searchResultsListView);
        // Load the track list in the background
        DatabaseHelper.getExecutor().submit(new TrackListLoader(this, this, listView));

    }


}
