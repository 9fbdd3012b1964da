/*
 * Callback that receives location fixes from a LocationSource.
 */
package com.android.apex.location;

public interface LocationCallback {
    void onLocation(LocationFix location);
}
