/*
 * Lists stored sessions and opens the session review screen for a tapped row. Each resume clears
 * the list, loads all sessions from the database on the shared database executor, and posts the
 * result back through mainThreadHandler to showSessions. The resumed flag, set in onResume and
 * cleared in onPause, decides whether a loaded list reaches the adapter, while sessions always
 * keeps the last loaded list so taps can index into it.
 */
package com.android.apex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.apex.activity.base.BluetoothActivity;
import com.android.apex.adapter.SessionListAdapter;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.database.SessionDao;
import com.android.apex.packet.track.TrackRecord;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;
import java.util.List;

public class AllSessionsActivity extends BluetoothActivity {
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    Handler mainThreadHandler = new Handler();
    /**
     * True between onResume and onPause; a load that finishes while paused stores its list but
     * leaves the adapter alone.
     */
    boolean resumed = false;
    SessionListAdapter adapter;
    List<TrackRecord> sessions;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AllSessionsActivity.class));
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_all_sessions);
        adapter = new SessionListAdapter(this);

        ((ListView) findViewById(R.id.session_listview)).setAdapter(adapter);

        ((ListView) findViewById(R.id.session_listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes sessions, which matches the adapter's rows because showSessions
                // gives both the same list while resumed.
                TrackRecord track = sessions.get(position);
                SessionReviewActivity.launch(AllSessionsActivity.this, track.name);
            }
        });
    }


    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    protected void onResume() {
        super.onResume();
        resumed = true;
        // Emptying the adapter first keeps stale rows off the screen while the reload runs.
        adapter.setSessions(new ArrayList<TrackRecord>());
        adapter.notifyDataSetChanged();
        loadSessions();
    }


    // Loads the sessions from the db
    private void loadSessions() {
        DatabaseHelper.getExecutor().submit(new Runnable() {
            public void run() {
                // Runs on the executor thread, keeping the database query off the UI thread.
                final List<TrackRecord> loadedSessions = SessionDao.getAllSessions(DatabaseHelper.getDatabase(AllSessionsActivity.this));
                mainThreadHandler.post(new Runnable() {
                    public void run() {
                        showSessions(loadedSessions);
                    }
                });
            }
        });
    }

    private void showSessions(List<TrackRecord> sessions) {
        // Stored even when paused; the next onResume clears the adapter and reloads, so the
        // skipped update is not lost.
        this.sessions = sessions;

        if (resumed) {
            adapter.setSessions(sessions);
            adapter.notifyDataSetChanged();
        }
    }
}
