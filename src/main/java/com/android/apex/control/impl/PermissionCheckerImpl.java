/*
 * Answers each permission query by asking ContextCompat whether the stored context holds the
 * matching Android permission and comparing the result with PERMISSION_GRANTED.
 */
package com.android.apex.control.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.android.apex.ble.PermissionChecker;

public class PermissionCheckerImpl implements PermissionChecker {
    private final Context context;
    public PermissionCheckerImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean hasCoarseLocationPermission() {
        // Nothing is cached, so a permission granted or revoked while the app runs shows up on the
        // next call.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
