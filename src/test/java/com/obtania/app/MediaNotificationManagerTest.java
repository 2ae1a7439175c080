/*
 * Checks the foreground notification that MediaNotificationManager posts for ServiceMain, driven
 * by App's static song state. setUp installs a named Media and a MediaPlayer, each test sets the
 * playing flag or category, and notifyNow posts the notification and fetches it from the shadow
 * NotificationManager. Its PendingIntents are then either sent and captured from the application
 * shadow, or read without sending. tearDown clears the static player and playing flag so one
 * test's state does not leak into the next.
 */
package com.obtania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.service.ServiceMain;
import com.obtania.objects.Media;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MediaNotificationManagerTest {

    private ServiceMain service;

    @Before
    public void setUp() {
        // The service is only constructed, and its onCreate is not run.
        service = Robolectric.buildService(ServiceMain.class).get();
        App.songMedia = new Media();
        App.songMedia.setSong_name("Song");
        App.songPlayer = new MediaPlayer();
    }

    @After
    public void tearDown() {
        App.songPlayer = null;
        App.songPlaying = false;
    }

    private Notification notifyNow() {
        new MediaNotificationManager(service).startNotify();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fetched by the foreground id that the service's notification is posted under.
        return shadowOf(manager).getNotification(ServiceMain.NOTIFICATION_ID.FOREGROUND_SERVICE);
    }

    @Test
    public void pauseButtonSendsPauseToServiceMain() throws Exception {
        App.songPlaying = true;
        // While a song plays, the second action (index 1) is pause, and sending it starts a
        // service.
        notifyNow().actions[1].actionIntent.send();

        // Captures the intent that the PendingIntent passed to startService.
        Intent sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), sent.getComponent().getClassName());
        assertEquals(App.ACTION_PAUSE, sent.getAction());
    }

    @Test
    public void songTapOpensItsPlayer() throws Exception {
        App.songMedia.setPostId("101");
        notifyNow().contentIntent.send();

        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMP3.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("post_id"));
        // The media travels as a JSON string that Media.getJSON turns back into an object.
        assertEquals("Song", Media.getJSON(opened.getStringExtra(App.MEDIA)).getSong_name());
        assertTrue(opened.getBooleanExtra(App.IS_FROM_SERVICE, false));
    }

    @Test
    public void pausedRadioResumesAndTapOpensRadio() {
        // Not playing, with the Radio category, so the second action resumes and a tap opens the
        // radio screen.
        App.songPlaying = false;
        App.songMedia.setCategory("Radio");
        Notification notification = notifyNow();

        // getSavedIntent reads the wrapped intent without sending it.
        assertEquals(App.ACTION_RESUME, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        assertEquals(App.ACTION_RADIO_OPEN, shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }
}
