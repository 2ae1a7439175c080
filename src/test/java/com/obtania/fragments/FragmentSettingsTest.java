/*
 * Checks the Settings screen opened from the sliding menu. The HD and auto-lock switches are
 * stored in Prefs, and auto-lock holds a wake lock that is let go on pause and taken again on
 * resume. Logout clears the stored account and ends the session on the service, and clearing
 * downloads removes every synced row and its files. Each screen is opened by clicking menuSettings
 * and idling the main looper, and each dialog is answered with its positive button.
 */
package com.obtania.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.PowerManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.database.SyncItem;
import com.obtania.util.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Settings, opened from the sliding menu, against the replacement. */
public class FragmentSettingsTest extends ScreenTest {

    @Test
    public void hdAndAutoLockSwitchesAreStored() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menuSettings).performClick();
        idle();
        Switch hd = main.findViewById(R.id.switch_hd_video);
        Switch lock = main.findViewById(R.id.switch_auto_lock);
        // With no stored choice, both switches start on, and auto-lock on means a wake lock is
        // held while Settings shows.
        assertTrue(hd.isChecked() && lock.isChecked());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Each click flips a switch and stores the new value at once; auto-lock off lets the wake
        // lock go.
        hd.performClick();
        lock.performClick();
        assertFalse(Prefs.getHD(main));
        assertFalse(Prefs.getAutoLock(main));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Settings opened again shows the stored choices.
        main.findViewById(R.id.menuSettings).performClick();
        idle();
        assertFalse(((Switch) main.findViewById(R.id.switch_hd_video)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.switch_auto_lock)).isChecked());
    }

    @Test
    public void settingsLeftLetsItsWakeLockGo() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        main.findViewById(R.id.menuSettings).performClick();
        idle();
        // The first screen's lock is kept so that later checks can tell it apart from a new one.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());

        // The app left lets the lock go, and back takes it again.
        controller.pause();
        assertFalse(first.isHeld());
        controller.resume();
        assertTrue(first.isHeld());

        // Settings opened again takes its own lock: the first one goes with the screen it was for.
        main.findViewById(R.id.menuSettings).performClick();
        idle();
        // getLatestWakeLock now returns the new screen's lock, a different object from first.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void logoutAnsweredYesClearsTheAccount() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menuSettings).performClick();
        idle();
        TextView profile = main.findViewById(R.id.textProfile);
        View logout = main.findViewById(R.id.layoutLogout);
        // When signed in, the profile entry reads EDIT PROFILE and logout shows.
        assertEquals("EDIT PROFILE", profile.getText().toString());
        assertEquals(View.VISIBLE, logout.getVisibility());

        logout.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(Prefs.hasAccount(main));
        // The three stored values are joined, so one assertion proves all are empty.
        assertEquals("", Prefs.getUserID(main) + Prefs.getUserEmail(main) + Prefs.getUserToken(main));
        // Logout updates the open screen in place: the entry reads LOGIN OR SIGNUP and logout
        // turns INVISIBLE, not GONE.
        assertEquals("LOGIN OR SIGNUP", profile.getText().toString());
        assertEquals(View.INVISIBLE, logout.getVisibility());
        // The service ends the session too.
        waitFor(() -> new JSONObject(CaltexApi.apiService().getProfile("7", "token").execute().body().string()).getBoolean("logout"));
    }

    @Test
    public void clearDownloadsAnsweredYesRemovesTheSyncedRowsAndTheirFiles() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Two songs as a sync leaves them: a row each, with its song and picture files.
        for (String post : new String[]{"101", "102"}) {
            SyncItem item = new SyncItem();
            item.post = post;
            item.category = "mp3";
            item.download = "file://" + Files.write(App.getSyncMP3Path(post).toPath(), new byte[]{1});
            item.image = "file://" + Files.write(App.getSyncImagePath(post).toPath(), new byte[]{2});
            // Both rows carry the same sync tag, built from 601, Fresh This Week and FEATURED.
            item.setSyncTag(App.getSyncTag("601", "Fresh This Week", "FEATURED"));
            assertTrue(item.insert() > 0);
        }
        main.findViewById(R.id.menuSettings).performClick();
        idle();

        main.findViewById(R.id.layoutClear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete all downloaded music?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Success is reported by a toast, and the sync table is left empty.
        assertEquals("All synced music deleted!", ShadowToast.getTextOfLatestToast());
        assertTrue(SyncItem.load().isEmpty());
        for (String post : new String[]{"101", "102"}) {
            // The song and picture files named by the rows are gone too, not only the rows.
            assertFalse(App.getSyncMP3Path(post).exists());
            assertFalse(App.getSyncImagePath(post).exists());
        }
    }
}
