/*
 * Turns Firebase Cloud Messaging events into local notifications, and passes each refreshed
 * registration token to App.token. A message with a notification part is shown as is with its
 * title and body. Otherwise the JSON in the data payload's "notifyCompleteInfo" is read in
 * sendData and becomes a Media object and a target activity. The second generateNotification packs
 * both into a PendingIntent and, when the media has an image URL, posts only after the image
 * loader reports success, failure or cancellation. Every post uses notification id 1, so a new
 * notification replaces the previous one and cancelNotification removes it.
 */
package com.obtania.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ActivityVideo;
import com.obtania.objects.Media;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class ServicePush extends FirebaseMessagingService {

    private static final String TAG = "ServicePush";

    /**
     * Firebase calls this when the registration token is created or rotated; the superclass runs
     * first, then the token goes to App.token with this service as the context.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // [START]  New Token
        Log.e(TAG, "Refreshed token: " + token);
        App.token(this, token);

        // [END] New Token
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e(TAG, "onMessageReceived");

        // A notification part takes precedence: when it is present the data payload is never read,
        // so one message yields at most one notification.
        RemoteMessage.Notification notification = message.getNotification();

        // [START] Foreground notification
        if (notification != null) {
            String title = notification.getTitle();
            String body = notification.getBody();
            generateNotification(this, title, body);
            return;
        }
        // [END] Foreground notification

        // [START] data payload
        Map<String, String> data = message.getData();

        // Reached only when there is no notification part; an empty data map produces no
        // notification. "message" is the text to display, while "notifyCompleteInfo" describes the
        // content to open.
        if (data != null && data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);
			String msg = data.get("message");
			String notifyCompleteInfo = data.get("notifyCompleteInfo");
            sendData(msg, notifyCompleteInfo);
            return;
        }
		// [END] data payload
    }

    /**
     * Dispatches on the case-insensitive "my_test_category_2" field, and a missing or unrecognised
     * style shows nothing. Required keys are read with getString, so a missing one throws
     * JSONException; the catch at the end then only prints it, and no notification appears.
     */
    private void sendData(String msg, String notifyCompleteInfo) {
        try {
            if (!TextUtils.isEmpty(notifyCompleteInfo)) {
                JSONObject jsonObject = new JSONObject(notifyCompleteInfo);

                Media media;
                Intent intent;
                // optString with an empty default sends a missing key into the isEmpty check below
                // instead of throwing.
                String notifyStyle = jsonObject.optString("my_test_category_2", "");
				if (!TextUtils.isEmpty(notifyStyle)) {
					if (notifyStyle.equalsIgnoreCase("update")) {
						media = new Media();
						media.setCategory(notifyStyle);
						// This title is stored in the serialized Media for the opened screen. The
						// notification text itself is always msg.
						media.setTitle(jsonObject.optString("message", "An new update is available on Google Play Store!"));
						intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("tv")) {// TV
						media = new Media();
						media.setCategory(notifyStyle);
						intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("radio")) {// Radio
						media = new Media();
						media.setCategory(notifyStyle);
						// Radio media carries empty strings for these fields, and the station
						// value from "radio" travels in the term id.
						media.setPostId("");
						media.setRadio("");
						media.setThumb("");
						media.setCover("");
						media.setDate("");
						media.setTermId(jsonObject.optString("radio", ""));
						intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("link")) {// Link
						media = new Media();
						media.setCategory(notifyStyle);
						media.setLink(jsonObject.optString("link", ""));
						intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("album")) {// Album
						media = new Media();
						media.setCategory(notifyStyle);
						// Album items need all four of these keys, and getString throws if any one
						// is absent.
						media.setPostId(jsonObject.getString("post_id"));
						media.setImage(jsonObject.getString("image"));
						media.setSong_name(jsonObject.getString("song_name"));
						media.setArtist_name(jsonObject.getString("artist_name"));
						intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("playlist")) {// Playlist
						media = new Media();
						media.setCategory(notifyStyle);
						media.setPostId(jsonObject.getString("post_id"));
						media.setImage(jsonObject.getString("image"));
						// For playlists, "banner" is carried in the download field and "name" in
						// the song name.
						media.setDownload(jsonObject.getString("banner"));
						media.setSong_name(jsonObject.getString("name"));
						intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("video")) {// Video
						media = new Media();
						media.setCategory(notifyStyle);
						media.setPostId(jsonObject.getString("post_id"));
						media.setTermId(jsonObject.getString("term_id"));
						media.setArtist_name(jsonObject.getString("artist_name"));
						media.setSong_name(jsonObject.getString("song_name"));
						media.setThumb(jsonObject.optString("image", ""));
						media.setCover(jsonObject.optString("image_Mp3", ""));
						media.setDownload(jsonObject.getString("download"));
						media.setLikes(jsonObject.optString("likes", ""));
						media.setPlays(jsonObject.optString("plays", ""));
						// "date_added" is parsed with the pattern "yyyy-MM-dd hh:mm:ss" and
						// rewritten as "MMM dd, yyyy". A value that does not parse throws
						// ParseException, which the outer catch handles, so no notification is
						// posted.
						media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(jsonObject.optString("date_added", ""))));
						media.setStamp(0);
						// The video screen opens directly only when Prefs reports both an account
						// and access; otherwise the main activity receives the same extras.
						if (Prefs.hasAccount(this) && Prefs.hasAccessed(this))
							intent = new Intent(this, ActivityVideo.class);
						else
							intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					} else if (notifyStyle.equalsIgnoreCase("Mp3")) {// mp3
						media = new Media();
						media.setCategory(notifyStyle);
						media.setPostId(jsonObject.getString("post_id"));
						media.setTermId(jsonObject.getString("term_id"));
						media.setArtist_name(jsonObject.getString("artist_name"));
						media.setSong_name(jsonObject.getString("song_name"));
						media.setThumb(jsonObject.optString("image", ""));
						media.setCover(jsonObject.optString("image_Mp3", ""));
						media.setDownload(jsonObject.getString("download"));
						media.setLikes(jsonObject.optString("likes", ""));
						media.setPlays(jsonObject.optString("plays", ""));
						media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(jsonObject.optString("date_added", ""))));
						media.setStamp(0);
						if (Prefs.hasAccount(this) && Prefs.hasAccessed(this))
							intent = new Intent(this, ActivityMP3.class);
						else
							intent = new Intent(this, ActivityMain.class);
						generateNotification(this, msg, media, intent);
					}
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a simple notification with the app name as channel name, and returns without posting
     * if either string is null. Its content intent wraps an empty Intent.
     */
    public void generateNotification(Context context, String title, String body) {
        if (title == null || body == null)
            return;
        try {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.app_name);

            int icon = R.drawable.ic_launcher;
            // The launcher drawable serves as both the small icon and the decoded large-icon
            // bitmap.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            long when = Calendar.getInstance().getTimeInMillis();
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            Uri ring = Settings.System.DEFAULT_NOTIFICATION_URI;
            builder.setSound(ring);

            Intent intent = new Intent();
            // Request code 0 with FLAG_IMMUTABLE, which Android 12 and later require every
            // PendingIntent to declare (immutable or mutable).
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            builder.setWhen(when)
                    .setTicker(body)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setOngoing(false)
                    .setAutoCancel(false)
                    .setLargeIcon(bmp)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setDefaults(36);

            Notification notification = builder.build();
            if (mNotificationManager != null) {
                // Channels exist only from API 26. Creating the channel before every notify is
                // harmless, because re-creating an existing channel with the same values does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
                mNotificationManager.notify(1, notification);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decorates the caller's intent with the media's post id, its category, the whole Media
     * serialized to JSON by Gson under App.MEDIA, and a flag marking that it came from a
     * notification.
     */
    public void generateNotification(Context context, final String message, Media media, final Intent intent) {
        try {
            int icon = R.drawable.ic_launcher;
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            long when = Calendar.getInstance().getTimeInMillis();

            // An android.resource URI pointing at the raw "alert" sound bundled in this package.
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alert);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
            // activity in the task instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("post_id", media.getPostId());
            intent.putExtra("category", media.getCategory());
            intent.putExtra(App.MEDIA, new Gson().toJson(media));
            intent.putExtra(App.IS_FROM_NOTIF, true);

            // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent for the same
            // component is reused with its extras replaced by this latest media.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Unmutes the notification stream so the custom sound is audible.
            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
            builder.setWhen(when)
                    .setSound(sound)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setTicker(context.getResources().getString(R.string.app_name))
                    .setOngoing(false)
                    .setAutoCancel(false)
                    .setLargeIcon(bmp)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setDefaults(12);

            // Big-text style is the default and is swapped for big-picture style only when an
            // image loads.
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
            bigStyle.bigText(message);
            builder.setStyle(bigStyle);

            final NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();

            // Of the cases in sendData, only album and playlist call setImage, so those are the
            // ones that wait for an image.
            String url = media.getImage();
            if (!TextUtils.isEmpty(url)) {
                // Load the image first and show it as the notification's big picture
                App.imageLoader.loadImage(Utility.fixImageUrl(url), App.OPTIONS, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // In big-picture style the summary line carries the message, because the
                        // picture takes the place of the big text.
                        bigPicture.setSummaryText(message);
                        bigPicture.bigPicture(loadedImage);
                        builder.setStyle(bigPicture);
                        showNotify(context, builder);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        showNotify(context, builder);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        showNotify(context, builder);
                    }
                });
            } else {
                showNotify(context, builder);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the notification and posts it under id 1, creating the channel first on API 26 and
     * later. It runs on whichever thread delivered the image-loader callback.
     */
    private void showNotify(Context context, NotificationCompat.Builder builder) {
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.app_name);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        final Notification notification = builder.build();
        if (mNotificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            mNotificationManager.notify(1, notification);
        }
    }

    /**
     * Cancels id 1, the id every post in this class uses, so it clears whichever notification was
     * shown last.
     */
    public static void cancelNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }
}
