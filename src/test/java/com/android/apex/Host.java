/*
 * Supplies the device-side parts a Robolectric run lacks: granted permissions, delivery of service
 * starts that Robolectric only records, and looper time interleaved with real time for the app's
 * background threads. run and runUntil both advance through step, which idles the main looper 50
 * ms, passes every queued start intent to one TrackSessionService controller, and then sleeps 3
 * ms. That controller is static and shared by every call in a test, so reset must run after each
 * test to clear it together with the app's singletons.
 */
package com.android.apex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.apex.bluetooth.GattManager;
import com.android.apex.database.DatabaseHelper;
import com.android.apex.device.MessageDispatcher;
import com.android.apex.location.impl.AndroidLocationSource;
import com.android.apex.session.TrackSessionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Does the host's part of a run: grants what a user would grant, runs the services the app starts
 * (Robolectric does not) and lets the main looper and the app's threads run.
 */
public final class Host {
    /**
     * Created from the first start intent and reused, so later starts reach the same service
     * instance.
     */
    private static ServiceController<TrackSessionService> service;

    private Host() {
    }

    /**
     * The app keeps process-wide singletons in static fields, which outlive one Robolectric test:
     * call this after each test of a class that has several, so the next starts afresh.
     */
    public static void reset() throws Exception {
        // Each pair is a class and the name of a static field that is set to null by reflection. A
        // renamed field makes getDeclaredField throw, and reset passes that on.
        for (Object[] field : new Object[][]{{DatabaseHelper.class, "instance"}, {DatabaseHelper.class, "writableDb"},
                {MessageDispatcher.class, "instance"}, {AndroidLocationSource.class, "instance"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Cleared so GattManager objects from one test are not found by the next.
        GattManager.instances.clear();
        service = null;
    }

    public static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Idles the main looper in steps of 50 ms of its clock, giving the app's own threads real time
     * between steps, and runs each service that was started meanwhile.
     */
    public static void run(Application app, long millis) {
        // Rounds up to whole steps: run(app, 120) steps at t = 0, 50 and 100, so 150 ms of looper
        // clock pass.
        for (long t = 0; t < millis; t += 50) {
            step(app);
        }
    }

    /**
     * Runs until the condition holds; fails after maxMillis of the looper's clock.
     */
    public static void runUntil(Application app, long maxMillis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step, so one that already holds costs no time. With
        // maxMillis 2000 it steps at t = 0 through 2000, 41 steps or 2050 ms, and throws at t =
        // 2050.
        for (long t = 0; !condition.call(); t += 50) {
            if (t > maxMillis) {
                throw new AssertionError("condition not met within " + maxMillis + " ms");
            }
            step(app);
        }
    }

    private static void step(Application app) {
        // idleFor advances the looper clock and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent started;
        // Drains every intent that startService recorded during the idle, in order.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TrackSessionService.class, started).create();
            }
            // Every start is given flags 0 and startId 1.
            service.withIntent(started).startCommand(0, 1);
        }
        try {
            // A short real sleep lets the app's own threads run and post their results before the
            // next step.
            Thread.sleep(3);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
