/*
 * Crashes a background thread while ActivityMain is up and checks what the default
 * uncaught-exception handler leaves behind. It expects an RTC alarm no earlier than the crash,
 * whose PendingIntent starts ActivityMain with FLAG_ACTIVITY_CLEAR_TASK, and an activity that is
 * finishing. The test installs no handler itself, so it relies on building ActivityMain to put one
 * in place.
 */
package com.obtania.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** A crash on the main screen: the handler schedules its restart before the process ends. */
public class DefaultExceptionHandlerTest extends ScreenTest {

    /** The handler ends the process right after finish(): here finish() ends the handler instead. */
    @Implements(Activity.class)
    public static class ShadowEndingActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void finish() {
            // super.finish() runs first, so isFinishing() is already true when the throw cuts the
            // handler short.
            super.finish();
            throw new ProcessEnd();
        }
    }

    /**
     * An Error rather than an Exception, so catch (Exception) blocks on its way do not stop it.
     */
    static class ProcessEnd extends Error {
    }

    @Test
    @Config(shadows = ShadowEndingActivity.class)
    public void uncaughtExceptionSchedulesTheMainScreensRestart() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        long crashed = System.currentTimeMillis();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // The handler runs on the crashing thread as it dies, so once join() returns its alarm is
        // already set.
        crashing.join();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertTrue(restart.getTriggerAtMs() >= crashed);
        assertTrue(shadowOf(restart.operation).isActivityIntent());
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }
}
