/*
 * Gives access to the shared storage, connector, permission and session objects.
 */
package com.android.apex.ble;

public interface AppComponents {

    SessionStorage getSessionStorage();

    ServiceConnector getConnector();

    PermissionChecker getPermissions();

    SessionManager getSessionManager();
}
