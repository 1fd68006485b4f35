/*
 * Checks the screen's Bluetooth LE link using GateLock objects that advertise into its scan. It
 * covers which device the screen connects to, how often it opens a connection, what its controls
 * and status show when the link drops, and how turning notifications on or off reaches the lock.
 * The waits go on the screen's status text, because callbacks reach the screen later through the
 * main looper.
 */
package com.elsatec.gateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gatelock.GateLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding, connecting to and losing the lock, and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class GateLockLinkTest {

    @Test
    public void connectsToTheGateLockOnlyAndShowsWhenItDrops() {
        GateLock other = new GateLock("AA:BB:CC:DD:EE:02", "Door Bell", "1111", "2222");
        GateLock lock = new GateLock("AA:BB:CC:DD:EE:01", "Gate Lock", "1111", "2222");
        GateLockScreen screen = Phone.start();
        other.advertise();
        // Once the progress dialog closes, the screen has not connected to the device named Door
        // Bell and still shows Not connected.
        Phone.until(() -> !screen.progress.isShowing());
        assertFalse(other.connected());
        assertEquals("Not connected", Phone.status(screen));

        Phone.connect(screen, lock);
        assertTrue(lock.connected());
        for (int id : Phone.CONTROLS) {
            assertTrue(screen.findViewById(id).isEnabled());
        }
        lock.advertise();
        // A second advertisement while connected opens no new connection: links stays at 1.
        assertEquals(1, lock.links());

        Phone.leaveAndReturn(screen);
        // Leaving the screen closes the link; advertising again after the return opens a second
        // one.
        assertFalse(lock.connected());
        Phone.connect(screen, lock);
        assertEquals(2, lock.links());

        lock.drop();
        Phone.until(() -> "Disconnected".equals(Phone.status(screen)));
        for (int id : Phone.CONTROLS) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
    }

    @Test
    public void turnsNotificationsOnAndOffThroughTheDescriptor() {
        GateLock lock = new GateLock("AA:BB:CC:DD:EE:01", "Gate Lock", "1111", "2222");
        GateLockScreen screen = Phone.connect(lock);

        // Each call returns true, and the lock's notifying follows the value written to the answer
        // characteristic's client configuration descriptor.
        assertTrue(screen.setCharacteristicNotification(GateLock.SERVICE, GateLock.ANSWER, true));
        assertTrue(lock.notifying());
        assertTrue(screen.setCharacteristicNotification(GateLock.SERVICE, GateLock.ANSWER, false));
        assertFalse(lock.notifying());
    }
}
