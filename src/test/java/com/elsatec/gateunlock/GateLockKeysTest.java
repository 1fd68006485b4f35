/*
 * Each test connects the screen to a GateLock with master key 1234 and regular key 5678, then taps
 * controls or answers key dialogs through Phone. It then waits in see until the screen's snackbar
 * shows the expected text and its progress dialog has closed. Results are checked on both sides:
 * lock.openings() counts only accepted regular keys, and the screen's preferences hold the saved
 * keys. These are the same preferences the screen reads, so writing a key there before a tap
 * decides what the screen sends.
 */
package com.elsatec.gateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import gatelock.GateLock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Unlocking and changing the keys, through the screen's dialogs and the stand-in lock (master 1234, regular 5678). */
@RunWith(RobolectricTestRunner.class)
public class GateLockKeysTest {
    /**
     * Hints of the dialogs in the order changeKey answers them: the proof of the master key first,
     * then the new key, then its confirmation.
     */
    private static final String[] MASTER_KEY_DIALOGS = {"Enter Previous Master Key", "Enter New Master Key below", "Confirm New Master Key"};
    private static final String[] REGULAR_KEY_DIALOGS = {"Enter Master Key", "Enter New Regular Key", "Confirm New Regular Key"};
    private final GateLock lock = new GateLock("AA:BB:CC:DD:EE:01", "Gate Lock", "1234", "5678");
    private final SharedPreferences prefs = Phone.prefs();
    private GateLockScreen screen;

    @Test
    public void unlocksWithTheSavedRegularKeyOnly() {
        connect();
        // With no regular key saved yet, the screen reports the same error as for a wrong key, and
        // the lock does not open.
        tapAndSee(R.id.imgUnlock, "Error: Invalid Regular key");
        assertEquals(0, lock.openings());

        unlockWith("5678", "Unlocked");
        assertEquals(1, lock.openings());

        // 5679 differs from 5678 only in its second byte (79 against 78), so the lock takes the
        // first write and refuses the second; the count stays at 1.
        unlockWith("5679", "Error: Invalid Regular key");
        assertEquals(1, lock.openings());
    }

    @Test
    public void enteredRegularKeyIsCheckedSavedAndSent() {
        connect();
        screen.findViewById(R.id.btnUnLockScreen).performClick();
        // The screen rejects a two-digit key with a dialog titled Error; after OK the key dialog
        // shows again, and the next answer waits for it.
        Phone.answer("Enter Regular Key", "56");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.answer("Enter Regular Key", "5678");
        see("Regular key accepted");
        // The accepted key is saved under rk_pref_key and sent at once, so the lock opens without
        // a further tap.
        assertEquals("5678", prefs.getString(GateLockScreen.rk_pref_key, null));
        assertEquals(1, lock.openings());

        screen.findViewById(R.id.btnUnLockScreen).performClick();
        // Cancelling an empty dialog ends with its own message, not the invalid-key error.
        Phone.answer("Enter Regular Key", "", DialogInterface.BUTTON_NEGATIVE);
        see("Error: Key not inserted");
    }

    @Test
    public void changesTheMasterKeyAfterTheLockProvesTheOldOne() {
        connect();
        // The proof 1234 matches the lock's master key, so the lock then stores 4321 as its new
        // master key.
        changeKey(R.id.btnChangeMasterKey, MASTER_KEY_DIALOGS, "1234", "4321", "4321");
        see("Master key changed");

        // Only one dialog is answered here: the lock now holds 4321, so the old key 1234 is
        // refused and no new-key dialog follows.
        changeKey(R.id.btnChangeMasterKey, MASTER_KEY_DIALOGS, "1234");
        see("Error: Invalid Master key");

        changeKey(R.id.btnChangeMasterKey, MASTER_KEY_DIALOGS, "4321", "1111", "2222");
        see("New Master keys don't match");
        // The mismatched 1111 and 2222 leave the saved master key at 4321, the value saved by the
        // first change.
        assertEquals("4321", prefs.getString(GateLockScreen.mk_pref_key, null));
    }

    @Test
    public void changesTheRegularKeyWithTheSavedMasterKey() {
        prefs.edit().putString(GateLockScreen.mk_pref_key, "1234").putString(GateLockScreen.rk_pref_key, "5678").commit();
        connect();
        // 4321 is not the lock's master key (1234), so the change stops after the proof.
        changeKey(R.id.btnChangeRegularKey, REGULAR_KEY_DIALOGS, "4321");
        see("Error: Invalid Master key");

        changeKey(R.id.btnChangeRegularKey, REGULAR_KEY_DIALOGS, "1234", "8765", "8765");
        see("Regular key changed");
        // Tapping unlock now opens the lock, which shows that the screen saved 8765 and the lock
        // stored it.
        tapAndSee(R.id.imgUnlock, "Unlocked");
        assertEquals(1, lock.openings());

        // The old key 5678, saved again here, is refused once the lock holds 8765.
        unlockWith("5678", "Error: Invalid Regular key");
        assertEquals(1, lock.openings());

        changeKey(R.id.btnChangeRegularKey, REGULAR_KEY_DIALOGS, "1234", "1111", "2222");
        see("New Regular keys don't match");
        // Still 5678, written by unlockWith above: mismatched new keys are not saved.
        assertEquals("5678", prefs.getString(GateLockScreen.rk_pref_key, null));
    }

    @Test
    public void autoUnlockOpensOnConnection() {
        // With the ischeck switch on and a key saved, connecting alone opens the lock, with no
        // tap.
        prefs.edit().putBoolean("ischeck", true).putString(GateLockScreen.rk_pref_key, "5678").commit();
        connect();
        see("Unlocked");
        assertEquals(1, lock.openings());
    }

    private void connect() {
        screen = Phone.connect(lock);
    }

    /** Taps a change-key control and types the keys into its dialogs, in turn: the proof, the new key, its confirmation. */
    private void changeKey(int control, String[] dialogs, String... keys) {
        // The loop stops after keys.length answers, so passing only the proof answers just the
        // first dialog; each answer first waits for its dialog's hint.
        screen.findViewById(control).performClick();
        for (int i = 0; i < keys.length; i++) {
            Phone.answer(dialogs[i], keys[i]);
        }
    }

    private void unlockWith(String savedKey, String message) {
        // The screen sends whatever key is saved at the time of the tap, so writing it first picks
        // the key that is tried.
        prefs.edit().putString(GateLockScreen.rk_pref_key, savedKey).commit();
        tapAndSee(R.id.imgUnlock, message);
    }

    private void tapAndSee(int control, String message) {
        screen.findViewById(control).performClick();
        see(message);
    }

    /** The message shows, and the progress dialog is gone: the lock has answered the last write. */
    private void see(String message) {
        // Phone.until fails the test if this does not hold within 250 rounds of idling the looper
        // and sleeping 20 ms.
        Phone.until(() -> message.equals(Phone.snackbar(screen)) && !screen.progress.isShowing());
        assertFalse(screen.progress.isShowing());
    }
}
