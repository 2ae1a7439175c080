package com.obtania.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.service.ServiceMain;
import com.obtania.objects.Media;

/**
 * The playback notification of ServiceMain. It takes the service's foreground id, so it replaces
 * the service's blank notification while the service runs. Its buttons send App's ACTION_*
 * intents back to ServiceMain.
 */
public class MediaNotificationManager {

    private static final int NOTIFICATION_ID = ServiceMain.NOTIFICATION_ID.FOREGROUND_SERVICE;

    private final ServiceMain mService;
    private final NotificationManagerCompat mNotificationManager;

    public MediaNotificationManager(ServiceMain service) {
        mService = service;
        mNotificationManager = NotificationManagerCompat.from(service);
    }

    private PendingIntent action(String action, int requestCode) {
        Intent intent = new Intent(mService, ServiceMain.class);
        intent.setAction(action);
        return PendingIntent.getService(mService, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows the current App.songMedia with prev, pause or resume, next and close; a tap opens the
     * radio screen for a radio item, else the song's player. Safe to call from any thread.
     */
    public void startNotify() {
        boolean playing = App.isPlaying();
        // A station shows its own name until the first title poll fills the song name.
        String title = App.songMedia.getSong_name();
        if (TextUtils.isEmpty(title)) {
            title = App.songMedia.getRadio();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, App.SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(App.songMedia.getArtist_name())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(playing)
            .addAction(android.R.drawable.ic_media_previous, "Previous", action(App.ACTION_PREV, 1))
            .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pause" : "Play", playing ? action(App.ACTION_PAUSE, 2) : action(App.ACTION_RESUME, 3))
            .addAction(android.R.drawable.ic_media_next, "Next", action(App.ACTION_NEXT, 4))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", action(App.ACTION_CLOSE, 5));
        if (App.isRadio()) {
            builder.setContentIntent(action(App.ACTION_RADIO_OPEN, 6));
        } else {
            Intent open = new Intent(mService, ActivityMP3.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("post_id", App.songMedia.getPostId())
                .putExtra(App.MEDIA, Media.toJSON(App.songMedia))
                .putExtra(App.IS_FROM_SERVICE, true);
            builder.setContentIntent(PendingIntent.getActivity(mService, 7, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotify() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
