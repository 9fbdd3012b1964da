/*
 * Backs a list of discovered devices keyed by address, each paired with its latest RSSI.
 * setDeviceStrength adds or replaces entries, so repeated scan results for one address update a
 * single row, and rows keep first-seen order. getView recycles rows through a tag-held
 * DeviceViewHolder that maps RSSI to one of five signal icons. No mutator calls
 * notifyDataSetChanged, so the list redraws only when the caller notifies it.
 */
package com.android.apex.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apex.util.SimpleOptional;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
  private LayoutInflater inflater;

  private ArrayList<Pair<String, Integer>> devices = new ArrayList<>();

  public DeviceListAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  /**
   * Linear scan by address equality; replacing keeps the row's position, and an unknown address is
   * appended at the end.
   */
  public void setDeviceStrength(String address, int rssi) {
    for (int i = 0; i < devices.size(); i++) {
      if (devices.get(i).first.equals(address)) {
        devices.set(i, new Pair<>(address, rssi));
        return;
      }
    }

    devices.add(new Pair<>(address, rssi));
  }

  public void clear() {
    devices.clear();
  }

  /**
   * Bounds-checked so a bad position yields empty instead of throwing, unlike getItem.
   */
  public SimpleOptional<String> getDeviceName(int position) {
    if (devices.isEmpty() || position < 0 || position >= devices.size()) {
      return SimpleOptional.empty();
    }
    return SimpleOptional.of(devices.get(position).first);
  }

  @Override
  public int getCount() {
    return devices.size();
  }

  @Override
  public Object getItem(int position) {
    return devices.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position, not anything derived from the device.
    return position;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public View getView(int position, View view, ViewGroup parent) {
    final DeviceViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.list_item_devices, parent, false);
      holder = new DeviceViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (DeviceViewHolder) view.getTag();
    }

    holder.bind(devices.get(position));

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  public static final class DeviceViewHolder {
    final TextView nameView;
    final ImageView strengthImage;

    public DeviceViewHolder(View view) {
      this.nameView = view.findViewById(R.id.deviceName);
      // Every row shows the same fixed label; the address is only available through getDeviceName.
      this.nameView.setText("APEX Pro");
      this.strengthImage = view.findViewById(R.id.deviceStrengthImage);
    }

    public void bind(Pair<String, Integer> device) {
      this.nameView.setText("APEX Pro");

      // Unboxes the stored Integer.
      int rssi = device.second;

      // Comparisons are strict, so a boundary value falls into the weaker band: -48 gives 3 bars,
      // -60 gives 2, -90 gives 0, -50 gives 3.
      if (rssi > -48) {
        this.strengthImage.setImageResource(R.drawable.signalstrength4);
      } else if (rssi > -60) {
        this.strengthImage.setImageResource(R.drawable.signalstrength3);
      } else if (rssi > -72) {
        this.strengthImage.setImageResource(R.drawable.signalstrength2);
      } else if (rssi > -90) {
        this.strengthImage.setImageResource(R.drawable.signalstrength1);
      } else {
        this.strengthImage.setImageResource(R.drawable.signalstrength0);
      }
    }
  }
}
