package com.elsatec.gateunlock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import gatelock.GateLock;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part, as a phone with Bluetooth LE plays it: shared by the start and the tests. */
final class Phone {
    static final int[] CONTROLS = {R.id.imgUnlock, R.id.btnUnLockScreen, R.id.btnChangeMasterKey, R.id.btnChangeRegularKey};

    private Phone() {
    }

    /** Bluetooth LE present, location permission as given, Bluetooth on or off. */
    static void prepare(boolean locationGranted, boolean bluetoothOn) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(bluetoothOn);
    }

    /** Starts the screen on a ready phone and lets its delayed scan begin. */
    static GateLockScreen start() {
        prepare(true, true);
        ActivityController<GateLockScreen> screen = Robolectric.buildActivity(GateLockScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return screen.get();
    }

    /** Starts the screen and lets the lock advertise into its scan, until the screen shows it connected. */
    static GateLockScreen connect(GateLock lock) {
        GateLockScreen screen = start();
        connect(screen, lock);
        return screen;
    }

    /** Lets the lock advertise into the screen's scan, until the screen shows it connected. */
    static void connect(GateLockScreen screen, GateLock lock) {
        lock.advertise();
        until(() -> "Connected".equals(status(screen)));
    }

    /** The user leaves the screen (the browser, another app) and comes back to it. */
    static void leaveAndReturn(GateLockScreen screen) {
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(screen);
        phone.callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The screen's own preferences. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GateLockScreen.MyPREFERENCES, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done holds; the app hands some work to threads of its own. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the screen did not get there");
    }

    /** The connection status that the screen shows. */
    static String status(GateLockScreen screen) {
        return ((TextView) screen.findViewById(R.id.ble_list_devices)).getText().toString();
    }

    /** The text of the newest snackbar on the screen, or null. */
    static String snackbar(GateLockScreen screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        TextView text = content.getChildAt(content.getChildCount() - 1)
                .findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for the key dialog with this hint, types the key and presses the given button. */
    static void answer(String hint, String key, int button) {
        until(() -> hint.equals(hint()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_key)).setText(key);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(String hint, String key) {
        answer(hint, key, DialogInterface.BUTTON_POSITIVE);
    }

    /** The hint of the newest key dialog that is showing, or null. */
    static String hint() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View hint = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.hintText);
        return hint == null ? null : ((TextView) hint).getText().toString();
    }
}
