/*
 * Runs a started, unbound Android foreground service that plays songs and radio streams through
 * one MediaPlayer kept in App's static fields, driven by action intents that onStartCommand
 * dispatches. For songs, play picks a URL from a synced local file, a still-fresh cached link, or
 * a background fetch, and playNow prepares the player asynchronously until onPrepared calls now,
 * which starts playback and the tick timer. Each tick either posts position and duration or, for
 * radio, polls the current track, and a changed title triggers a song-detail lookup. Playlist,
 * index, playing and interrupted flags are shared through App, every state change goes out as a
 * PlayerEvent on EventBus, and phone-call broadcasts pause and later resume playback.
 */
package com.obtania.app.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.MediaNotificationManager;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMain;
import com.obtania.database.SyncItem;
import com.obtania.objects.Media;
import com.obtania.objects.PlayerEvent;
import com.obtania.objects.PlayerTime;
import com.obtania.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceMain extends Service implements OnErrorListener, OnCompletionListener, OnPreparedListener, OnInfoListener, OnBufferingUpdateListener {

    public String TAG = ServiceMain.class.getSimpleName();
    /**
     * System phone-state broadcast action; startBroadCast registers myReceiver for it.
     */
    public static final String BROADCAST = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
    /**
     * One-shot timer that is rebuilt on every tick; null means the tick chain is stopped, and the
     * running task checks this before doing work.
     */
    private Timer playTimer = null;
    /**
     * Exactly one of this and telePhonicCallBack is created by phone(), depending on the API
     * level; unphone removes whichever exists.
     */
    private ServicePhoneStateListener phoneListener;
    private TelephonyManager mTelephony;
    /**
     * Handles to in-flight background requests, kept so that starting a new request of the same
     * kind first cancels the old one and stop or onDestroy can cancel them.
     */
    private AsyncGetRadioMedia asyncRadioMedia;
    private AsyncGetRadioCurrent asyncRadioCurrent;
    private AsyncGetSongMedia asyncSongMedia;
    private MediaNotificationManager notificationManager;
    private TelePhonicCallBack telePhonicCallBack;

    public interface NOTIFICATION_ID {
        /**
         * Id passed to startForeground; createNotification reuses 101 as its PendingIntent request
         * code.
         */
        public static int FOREGROUND_SERVICE = 101;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only works through startService intents; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        // Promotes the service to the foreground immediately on creation, before the notification
        // manager exists, using the minimal notification from createNotification.
        startForeground(NOTIFICATION_ID.FOREGROUND_SERVICE, createNotification(this));
        notificationManager = new MediaNotificationManager(this);
        // Registers the phone-state receiver; onDestroy must call stopBroadCast to pair with it,
        // since unregistering a receiver that is not registered throws.
        startBroadCast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        notificationManager.cancelNotify();
        // close resets playback and playlist state and posts STOP before the timer, receiver and
        // background tasks are torn down.
        close();
        untimer();
        stopBroadCast();
        unsongMedia();
        unradioMedia();
        unradioCurrent();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static Notification createNotification(Context context) {
        NotificationCompat.Builder builder;
        // The same string serves as both the channel id and the notification category.
        String NOTIFICATION_CHANNEL_ID = "service";
        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_name)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NOTIFICATION_CHANNEL_ID);
        Intent intent = new Intent(context, ActivityMain.class);
        builder.setColor(ContextCompat.getColor(context, R.color.com_facebook_primary_button_disabled_text_color));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Dispatches on the intent action; unknown or empty actions are ignored. START_STICKY makes
     * the system recreate the service after it is killed and call this with a null intent, which
     * is why the null check is needed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                Log.e(TAG, "action: " + action);
                if (action.equals(App.ACTION_TOKEN)) {
                    App.sendToken(this, intent.getStringExtra("token"));
                } else if (action.equals(App.ACTION_RADIO)) {
                    // The radio title is cleared before a new station starts, so the first
                    // current-track poll never matches the old title.
                    App.songRadioTitle = "";
                    radio(Media.getJSON(intent.getStringExtra("media")));
                } else if (action.equals(App.ACTION_RADIO_OPEN)) {
                    radioOpen();
                } else if (action.equals(App.ACTION_PLAY)) {
                    play(Media.getJSON(intent.getStringExtra("media")));
                } else if (action.equals(App.ACTION_PAUSE)) {
                    pause();
                } else if (action.equals(App.ACTION_RESUME)) {
                    resume();
                } else if (action.equals(App.ACTION_NEXT)) {
                    next();
                } else if (action.equals(App.ACTION_PREV)) {
                    prev();
                } else if (action.equals(App.ACTION_SEEK)) {
                    // A missing "position" extra yields -1, which seek treats as a no-op.
                    seek(intent.getIntExtra("position", -1));
                } else if (action.equals(App.ACTION_STOP)) {
                    stop();
                } else if (action.equals(App.ACTION_CLOSE)) {
                    // Stopping the service this way leads to onDestroy, which releases the player
                    // and receivers.
                    stopForegroundService();
                }
            }
        }
        return START_STICKY;
    }

    private void stopForegroundService() {
        Log.d(TAG, "Stop foreground service.");
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    private void timer() {
        // Cancels any earlier timer first, so at most one tick chain runs.
        untimer();
        int interval = 500;
        if (App.isRadio()) {
            // Songs tick every 500 ms for smooth progress, while radio ticks once a minute (60 *
            // 1000 = 60000 ms) because each tick makes a network request.
            interval = 60 * 1000;
        }
        playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Guards against a tick that fires after untimer cleared the field: the chain ends
                // instead of restarting.
                if (playTimer == null) {
                    return;
                }
                time();
                // Rescheduling from inside run cancels the current Timer and starts a new one;
                // Java allows cancel from a task's own run, so this tick simply becomes that
                // Timer's last.
                timer();
            }
        }, interval);
    }

    private void untimer() {
        // purge drops cancelled tasks, cancel stops the thread, and nulling the field signals any
        // task already running to stop.
        if (playTimer != null) {
            playTimer.purge();
            playTimer.cancel();
            playTimer = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void phone() {
        mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telePhonicCallBack = new TelePhonicCallBack();
            mTelephony.registerTelephonyCallback(getMainExecutor(), telePhonicCallBack);
        } else {
            phoneListener = new ServicePhoneStateListener();
            mTelephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * On ringing or an off-hook call, pauses only if something is playing and no call has already
     * paused it; on idle, resumes only when songInterrupted shows a call caused the pause, so a
     * pause made by the user stays paused.
     */
    public class TelePhonicCallBack extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!App.songInterrupted && App.isPlaying()) {
                        App.songInterrupted = true;
                        pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (App.songInterrupted) {
                        App.songInterrupted = false;
                        resume();
                    }
                    break;
            }
        }
    }

    /**
     * Same pause and resume rules as TelePhonicCallBack, for devices below API 31.
     */
    public class ServicePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingnumber) {
            Log.i(TAG, "PhoneStateListener state: " + state + " incoming no: " + incomingnumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!App.songInterrupted && App.isPlaying()) {
                        App.songInterrupted = true;
                        pause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (App.songInterrupted) {
                        App.songInterrupted = false;
                        resume();
                    }
                    break;
            }
        }
    }

    private void unphone() {
        // Each registration is removed only if it was created, so this works whichever branch
        // phone() took.
        if (mTelephony != null && phoneListener != null) {
            mTelephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mTelephony != null && telePhonicCallBack != null) {
            mTelephony.unregisterTelephonyCallback(telePhonicCallBack);
        }

    }

    /**
     * Reached through onPrepared once the player is ready. On success the tick timer starts; if
     * start throws, the playing flag is cleared and the timer stopped. The notification is
     * refreshed either way.
     */
    public void now() {
        try {
            App.songPlayer.start();
            timer();
            App.songPlaying = true;
        } catch (Exception ex) {
            App.songPlaying = false;
            untimer();
        }
        notificationManager.startNotify();
    }

    private void time() {
        // The catch keeps the tick chain alive: if time() threw, the timer() call after it in run
        // would never happen.
        try {
            if (App.songPlayer != null && App.songPlayer.isPlaying()) {
                if (App.isRadio()) {
                    // For radio, position is meaningless, so a tick only refreshes what the
                    // station is currently playing.
                    radioCurrent(App.songMedia.getTermId());
                } else {
                    App.songPosition = App.songPlayer.getCurrentPosition();
                    App.songDuration = App.songPlayer.getDuration();
                    // Posts position and duration in milliseconds, e.g. 30000 of 180000 for half a
                    // minute into a three-minute song.
                    EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_TIME, new PlayerTime(App.songPosition, App.songDuration)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a radio stream after stopping any current playback. Radio is not a playlist, so
     * repeat, index, playlist and position are reset. The player is prepared asynchronously, and
     * the current track is requested immediately instead of waiting for the first 60-second tick.
     * Any failure goes to error, which aborts and posts EVENT_ERROR.
     */
    public void radio(Media media) {
        stop();
        try {
            App.songRepeat = false;
            App.songPosition = 0;
            App.songDuration = 0;
            App.songInPlaylist = false;
            App.songIndex = 0;
            App.songPlaylist.clear();
            App.songMedia = media;
            // Marked playing before preparation finishes, so listeners treat the stream as
            // starting.
            App.songPlaying = true;
            App.songPlayer = new MediaPlayer();
            App.songPlayer.setOnCompletionListener(ServiceMain.this);
            App.songPlayer.setOnErrorListener(ServiceMain.this);
            App.songPlayer.setOnPreparedListener(ServiceMain.this);
            App.songPlayer.setOnInfoListener(ServiceMain.this);
            App.songPlayer.setOnBufferingUpdateListener(ServiceMain.this);
            App.songPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            App.songPlayer.setDataSource(App.songMedia.getDownload());
            // Returns at once; playback begins in onPrepared, which calls now.
            App.songPlayer.prepareAsync();
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_RADIO));
            radioCurrent(App.songMedia.getTermId());
            notificationManager.startNotify();
        } catch (Exception ex) {
            Log.i(TAG, "songPlay Exception: " + ex.getMessage());
            error(ex.getMessage());
        }
    }

    /**
     * Stops current playback, then plays media from the first available source: a synced local
     * file, the cached download link while it is fresh, or a link fetched by songMedia. A null
     * media only stops.
     */
    public void play(Media media) {
        stop();
        if (media == null) {
            return;
        }
        App.songMedia = media;
        App.songPosition = 0;
        App.songDuration = 0;
        App.songPlaying = true;
        SyncItem syncItem = SyncItem.getByPost(App.songMedia.getPostId());
        if (syncItem != null) {
            String url = syncItem.download;
            if (url.startsWith("/")) {
                url = "file://" + url;
            }
            playNow(url);
        } else {
            long diff = System.currentTimeMillis() - App.songMedia.getStamp();
            // the cached download link is only reused while it is fresh, otherwise it is fetched again
            if (App.songMedia.getStamp() == 0 || diff > 590000L) {
                // EVENT_PLAY goes out before the fetch, so listeners learn a play was requested
                // while the link loads; AsyncGetSongMedia later calls playNow.
                EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_PLAY));
                songMedia(App.songMedia.getPostId());
            } else {
                playNow(App.songMedia.getDownload());
            }
        }
    }

    /**
     * Runs playNowStart on a new thread each time; playNowStart is synchronized, so overlapping
     * requests build their players one after another.
     */
    private void playNow(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                playNowStart(url);
            }
        }).start();
    }

    /**
     * Releases any previous player, builds a new one with this service as every listener, prepares
     * it asynchronously, records the media as last played and posts PLAY and PLAY_DATA. The
     * notification is refreshed even after a failure.
     */
    private synchronized void playNowStart(String url) {
        try {
            if (App.songPlayer != null) {
                App.songPlayer.release();
            }
            App.songPlayer = new MediaPlayer();
            App.songPlayer.setOnCompletionListener(ServiceMain.this);
            App.songPlayer.setOnErrorListener(ServiceMain.this);
            App.songPlayer.setOnPreparedListener(ServiceMain.this);
            App.songPlayer.setOnInfoListener(ServiceMain.this);
            App.songPlayer.setOnBufferingUpdateListener(ServiceMain.this);
            App.songPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            App.songPlayer.setDataSource(url);
            App.songPlayer.prepareAsync();
            App.setLastPlayed(this, App.songMedia);
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_PLAY));
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_PLAY_DATA, App.songMedia));
        } catch (Exception ex) {
            Log.i(TAG, "songPlay Exception: " + ex.getMessage());
            ex.printStackTrace();
            error(ex.getMessage());
        }
        notificationManager.startNotify();
    }

    /**
     * Steps backwards with wraparound: with three items, index 0 goes to 2 and index 2 goes to 1.
     * An empty playlist just stops.
     */
    private void prev() {
        if (App.songPlaylist.size() == 0) {
            stop();
            return;
        }
        if (App.songIndex == 0) {
            App.songIndex = App.songPlaylist.size() - 1;
        } else {
            App.songIndex = App.songIndex - 1;
        }
        // Clamps an index that was already negative before stepping, so get() below does not
        // receive -1.
        if (App.songIndex < 0) {
            App.songIndex = 0;
        }
        play(App.songPlaylist.get(App.songIndex));
    }

    /**
     * Advances one item. From the last item the index wraps to 0, but playback only continues when
     * the playlist has a single item and repeat is on; otherwise the first item becomes current
     * and stop ends playback. With three items, index 1 plays index 2, and index 2 loads index 0
     * and stops.
     */
    private void next() {
        if (App.songPlaylist.size() == 0) {
            stop();
            return;
        }
        boolean playFlag = false;
        if (App.songIndex == App.songPlaylist.size() - 1) {
            if (App.songPlaylist.size() == 1 && App.songRepeat) {
                playFlag = true;
            }
            App.songIndex = 0;
        } else {
            playFlag = true;
            App.songIndex = App.songIndex + 1;
        }
        // Resets an index that is past the end, for example after the playlist shrank, back to 0.
        if (App.songIndex > App.songPlaylist.size() - 1) {
            App.songIndex = 0;
        }
        Media media = App.songPlaylist.get(App.songIndex);
        if (playFlag) {
            play(media);
        } else {
            // The first item is made current and announced, so the UI shows what a later play
            // would start, without playing it.
            App.songMedia = media;
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_PLAY_DATA, media));
            stop();
        }
    }

    /**
     * Ends playback while keeping songMedia and the playlist, so resume or play can restart it.
     * Pending song and radio-detail fetches and the timer are cancelled, but the current-track
     * poll is not. Player exceptions are ignored so the STOP event and notification refresh still
     * happen.
     */
    private void stop() {
        untimer();
        unsongMedia();
        unradioMedia();
        App.songPlaying = false;
        try {
            if (App.songPlayer != null) {
                if (App.songPlayer.isPlaying()) {
                    App.songPlayer.stop();
                }
                App.songPlayer.release();
                App.songPlayer = null;
            }
        } catch (Exception ex) {
        }
        // Sticky events are cleared before posting STOP, so a subscriber that registers later does
        // not get a stale playback event.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_STOP));
        notificationManager.startNotify();
    }

    /**
     * Tears down playback more fully than stop: it also clears the playlist, index and
     * call-interrupted flag, but posts no event and leaves the notification and background tasks
     * alone, so callers post their own event.
     */
    private void abort() {
        App.songInterrupted = false;
        App.songPlaying = false;
        App.songIndex = 0;
        App.songInPlaylist = false;
        App.songPlaylist.clear();
        if (App.songPlayer != null) {
            try {
                if (App.songPlayer.isPlaying()) {
                    App.songPlayer.stop();
                }
                App.songPlayer.reset();
                App.songPlayer.release();
                App.songPlayer = null;
            } catch (Exception e) {
            }
        }
        untimer();
    }

    /**
     * Posts EVENT_ERROR only after abort has released the player.
     */
    private void error(String message) {
        abort();
        EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_ERROR, message));
    }

    private void close() {
        abort();
        EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_STOP));
    }

    /**
     * Pauses a playing player. A player that exists but is not playing, for example one still
     * preparing, is stopped and released instead, posting STOP rather than PAUSE. With no player
     * at all, only the flag, timer and PAUSE event change.
     */
    public void pause() {
        try {
            App.songPlaying = false;
            if (App.songPlayer != null) {
                if (App.songPlayer.isPlaying()) {
                    App.songPlayer.pause();
                } else {
                    stop();
                    return;
                }
            }
        } catch (Exception ex) {
        }
        untimer();
        EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_PAUSE));
        notificationManager.startNotify();
    }

    /**
     * Flips between paused and playing: with no player it reports STOP, a playing player is
     * paused, and an idle one is started. If start or pause throws, STOP is reported.
     */
    public void toggle() {
        try {
            if (App.songPlayer == null) {
                App.songPlaying = false;
                EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_STOP));
                untimer();
            } else {
                if (App.songPlayer.isPlaying()) {
                    App.songPlayer.pause();
                    App.songPlaying = false;
                    EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_PAUSE));
                    untimer();
                } else {
                    App.songPlayer.start();
                    App.songPlaying = true;
                    EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_RESUME));
                    timer();
                }
            }
        } catch (Exception ex) {
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_STOP));
            App.songPlaying = false;
            untimer();
        }
        notificationManager.startNotify();
    }

    /**
     * Restarts a paused player in place. When there is no player, or it is already playing, the
     * current media is started again from scratch through radio or play, depending on
     * App.isRadio().
     */
    public void resume() {
        try {
            if (App.songPlayer != null && App.songPlayer.isPlaying() == false) {
                App.songPlayer.start();
                App.songPlaying = true;
                EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_RESUME));
                notificationManager.startNotify();
                timer();
            } else {
                if (App.isRadio()) {
                    radio(App.songMedia);
                } else {
                    play(App.songMedia);
                }
            }
        } catch (Exception ex) {
            // start throws IllegalStateException when the player is not in a startable state; that
            // case also falls back to a full restart of the current media.
            if (App.isRadio()) {
                radio(App.songMedia);
            } else {
                play(App.songMedia);
            }
        }
    }

    public void seek(int pos) {
        // -1 is the value onStartCommand passes when the extra is missing. Positions are
        // milliseconds, and seeking happens only while App reports playback.
        if (pos == -1) {
            return;
        }
        try {
            if (App.songPlayer != null && App.isPlaying()) {
                App.songPlayer.seekTo(pos);
                EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_SEEK, pos));
            }
        } catch (Exception ex) {

        }
    }

    private void unradioCurrent() {
        // Only a RUNNING task is cancelled with interruption, but the reference is dropped in
        // every status.
        if (asyncRadioCurrent != null) {
            if (asyncRadioCurrent.getStatus() == AsyncTask.Status.RUNNING) {
                asyncRadioCurrent.cancel(true);
            }
            asyncRadioCurrent = null;
        }
    }

    /**
     * Starts a fresh current-track request for a channel, skipping it while the device is offline.
     */
    private void radioCurrent(String channelNo) {
        unradioCurrent();
        if (Utility.isInternetAvailable(this)) {
            asyncRadioCurrent = new AsyncGetRadioCurrent(channelNo);
            App.startTask(asyncRadioCurrent);
        }
    }

    private void unradioMedia() {
        if (asyncRadioMedia != null) {
            if (asyncRadioMedia.getStatus() == AsyncTask.Status.RUNNING) {
                asyncRadioMedia.cancel(true);
            }
            asyncRadioMedia = null;
        }
    }

    /**
     * Replaces any pending detail lookup for the current radio title; unlike radioCurrent, there
     * is no connectivity check.
     */
    private void radioMedia() {
        unradioMedia();
        asyncRadioMedia = new AsyncGetRadioMedia();
        App.startTask(asyncRadioMedia);
    }

    private void unsongMedia() {
        if (asyncSongMedia != null) {
            if (asyncSongMedia.getStatus() == AsyncTask.Status.RUNNING) {
                asyncSongMedia.cancel(true);
            }
            asyncSongMedia = null;
        }
    }

    /**
     * Replaces any pending link fetch, so only the most recent play request's result gets played.
     */
    private void songMedia(String postId) {
        unsongMedia();
        asyncSongMedia = new AsyncGetSongMedia(this, postId);
        App.startTask(asyncSongMedia);
    }

    /**
     * Closes any live main activity, marking its intent with "dontclose" and clearing
     * App.mainActivity before finish, then launches ActivityMain in a fresh cleared task with the
     * extra radio=true. FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity
     * context.
     */
    private void radioOpen() {
        if (App.mainActivity != null) {
            Intent intent = App.mainActivity.getIntent();
            intent.putExtra("dontclose", true);
            App.mainActivity.setIntent(intent);
            Activity activity = App.mainActivity;
            App.mainActivity = null;
            activity.finish();
        }
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("radio", true);
        startActivity(intent);
    }

    /**
     * Maps the extra code, not what, to a message; for example MEDIA_ERROR_IO gives "I/O Error!",
     * then error aborts and posts it. An extra of 0 is swallowed, and unknown codes give "Unable
     * to play stream!". Returning true marks the error handled, so MediaPlayer does not call
     * onCompletion afterwards.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        String msg = null;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                msg = "I/O Error!";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                msg = "Malformed media!";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                msg = "No valid for progressive playback!";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                msg = "Server died!";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                msg = "Media timed out!";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                msg = "Unknown error!";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                msg = "Unsupported media!";
                break;
            case 0:
                return true;
            default:
                msg = "Unable to play stream!";
                break;
        }
        Log.i(TAG, "onError... " + msg);
        error(msg);
        return true;
    }

    /**
     * With repeat on, the same player rewinds to 0 and restarts, and App.play is used when no
     * player is left; otherwise next decides whether playback continues.
     */
    public void onCompletion(MediaPlayer player) {
        if (App.songRepeat) {
            if (App.songPlayer != null) {
                App.songPlayer.seekTo(0);
                App.songPlayer.start();
            } else {
                App.play(this, App.songMedia);
            }
        } else {
            next();
        }
    }

    public void onPrepared(MediaPlayer player) {
        now();
    }

    /**
     * Turns buffering start and end into BSTART and BEND events; returning false leaves other info
     * codes unhandled.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_BSTART));
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_BEND));
        }
        return false;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is how much of the content is buffered, 0 to 100, posted on every update.
        EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_BLEVEL, percent));
    }

    /**
     * Fetches media info for a post id in the background and takes the first entry whose category
     * is "mp3", ignoring case. Its download link and stamp are written back into App.songMedia, so
     * a later play within the freshness window can reuse them, and then it is played. When no
     * entry matches or parsing fails, nothing plays.
     */
    public class AsyncGetSongMedia extends AsyncTask<Object, Object, String> {

        private Context context;
        private String id;

        public AsyncGetSongMedia(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Object... params) {
            return CaltexApi.getSingleMediaInfo(id);
        }

        @Override
        public void onPostExecute(final String result) {
            super.onPostExecute(result);
            Media media = null;
            try {
                // A null or empty result skips parsing, leaving media null so nothing is played.
                if (result != null && result.length() > 0) {
                    JSONArray results = new JSONArray(result);
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject object = results.getJSONObject(i);
                        if (object != null) {
                            Media m = Media.copySingle(object);
                            if (m != null && m.getCategory().equalsIgnoreCase("mp3")) {
                                media = m;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (media != null) {
                // The fetched link and stamp go into the current App.songMedia rather than
                // replacing it, keeping its other fields.
                App.songMedia.setDownload(media.getDownload());
                App.songMedia.setStamp(media.getStamp());
                playNow(media.getDownload());
            }
        }
    }

    /**
     * Looks up song details for the current radio title. The first "mp3" entry supplies the post
     * id and date. Whether or not a match was found, the media is saved as last played, posted as
     * RADIO_DATA after a round trip through toJSON and getJSON, and the notification is refreshed.
     */
    public class AsyncGetRadioMedia extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... params) {
            // Reads App.songMedia's title on the background thread when the task runs, not when it
            // was created.
            return CaltexApi.getRadioSongDetail(App.songMedia.getTitle());
        }

        @Override
        public void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    JSONArray results = new JSONArray(result.toString());
                    for (int i = 0; i < results.length(); i++) {
                        Media m = Media.copyPlaylistItemJSON(results.getJSONObject(i));
                        if (m != null && m.getCategory().equalsIgnoreCase("mp3")) {
                            App.songMedia.setPostId(m.getPostId());
                            App.songMedia.setDate(m.getDate());
                            break;
                        }
                    }
                } catch (Exception ex) {

                }
            }

            App.setLastPlayed(ServiceMain.this, App.songMedia);
            Media media = Media.getJSON(Media.toJSON(App.songMedia));
            EventBus.getDefault().post(new PlayerEvent(App.songMedia.getPostId(), PlayerEvent.EVENT_RADIO_DATA, media));
            notificationManager.startNotify();
        }
    }

    /**
     * Polls a channel's current track. The first element of the "data" array maps "song" to title
     * and "tuneinurl" to download, and an optional "track" object supplies artist, song name,
     * image and link. A null or malformed result is swallowed by the catch, leaving m null.
     */
    public class AsyncGetRadioCurrent extends AsyncTask<Object, Object, String> {

        private String code;

        public AsyncGetRadioCurrent(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Object... params) {
            return CaltexApi.getRadioData(code);
        }

        @Override
        public void onPostExecute(final String result) {
            super.onPostExecute(result);
            Media m = null;
            try {
                JSONObject obj = new JSONObject(result);
                JSONArray list = obj.getJSONArray("data");
                if (list != null && list.length() > 0) {
                    JSONObject object = list.getJSONObject(0);
                    if (object != null) {
                        m = new Media();
                        m.setTitle(object.optString("song"));
                        m.setDownload(object.optString("tuneinurl"));
                        JSONObject track = object.optJSONObject("track");
                        if (track != null) {
                            m.setCategory("Radio");
                            m.setArtist_name(track.optString("artist"));
                            m.setSong_name(track.optString("title"));
                            m.setImage(track.optString("imageurl"));
                            m.setLink(track.optString("buyurl"));
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Only a title change updates the shared media and triggers a detail lookup; the same
            // title on the next 60-second tick does nothing.
            if (m != null && !m.getTitle().equals(App.songMedia.getTitle())) {
                App.songMedia.setTitle(m.getTitle());
                App.songMedia.setDownload(m.getDownload());
                // The category is forced to "Radio" even when the response had no track object.
                App.songMedia.setCategory("Radio");
                App.songMedia.setArtist_name(m.getArtist_name());
                App.songMedia.setSong_name(m.getSong_name());
                App.songMedia.setImage(m.getImage());
                App.songMedia.setLink(m.getLink());
                radioMedia();
            }
        }
    }

    private void startBroadCast() {
        // The filter matches phone-state broadcasts only; the receiver reads the call state from
        // their extras.
        IntentFilter filter = new IntentFilter(BROADCAST);
        filter.addAction(BROADCAST);
        registerReceiver(myReceiver, filter);
    }

    private void stopBroadCast() {
        unregisterReceiver(myReceiver);
    }

    // pauses playback while the phone rings and resumes it once the call state is idle again
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares states ignoring case and acts only on idle and ringing, so an off-hook
            // state changes nothing here. songInterrupted ensures that idle resumes only what a
            // call paused.
            Bundle extras = intent.getExtras();
            String state = extras.getString(TelephonyManager.EXTRA_STATE);
            Log.d("broadcast received", "state: " + state);
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (App.songInterrupted) {
                    App.songInterrupted = false;
                    resume();
                }
            } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                if (!App.songInterrupted && App.isPlaying()) {
                    App.songInterrupted = true;
                    pause();
                }
            }
        }
    };

}
