/*
 * Opens a URL in whatever app handles ACTION_VIEW. A null activity, a null or empty URL, or any
 * thrown exception makes the call a no-op.
 */
package com.android.apex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class LinkUtils {
  public static void openUrl(Activity activity, String url) {
    if((activity != null) && (url != null) && !url.isEmpty()) {
      try {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
      } catch (Exception e) {
      }
    }
  }
}
