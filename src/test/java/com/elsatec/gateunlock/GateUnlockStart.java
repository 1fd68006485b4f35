package com.elsatec.gateunlock;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import gatelock.GateLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): GateLockScreen under Robolectric on a phone with Bluetooth on, Bluetooth LE
 * and location permission, with the stand-in Gate Lock advertising; prints what the screen shows.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GateUnlockStart {

    @Test
    public void start() {
        GateLock lock = new GateLock("AA:BB:CC:DD:EE:01", "Gate Lock", "1234", "5678");
        GateLockScreen screen = Phone.start();
        show(screen, "started");
        lock.advertise();
        Phone.until(() -> !screen.progress.isShowing());
        show(screen, "lock advertised");
    }

    private static void show(GateLockScreen screen, String when) {
        System.out.println("GateUnlock, " + when + ": " + ((TextView) screen.findViewById(R.id.txtStatus)).getText()
                + " " + Phone.status(screen) + (screen.progress.isShowing() ? " (progress: " + shadowOf(screen.progress).getMessage() + ")" : ""));
        for (int id : Phone.CONTROLS) {
            System.out.println("  " + screen.getResources().getResourceEntryName(id) + ": "
                    + (screen.findViewById(id).isEnabled() ? "enabled" : "disabled"));
        }
    }
}
