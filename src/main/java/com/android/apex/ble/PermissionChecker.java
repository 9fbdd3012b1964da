/*
 * Reports whether storage, coarse location and fine location permissions are held.
 */
package com.android.apex.ble;

public interface PermissionChecker {
    boolean hasStoragePermission();

    boolean hasCoarseLocationPermission();

    boolean hasFineLocationPermission();
}
