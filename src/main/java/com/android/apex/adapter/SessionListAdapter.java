/*
 * Lists recorded sessions, each row showing the track name and the record timestamp formatted by
 * TimeFormat.formatDate. It starts with an empty list, and setSessions swaps in the caller's list
 * by reference without notifying the view. Rows are recycled through a tag-held SessionViewHolder.
 */
package com.android.apex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.apex.packet.track.TrackRecord;
import com.android.apex.util.TimeFormat;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;
import java.util.List;

public class SessionListAdapter extends BaseAdapter {
  private List<TrackRecord> sessions = new ArrayList<>(0);
  private LayoutInflater inflater;

  public SessionListAdapter(Context context) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Stores the list itself, so changes the caller makes to it later show through after the view is
   * next refreshed.
   */
  public void setSessions(List<TrackRecord> sessions) {
    this.sessions = sessions;
  }

  @Override
  public int getCount() {
    return sessions.size();
  }

  @Override
  public Object getItem(int position) {
    return sessions.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressWarnings("ConstantConditions")
  @SuppressLint("ViewHolder")
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    final SessionViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.list_item_sessions, parent, false);
      holder = new SessionViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (SessionViewHolder) view.getTag();
    }

    holder.bind(sessions.get(position));

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  private final static class SessionViewHolder {
    final TextView trackView;
    final TextView dateTimeView;

    SessionViewHolder(View view) {
      trackView = view.findViewById(R.id.sessionTrack);
      dateTimeView = view.findViewById(R.id.sessionDateTime);
    }

    void bind(TrackRecord record) {
      // Requires record.track to be non-null.
      trackView.setText(record.track.trackName);
      dateTimeView.setText(TimeFormat.formatDate(record.timestamp));
    }
  }
}
