/*
 * Builds one instance of each component from an Android context and handler, and every getter
 * returns that same instance. The connector is created first because the session manager takes it,
 * together with the session storage, in its constructor.
 */
package com.android.apex.control.impl;

import android.content.Context;
import android.os.Handler;

import com.android.apex.ble.AppComponents;
import com.android.apex.ble.PermissionChecker;
import com.android.apex.ble.ServiceConnector;
import com.android.apex.ble.SessionManager;
import com.android.apex.ble.SessionStorage;

public class AppComponentsImpl implements AppComponents {
    final ServiceConnectorImpl connector;
    final SessionStorageImpl sessionStorage;
    final SessionManagerImpl sessionManager;
    final PermissionCheckerImpl permissions;

    public AppComponentsImpl(Context context, Handler handler) {
        // Creating the connector acquires its wake lock at once, before any bind call is made.
        connector = ServiceConnectorImpl.create(context, handler);
        sessionStorage = new SessionStorageImpl();
        sessionManager = new SessionManagerImpl(sessionStorage, connector);
        permissions = new PermissionCheckerImpl(context);
    }

    @Override
    public SessionStorage getSessionStorage() {
        return sessionStorage;
    }

    @Override
    public ServiceConnector getConnector() {
        return connector;
    }

    @Override
    public PermissionChecker getPermissions() {
        return permissions;
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
