/*
 * Runs ServicePush on SDK 35 with a plain Application and feeds it three RemoteMessages. Each
 * result is read back from NotificationManager under id 1, which every push reuses. A
 * notification-only message and a data message both post their text on the "default" channel. A
 * later data message's tap intent must carry that message's own category and media.
 */
package com.obtania.app.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.obtania.app.App;
import com.obtania.objects.Media;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ServicePushTest {

    /** Both kinds of push post on the "default" channel, without which Android 8+ shows nothing. */
    @Test
    public void pushesPostOnTheDefaultChannel() {
        // setupService creates the service, so its context can hand out NotificationManager.
        ServicePush service = Robolectric.setupService(ServicePush.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        // Carries only a notification payload and no data map.
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("Title", "Body")));
        // All pushes here post under id 1, so each read sees the newest push.
        Notification plain = shadowOf(manager).getNotification(1);
        assertEquals("Body", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", plain.getChannelId());

        Map<String, String> data = new HashMap<>();
        data.put("message", "TV is on");
        // notifyCompleteInfo is a JSON string inside the data map, naming the category under
        // "my_test_category_2".
        data.put("notifyCompleteInfo", "{\"my_test_category_2\":\"tv\"}");
        service.onMessageReceived(new RemoteMessage(data, null));
        Notification routed = shadowOf(manager).getNotification(1);
        assertEquals("TV is on", routed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", routed.getChannelId());

        // A later push, tapped, opens its own screen, not the earlier push's.
        data.put("notifyCompleteInfo", "{\"my_test_category_2\":\"radio\",\"radio\":\"kbay\"}");
        service.onMessageReceived(new RemoteMessage(data, null));
        // getSavedIntent reads the intent wrapped by the PendingIntent without sending it.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals("radio", tapped.getStringExtra("category"));
        // The App.MEDIA extra holds a Media as JSON, and its term id comes from the push's "radio"
        // value.
        assertEquals("kbay", Media.getJSON(tapped.getStringExtra(App.MEDIA)).getTermId());
    }
}
