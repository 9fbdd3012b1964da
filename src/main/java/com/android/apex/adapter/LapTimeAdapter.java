/*
 * Shows ScoreRecords as rows with a lap label, formatted duration, score percent and a background
 * color taken from the record. With showLapDeltas on, the level of the last record in the list
 * decides which rows are labelled "IN"; level 0 is "OUT" and any other level shows its number.
 * addLap appends to the current list and setLaps swaps in the caller's list itself. Neither method
 * notifies the view.
 */
package com.android.apex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.apex.packet.track.ScoreRecord;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;
import java.util.List;

public class LapTimeAdapter extends BaseAdapter {
  private final boolean showLapDeltas;
  private List<ScoreRecord> laps = new ArrayList<>();

  private LayoutInflater inflater;

  public LapTimeAdapter(Context context, boolean showLapDeltas) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.showLapDeltas = showLapDeltas;
  }

  public void addLap(ScoreRecord record) {
    laps.add(record);
  }

  /**
   * Keeps the caller's list by reference, so later changes to that list appear in the adapter, and
   * addLap then appends to it.
   */
  public void setLaps(List<ScoreRecord> laps) {
    this.laps = laps;
  }

  @Override
  public int getCount() {
    return laps.size();
  }

  @Override
  public Object getItem(int position) {
    return laps.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    final LapViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.list_item_lap_times, parent, false);
      holder = new LapViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (LapViewHolder) view.getTag();
    }

    final int lastLevel;

    // getView is only asked for positions within getCount, so the list has at least one element
    // when the last record is read here.
    if (showLapDeltas && laps != null) {
      lastLevel = laps.get(laps.size() - 1).level;
    } else {
      // -1 is used as the value that marks no row as "IN".
      lastLevel = -1;
    }

    holder.bind(laps.get(position), lastLevel);

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  private static class LapViewHolder {
    final TextView lapNumberView;
    final TextView lapTimeView;
    final TextView lapScoreView;
    final View rowView;

    LapViewHolder(View view) {
      lapNumberView = view.findViewById(R.id.lapNumber);
      lapTimeView = view.findViewById(R.id.lapTime);
      lapScoreView = view.findViewById(R.id.lapScore);
      rowView = view.findViewById(R.id.lapLayout);
    }

    void bind(ScoreRecord record, int lastLevel) {
      final int level = record.level;

      // The "IN" check comes first: with deltas on and levels 0,1,2,3, rows read OUT, 1, 2, IN; if
      // the last level were 0, level-0 rows would read IN rather than OUT.
      lapNumberView.setText(lastLevel == level ? "IN" : (level == 0 ? "OUT" : "" + record.level));
      lapTimeView.setText(record.formatDuration());
      lapScoreView.setText(record.formatScorePercent());
      rowView.setBackgroundColor(record.getColor());
    }
  }
}
