/*
 * Covers the screen's start-up paths and the parts that need no lock: the views and disabled
 * controls it opens with, the location request and its two results, closing when Bluetooth LE is
 * missing or Bluetooth stays off, the auto-unlock switch in the drawer, and the logo.
 * Phone.prepare sets up the phone before each Robolectric.setupActivity, so each test picks which
 * start-up path runs. Phone.start always uses a phone with everything granted and on.
 */
package com.elsatec.gateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import gatelock.GateLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What the screen does before a lock is found, the auto-unlock switch, and after location is granted. */
@RunWith(RobolectricTestRunner.class)
public class GateLockScreenTest {

    @Test
    public void opensWithItsViewsAndTheControlsDisabled() {
        // Phone.start idles 20 ms with no lock advertising, so the progress dialog is still up and
        // every control is still disabled.
        GateLockScreen screen = Phone.start();
        for (int id : new int[]{R.id.toolbar, R.id.img_elsatec, R.id.txtStatus, R.id.ble_list_devices}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        for (int id : Phone.CONTROLS) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        assertNotNull(screen.getSupportActionBar());
        assertNotNull(screen.findViewById(R.id.nav_view));
        assertTrue(screen.progress.isShowing());
    }

    @Test
    public void asksForLocationAndShowsTheAnswer() {
        // Location is left ungranted, so the screen asks for it at start.
        Phone.prepare(false, true);
        GateLockScreen screen = Robolectric.setupActivity(GateLockScreen.class);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The result goes straight to the screen with the request code it used; no system dialog
        // is answered.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.until(() -> "Permission Granted, Now you can access location data".equals(Phone.snackbar(screen)));
        // The denied result then reaches a screen that has been paused, resumed and connected to a
        // lock, and it still shows its own snackbar.
        Phone.leaveAndReturn(screen);
        Phone.connect(screen, new GateLock("AA:BB:CC:DD:EE:01", "Gate Lock", "1111", "2222"));
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Phone.until(() -> "Permission Denied, You cannot access location data..!".equals(Phone.snackbar(screen)));
    }

    @Test
    public void withoutBluetoothLeSaysSoAndCloses() {
        Phone.prepare(true, true);
        // This has to follow prepare, which turns Bluetooth LE on; without it the screen shows a
        // toast and finishes during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        GateLockScreen screen = Robolectric.setupActivity(GateLockScreen.class);
        assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndClosesWhenRefused() {
        // Location is granted but Bluetooth is off, so the screen asks to enable it.
        Phone.prepare(true, false);
        GateLockScreen screen = Robolectric.setupActivity(GateLockScreen.class);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());

        // Refusing the enable request finishes the screen.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        // Runs the 20 ms of delayed work that Phone.start waits for, here on the finishing screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void autoUnlockSwitchInTheDrawerIsSaved() {
        GateLockScreen screen = Phone.start();
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and idling the looper lets pending work run before
        // the switch is looked up in the first menu item's action view.
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView navigation = screen.findViewById(R.id.nav_view);
        SwitchCompat autoUnlock = navigation.getMenu().getItem(0).getActionView().findViewById(R.id.switchButton);

        autoUnlock.setChecked(true);
        // Each read uses the opposite of the expected value as its default, so the assertion
        // cannot pass on a missing entry.
        assertTrue(Phone.prefs().getBoolean("ischeck", false));
        autoUnlock.setChecked(false);
        assertFalse(Phone.prefs().getBoolean("ischeck", true));
    }

    @Test
    public void logoOpensTheMakersPage() {
        GateLockScreen screen = Phone.start();
        screen.findViewById(R.id.img_elsatec).performClick();
        // The logo starts a view intent whose address uses the http scheme.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http", web.getData().getScheme());
    }
}
