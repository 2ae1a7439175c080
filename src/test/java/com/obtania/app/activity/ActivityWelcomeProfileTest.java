/*
 * Drives the profile screen against the stub server. A helper stores a profile through the API,
 * signs in and taps Settings' profile entry, then returns an unstarted controller so each test
 * picks its own lifecycle steps. One test waits for the load, picks a picture through the cover's
 * dialog, edits a name and saves. It then reads the stored profile back from the server. The other
 * test stops the screen before the load ends and checks that on return the fields fill and no
 * dialog appears.
 */
package com.obtania.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obtania.api.CaltexApi;
import com.obtania.app.R;
import com.obtania.controls.WelcomeInput;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The profile, opened from Settings' entry, loaded from and saved to the replacement; left while
 * loading, it loads again on return.
 */
public class ActivityWelcomeProfileTest extends ScreenTest {

    /** Stores the user's profile on the service, then taps Settings' profile entry; the screen is yet to start. */
    private ActivityController<ActivityWelcomeProfile> openProfile() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        signIn();
        // The user's profile as the service holds it.
        String[] fields = {"7", "token", "Ada", "Lane", "555", "Canada", "Ontario", "K1A", "Female", "15", "07", "1990", "", ""};
        RequestBody[] parts = new RequestBody[fields.length];
        // Each field becomes a form part, and editProfile's last argument is null, so the stored
        // profile starts without a picture.
        for (int i = 0; i < fields.length; i++) parts[i] = RequestBody.create(MultipartBody.FORM, fields[i]);
        CaltexApi.apiService().editProfile(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7],
                parts[8], parts[9], parts[10], parts[11], parts[12], parts[13], null).execute();

        main.findViewById(R.id.menuSettings).performClick();
        // Lets the settings view settle before its profile entry is tapped.
        idle();
        main.findViewById(R.id.layoutProfile).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityWelcomeProfile.class.getName(), opened.getComponent().getClassName());
        // The controller comes from the intent Settings started, so the screen gets the same
        // extras.
        return Robolectric.buildActivity(ActivityWelcomeProfile.class, opened);
    }

    @Test
    public void profileLoadsThenSavesAChangeAndAPickedPicture() throws Exception {
        Activity profile = openProfile().setup().get();
        WelcomeInput firstName = profile.findViewById(R.id.inputFirstName);
        // The profile arrives from a background request, so the field is polled until it holds the
        // stored name.
        waitFor(() -> firstName.getInput().equals("Ada"));
        assertEquals("1990", ((WelcomeInput) profile.findViewById(R.id.inputYear)).getInput());

        // The photo library answers with a small picture.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A tiny 4x4 JPEG serves as the picked file, so its bytes can be compared with the
            // uploaded avatar.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.imageCover).performClick();
        // Item 1 of the cover's dialog starts a pick for result; the test takes that request and
        // answers it with the file's Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Lets the picture's background work finish before the save reads it.
        waitForTasks();

        firstName.setInput("Grace");
        profile.findViewById(R.id.buttonComplete).performClick();
        // Saving is done once the "Profile Updated" alert is the latest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Profile Updated".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        JSONObject data = new JSONObject(CaltexApi.apiService().getProfile("7", "token").execute().body().string()).getJSONObject("data");
        assertEquals("Grace", data.getString("first_name"));
        assertEquals("1990-07-15", data.getString("birthday"));
        // The avatar served at the returned URL must match the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), new URL(data.getString("avatar")).openStream().readAllBytes());
        // Its OK closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's click handling on the main looper so the finish takes effect.
        idle();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileLeftWhileLoadingLoadsWhenTheUserComesBack() throws Exception {
        // The user switches away as the screen comes up, before the profile is in, and comes back.
        ActivityController<ActivityWelcomeProfile> screen = openProfile().create().start().postCreate(null).resume();
        screen.pause().stop();
        idle();
        // The restart path is what a user returning to the app goes through, and the load must run
        // again on it.
        screen.restart().start().resume().visible();
        WelcomeInput firstName = screen.get().findViewById(R.id.inputFirstName);
        waitFor(() -> firstName.getInput().equals("Ada"));
        // No alert at all must appear, so an interrupted first load may not leave an error dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
