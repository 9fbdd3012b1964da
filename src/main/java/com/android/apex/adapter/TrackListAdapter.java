/*
 * Lays out tracks in one or two sections, each headed by a title row. With F favorites present,
 * position 0 is the firstSectionTitle header, positions 1..F are favorites, F+1 is the
 * sectionTitle header, and the tracks follow; without favorites there is one sectionTitle header
 * and then the tracks. getItemViewType marks headers as 1 and track rows as 0, getTrackAt turns a
 * list position into an index inside its section, and getView inflates the matching layout. Track
 * rows get click listeners once, at inflation, and these read the TrackInfo that bind stores in
 * the name view's tag, so a recycled row reports the track it currently shows.
 */
package com.android.apex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apex.packet.track.TrackInfo;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.List;

public class TrackListAdapter extends BaseAdapter {
  private final String firstSectionTitle;
  private final List<TrackInfo> tracks;
  private final List<TrackInfo> favorites;
  private final String sectionTitle;
  private final TrackActionListener listener;
  private final LayoutInflater inflater;
  private final boolean showInfoButton;

  /**
   * This constructor always shows the info button; the other one lets the caller choose.
   */
  public TrackListAdapter(Context context, String sectionTitle, List<TrackInfo> tracks, String firstSectionTitle, List<TrackInfo> favorites, TrackActionListener listener) {
    this.showInfoButton = true;

    this.sectionTitle = sectionTitle;
    this.tracks = tracks;
    this.firstSectionTitle = firstSectionTitle;
    this.favorites = favorites;

    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.listener = listener;
  }

  public TrackListAdapter(boolean showInfoButton, Context context, String sectionTitle, List<TrackInfo> tracks, String firstSectionTitle, List<TrackInfo> favorites, TrackActionListener listener) {
    this.showInfoButton = showInfoButton;
    this.sectionTitle = sectionTitle;
    this.tracks = tracks;
    this.firstSectionTitle = firstSectionTitle;
    this.favorites = favorites;

    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.listener = listener;
  }

  /**
   * Header positions (0, and F+1 when favorites exist) map to index -1, so only track-row
   * positions are valid here and through getItem.
   */
  private TrackInfo getTrackAt(int position) {
    final List<TrackInfo> sectionTracks;
    final int relativePosition;

    if (favorites != null && !favorites.isEmpty()) {
      // Example with 2 favorites: positions 1 and 2 map to favorites 0 and 1, position 3 is the
      // header, and position 4 maps to track 4-2-2=0.
      if (position > favorites.size()) {
        sectionTracks = tracks;
        relativePosition = position - favorites.size() - 2;
      } else {
        sectionTracks = favorites;
        relativePosition = position - 1;
      }
    } else {
      sectionTracks = tracks;
      relativePosition = position - 1;
    }

    return sectionTracks.get(relativePosition);
  }

  @Override
  public TrackInfo getItem(int position) {
    return getTrackAt(position);
  }

  @Override
  public int getCount() {
    //if there are no avaliable tracks we still return 1 to show there
    //isn't any tracks

    int count;

    // Example: 3 tracks and 2 favorites give 3+1+2+1=7 rows; with no favorites and no tracks the
    // count is 1, the lone header.
    if (favorites != null && !favorites.isEmpty()) {
      // + 1 to include list section header
      count = tracks.size() + 1 + favorites.size();
    } else {
      count = tracks.size();
    }

    // plus 1 for the first section heading
    count += 1;

    return count;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    if (favorites == null || favorites.isEmpty()) {
      return position == 0 ? 1 : 0;
    }

    // Headers sit at position 0 and just after the last favorite, at F+1.
    return position == 0 || position == favorites.size() + 1 ? 1 : 0;
  }

  @SuppressWarnings("ConstantConditions")
  @SuppressLint("InflateParams")
  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    final int viewType = this.getItemViewType(position);

    // Because getViewTypeCount returns 2, the framework only hands back a recycled view of the
    // same type, so a header layout is never reused for a track row.
    if (view == null) {
      if (viewType == 1) {
        view = inflater.inflate(R.layout.list_item_tracks_header, parent, false);
      } else {
        view = inflater.inflate(R.layout.list_item_tracks, parent, false);
      final TrackViewHolder holder = new TrackViewHolder(view);
      view.setTag(holder);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reads the track from the tag instead of capturing position, because this listener
          // stays with the view across recycling.
          if (listener != null) {
            final TrackInfo track = (TrackInfo) holder.nameView.getTag();
            listener.onTrackClicked(track);
          }
        }
      });

      if (showInfoButton) {
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              final TrackInfo track = (TrackInfo) holder.nameView.getTag();
              listener.onInfoClicked(track);
            }
          });
        } else {
          // When the info button is hidden, no info listener is attached to it.
          holder.infoButton.setVisibility(View.GONE);
        }
      }
    }

    if (viewType == 0) {
      final TrackViewHolder holder = (TrackViewHolder) view.getTag();
      holder.bind(getTrackAt(position));
    } else {
      final TextView headerView = view.findViewById(R.id.trackNameHeader);
      // Position 0 takes firstSectionTitle only when favorites exist; otherwise every header,
      // including position 0, shows sectionTitle.
      headerView.setText(position == 0 && favorites != null && !favorites.isEmpty() ? firstSectionTitle : sectionTitle);
      // 0x33000000 is ARGB black at alpha 0x33 (about 20%), shading header rows.
      view.findViewById(R.id.trackHeaderContainer).setBackgroundColor(0x33000000);
    }

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Callbacks for a tap on a track row or on its info button, each given the track bound to that
   * row.
   */
  public interface TrackActionListener {
    void onInfoClicked(TrackInfo track);

    void onTrackClicked(TrackInfo track);
  }

  private static class TrackViewHolder {
    public final TextView nameView;
    public final ImageView infoButton;

    TrackViewHolder(View view) {
      this.nameView = view.findViewById(R.id.trackName);
      this.infoButton = view.findViewById(R.id.info);
    }

    void bind(TrackInfo track) {
      this.nameView.setText(track.trackName);
      // The tag carries the bound track to the click listeners set up when the row was inflated.
      this.nameView.setTag(track);
    }
  }
}
