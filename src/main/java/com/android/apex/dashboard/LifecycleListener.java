/*
 * Attach and detach pair that each dashboard button implements.
 */
package com.android.apex.dashboard;

public interface LifecycleListener {
    void register();

    void unregister();
}
