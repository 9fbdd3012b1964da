/*
 * Renders a list of MainMenuItem entries, each with a title, a subtitle, an icon drawn over a
 * background resource, an optional arrow and a highlight state. Rows are recycled, but the views
 * are looked up with findViewById on every bind instead of through a holder. The item list is held
 * by reference from the constructor.
 */
package com.android.apex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apex.util.MainMenuItem;
import com.deftdynamics.kylekubik.apexapp.R;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter {
  private final ArrayList<MainMenuItem> menuItems;
  private final LayoutInflater inflater;

  public MainMenuAdapter(Context ctx, ArrayList<MainMenuItem> menuItems) {
    this.menuItems = menuItems;
    this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return menuItems.size();
  }

  @Override
  public Object getItem(int position) {
    return menuItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = inflater.inflate(
          R.layout.list_item_main_menu, parent, false);
    }

    final TextView titleView = view.findViewById(R.id.menuTitle);
    final TextView subtitleView = view.findViewById(R.id.menuSubtitle);
    final ImageView imageView = view.findViewById(R.id.menuImage);
    final ImageView arrowView = view.findViewById(R.id.menuArrow);
    final View menuContainer = view.findViewById(R.id.menuContainer);

    final MainMenuItem item = (MainMenuItem) getItem(position);

    titleView.setText(item.title);
    subtitleView.setText(item.subtitle);
    imageView.setBackgroundResource(item.backgroundRes);
    imageView.setImageResource(item.imageRes);

    // Both branches set visibility because a recycled row keeps the state left by the item it
    // showed before.
    if (!item.showArrow) {
      arrowView.setVisibility(View.INVISIBLE);
    } else {
      arrowView.setVisibility(View.VISIBLE);
    }

    if (!item.highlighted) {
      // 0x22000000 is ARGB black at alpha 0x22 (about 13%), shading rows that are not highlighted;
      // highlighted rows stay transparent.
      menuContainer.setBackgroundColor(0x22000000);
    } else {
      menuContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    return view;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
}
