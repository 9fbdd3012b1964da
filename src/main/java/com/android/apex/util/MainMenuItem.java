/*
 * Holds the immutable data for one main menu row: title, subtitle, background and image resources,
 * and whether an arrow is shown and the row is highlighted.
 */
package com.android.apex.util;

/**
 * One row of the main menu list, as MainMenuAdapter shows it.
 */
public class MainMenuItem {
  public final String title;
  public final String subtitle;
  public final int backgroundRes;
  public final int imageRes;
  public final boolean showArrow;
  public final boolean highlighted;

  public MainMenuItem(String title, String subtitle, int backgroundRes, int imageRes, boolean showArrow, boolean highlighted) {
    this.title = title;
    this.subtitle = subtitle;
    this.backgroundRes = backgroundRes;
    this.imageRes = imageRes;
    this.showArrow = showArrow;
    this.highlighted = highlighted;
  }
}
