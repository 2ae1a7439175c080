/*
 * Robolectric tests of Prefs on a plain Application: an account needs id, email and token all set,
 * and a stored access time counts only while it is recent enough.
 */
package com.obtania.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountNeedsIdEmailAndToken() {
        Prefs.setUserID(context, "7");
        Prefs.setUserEmail(context, "a@b.example");
        assertFalse(Prefs.hasAccount(context));
        Prefs.setUserToken(context, "t");
        assertTrue(Prefs.hasAccount(context));
    }

    @Test
    public void accessLastsSixtyDaysInSeconds() {
        // Times are in seconds. 59 days back is 59 × 86400 = 5,097,600 seconds and must pass; 61
        // days back is 5,270,400 and must fail; before any set, nothing counts.
        long now = System.currentTimeMillis() / 1000;
        assertFalse(Prefs.hasAccessed(context));
        Prefs.setAccessed(context, now - 59L * 24 * 60 * 60);
        assertTrue(Prefs.hasAccessed(context));
        Prefs.setAccessed(context, now - 61L * 24 * 60 * 60);
        assertFalse(Prefs.hasAccessed(context));
    }
}
