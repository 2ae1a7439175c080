/*
 * Checks that when the stub server reports its popup as active, launching ActivityMain leads to
 * ActivityUpdate. That screen must show the expected title and text, and its button must open the
 * store listing and finish the screen.
 */
package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obtania.app.R;
import com.obtania.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The update prompt, as the service's popup opens it at launch. */
public class ActivityUpdateTest extends ScreenTest {

    @After
    public void popupOff() {
        // The server runs for the whole test class, so a status left active would carry into the
        // next test.
        StubServer.setPopupStatus("inactive");
    }

    @Test
    public void activePopupOpensThePromptWhoseButtonOpensTheStore() throws Exception {
        StubServer.setPopupStatus("active");
        Robolectric.buildActivity(ActivityMain.class).setup();
        // The launch may also ask for permissions, before or after the popup's reply.
        Intent[] update = new Intent[1];
        waitFor(() -> {
            // Reads queued activity starts one at a time until the ActivityUpdate start appears,
            // dropping other starts such as a permission request. waitFor repeats this, so a start
            // that arrives on a later poll is still caught.
            for (Intent next; update[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ActivityUpdate.class.getName())) update[0] = next;
            }
            return update[0] != null;
        });

        // Building the screen from the captured intent gives it whatever extras ActivityMain put
        // there.
        ActivityUpdate screen = Robolectric.buildActivity(ActivityUpdate.class, update[0]).setup().get();
        assertEquals("Update available", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("A new version of the app is ready to install.", ((TextView) screen.findViewById(R.id.textDesc)).getText().toString());
        screen.findViewById(R.id.buttonUpdate).performClick();

        // lastStarted returns the newest start and clears the queue, so this is the button's
        // intent.
        Intent store = lastStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obtania.app", store.getDataString());
        assertTrue(screen.isFinishing());
    }
}
