/*
 * Adds and removes callbacks that receive location fixes.
 */
package com.android.apex.location;

public interface LocationSource {
    void removeListener(LocationCallback callback);

    void addListener(LocationCallback callback);
}
