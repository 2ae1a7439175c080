/*
 * Acts as the process-wide Application object and as a static hub shared by activities and the
 * playback service. onCreate sets up ads, two image loaders, fonts, the local database,
 * notification channels and remote config, and the static fields hold playback state, playlists
 * and per-post sync tasks. Playback controls never touch the player directly: each builds an
 * Intent with an ACTION_* string and passes it to ServiceMain through startServiceApp. Syncing a
 * post goes through syncItem, which keeps one AsyncSync per post id in syncMap, and the delete
 * methods remove the downloaded files once no SyncItem row refers to the post. Radio and TV
 * screens pass through gateCheck, which parks the target until gateAllow launches it.
 */
package com.obtania.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.obtania.OpenAds.AppOpenManager;
import com.obtania.api.CaltexApi;
import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ActivityRadio;
import com.obtania.app.activity.ActivitySignin;
import com.obtania.app.activity.ActivityTV;
import com.obtania.app.activity.ActivityUpdate;
import com.obtania.app.activity.ActivityVideo;
import com.obtania.app.service.ServiceMain;
import com.obtania.database.DatabaseHelper;
import com.obtania.database.SyncItem;
import com.obtania.listeners.ImageListener;
import com.obtania.listeners.SyncListener;
import com.obtania.objects.Media;
import com.obtania.tasks.AsyncGetPlaylistNames;
import com.obtania.tasks.AsyncSendToken;
import com.obtania.tasks.AsyncSync;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.twitter.sdk.android.core.Twitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most static fields are filled in onCreate, so methods that read mContext, appFolder, appDb or
 * imageLoader depend on onCreate having run first in the process.
 */
public class App extends MultiDexApplication {

    /**
     * Channel ids created by registerChannel. PRIMARY_CHANNEL gets default importance and
     * SERVICE_CHANNEL gets minimum importance, so notifications posted to the service channel stay
     * quiet.
     */
    public static final String PRIMARY_CHANNEL = "default";
    public static final String SERVICE_CHANNEL = "service";
    public static String API_URL = "http://www.tunes-portal.example/webservice/";
    public static ImageLoader imageLoader;
    /**
     * Default display options handed to Universal Image Loader in onCreate. Images are cached in
     * memory and on disk, the target view is cleared before each load, no scaling is applied, EXIF
     * orientation is honoured, a User-Agent entry is passed to the downloader, and each image
     * fades in over 300 ms.
     */
    public static DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.NONE)
            .extraForDownloader(Collections.singletonMap("User-Agent", ""))
            .considerExifParams(true)
            .delayBeforeLoading(0).displayer(new FadeInBitmapDisplayer(300))
            .build();
    public static String appName;
    public static String TAG = App.class.getSimpleName();
    /**
     * Both fields are set to the same instance in onCreate, and getInstance returns mInstance.
     */
    public static App mThis, mInstance;
    /**
     * Folder named after appName in external storage, created in onCreate. The sync paths put
     * files in its "mp3" and "img" subfolders.
     */
    public static File appFolder;
    /**
     * Intent actions that the static control methods below put on the Intents they send to
     * ServiceMain. Each helper sets exactly one of these.
     */
    public static String ACTION_TOKEN = "com.obtania.app.token";
    public static String ACTION_PREV = "com.obtania.app.prev";
    public static String ACTION_NEXT = "com.obtania.app.next";
    public static String ACTION_PLAY = "com.obtania.app.play";
    public static String ACTION_PAUSE = "com.obtania.app.pause";
    public static String ACTION_RESUME = "com.obtania.app.resume";
    public static String ACTION_SEEK = "com.obtania.app.seek";
    public static String ACTION_STOP = "com.obtania.app.stop";
    public static String ACTION_CLOSE = "com.obtania.app.close";
    public static String ACTION_RADIO = "com.obtania.app.radio";
    public static String ACTION_RADIO_OPEN = "com.obtania.app.radio_open";
    /**
     * Playback state shared between screens and the service. isPlaying reads songPlayer and
     * songPlaying, isRadio reads songMedia's category, and openMP3 writes songInPlaylist.
     */
    public static MediaPlayer songPlayer = null;
    public static Media songMedia = new Media();
    public static ArrayList<Media> songPlaylist = new ArrayList<>();
    public static int songIndex = 0;
    public static boolean songPlaying = false;
    public static boolean songInterrupted = false;
    public static boolean songInPlaylist = false;
    public static String songRadioTitle = "";
    public static int songPosition = 0;
    public static int songDuration = 0;
    public static boolean songRepeat = false;
    public static Context activity;
    public static Typeface face, face_menu, fontSansSemiBold, fontSansBold, fontSF;
    public static boolean isShow = false;
    public static boolean isAdMob = true;
    public static boolean isAdShownMp3 = false;
    public static boolean isAdShownVideo = false;
    public static boolean isAdShownRadio = false;
    public static boolean isAdShownHome = false;
    public static boolean isAdShownPlaylist = false;
    public static boolean isAdShownRadioListing = false;
    /**
     * Playlist names split by category. removePlaylist chooses the mp3 list only for the category
     * "mp3" and the video list for every other category.
     */
    public static ArrayList<Media> playlistNamesMp3 = new ArrayList<>();
    public static ArrayList<Media> playlistNamesVideo = new ArrayList<>();
    public static boolean isGcmRegistered = false;
    public static String MEDIA = "Media";
    public static String IS_FROM_NOTIF = "IS_FROM_NOTIF";
    public static String IS_FROM_SERVICE = "service";
    public static SQLiteDatabase appDb;
    public static boolean permissionsAsked = false;
    public static String alphabetCharCode;
    /**
     * Maps a post id to its running AsyncSync. syncItem stores a task here so a second tap on the
     * same post reuses it, and syncState looks it up to reattach row views.
     */
    public static HashMap<String, Object> syncMap = new HashMap<>();
    /**
     * Set to true by both delete methods whenever a sync row is actually removed.
     */
    public static boolean reloadSync = false;
    public static boolean reloadPlaylistHome = false;
    public static ActivityMain mainActivity;
    /**
     * Application context used for every Glide load below, so those requests follow the
     * application lifecycle instead of any single Activity.
     */
    private static Context mContext;
    private static AppOpenManager appOpenManager;
    /**
     * Pending target kept by gateCheck and read by gateAllow. It holds either a Media or an
     * Intent. Only the most recent call is kept, and gateAllow does not clear it.
     */
    private static Object gateObject = null;
    private static boolean gatePlaylisted = false;
    /**
     * Compared by isCountry10. While it stays empty, that check returns false.
     */
    public static String userCountry = "";
    public static int songNextCount = 0;

    /**
     * @return request options
     */
    public static RequestOptions getCircleProfileRequestOptions() {
        // Glide options for round avatars. DATA caches the unmodified source on disk, and
        // circleCrop crops the decoded image to a circle.
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop();
    }

    /**
     * @return request options
     */
    public static RequestOptions getProfileRequestOptions() {
        // ALL caches both the source data and the transformed result. loadImage and loadImageAware
        // use these options.
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the ads SDK with an empty completion callback. Initialization continues in the
        // background and nothing here waits for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        appOpenManager = new AppOpenManager(this);
        mThis = this;
        mInstance = this;
        // Clears any activity reference left over from an earlier state, so code that reads
        // mainActivity sees null until an activity sets it.
        mainActivity = null;
        songMedia = new Media();
        Log.d(TAG, "Starting...");
        appName = getResources().getString(R.string.app_name);
        mContext = getApplicationContext();
        // mkdir creates only the last path element. Its result is ignored, so an existing folder,
        // or storage that cannot be written, passes silently.
        appFolder = new File(Environment.getExternalStorageDirectory(), appName);
        appFolder.mkdir();
        // Opens one writable database for the whole process. The helper creates or upgrades the
        // schema on first open.
        appDb = new DatabaseHelper(this).getWritableDatabase();

        // The loader must be initialized before anything calls ImageLoader to display images. This
        // configuration uses a pool of 20 threads at maximum priority and applies OPTIONS by
        // default.
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(OPTIONS)
                .threadPriority(Thread.MAX_PRIORITY)
                .threadPoolSize(20)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);


        // Fonts
        face = Typeface.createFromAsset(getAssets(), "HELVETICA_LIGHT_main_screen.TTF");
        face_menu = Typeface.createFromAsset(getAssets(), "HELVETICABQ-ULTRALIGHT_side_menu.OTF");
        fontSF = Typeface.createFromAsset(getAssets(), "SF-UI-Text-Regular_0.otf");
        fontSansBold = Typeface.createFromAsset(getAssets(), "SourceSansPro-Bold.otf");
        fontSansSemiBold = Typeface.createFromAsset(getAssets(), "SourceSansPro-Semibold.otf");

        // Twitter Initialization
        Twitter.initialize(this);

        // Playlists
        App.getPlaylistNames(this);

        //Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerChannel();
        }

        // Firebase Remote Config
        long cacheExpiration = 12 * 60 * 60; // in seconds
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // reset clears the fetched and activated config asynchronously. The completion listener
        // only logs.
        firebaseRemoteConfig.reset().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "Remote Config reseted: ");
            }
        });
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // fetch reuses cached values younger than 43,200 seconds. On success, activate makes the
        // fetched values visible to readers. On failure, only a log line is written and the
        // previously active values stay.
        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Remote Config success: ");
                    firebaseRemoteConfig.activate();
                } else {
                    Log.d(TAG, "Remote Config not success: ");
                }
            }
        });
    }

    /**
     * Returns null if it is called before onCreate has run.
     */
    public static App getInstance() {
        return mInstance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        mainActivity = null;
        // Sends ACTION_CLOSE to the service through the same foreground-aware start used by every
        // other control.
        close(this);
    }

    // Notification Channel
    private void registerChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Uses the app name as the user-visible channel name. VISIBILITY_PRIVATE hides the content
        // of these notifications on a secure lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL, getResources().getString(R.string.app_name), importance);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        // Service Channel
        int serviceImportance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel serviceNotificationChannel = new NotificationChannel(SERVICE_CHANNEL, "Service Channel", serviceImportance);
        serviceNotificationChannel.setLightColor(Color.GREEN);
        // VISIBILITY_SECRET keeps service notifications off the lock screen entirely.
        serviceNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        NotificationManager serviceNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        serviceNotificationManager.createNotificationChannel(serviceNotificationChannel);
    }


    /**
     * Wraps plain text in an ACTION_SEND intent and lets the user pick the target app through the
     * system chooser.
     */
    public static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, "Share Using"));
    }

    /**
     * Appends postId to a fixed site address and shares the result the same way as shareText.
     */
    public static void shareID(Context context, String postId) {
        String text = "http://www.tunes-portal.example/?p=" + postId;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, "Share Using"));
    }

    /**
     * cancel(true) also interrupts the task's worker thread if it is running.
     */
    public static void syncStop(Context context, AsyncSync async) {
        if (async != null) async.cancel(true);
    }

    /**
     * Restores a row's sync controls after it is rebound. The group is re-enabled, the animation
     * is stopped and progress is hidden. A stored SyncItem for the post gives the red synced icon.
     * Otherwise the plain icon is shown and any running task for the post is handed the new views
     * through reshow, so its progress continues in the recycled row.
     */
    public static void syncState(Context context, String postId, ViewGroup group, ImageView icon, ProgressBar progress) {
        group.setEnabled(true);
        if (icon != null) icon.clearAnimation();
        if (progress != null) progress.setVisibility(View.INVISIBLE);

        SyncItem syncItem = SyncItem.getByPost(postId);
        if (syncItem != null) {
            if (icon != null) icon.setImageResource(R.drawable.synced_icon_red);
        } else {
            if (icon != null) icon.setImageResource(R.drawable.synced_icon);
            AsyncSync async = (AsyncSync) syncMap.get(postId);
            if (async != null) {
                async.reshow(context, group, icon, progress);
            }
        }
    }

    /**
     * Returns null when the post is already synced, and in that case only the views are updated
     * and a toast is shown. Otherwise it returns the running task for the post, or starts a new
     * one. For example, tapping post "42" twice starts one AsyncSync; the second tap finds it in
     * syncMap and only reattaches the views.
     */
    public static AsyncSync syncItem(Context context, Media media, ViewGroup group, ImageView icon, ProgressBar progress) {
        AsyncSync async = null;
        String postId = media.getPostId();

        SyncItem syncItem = SyncItem.getByPost(postId);
        if (syncItem != null) {
            if (icon != null) icon.clearAnimation();
            if (icon != null) icon.setImageResource(R.drawable.synced_icon_red);
            if (group != null) group.setEnabled(true);
            Utility.toast(context, "Song already synced");
        } else {
            async = (AsyncSync) syncMap.get(postId);
            if (async == null) {
                async = new AsyncSync(context, media, group, icon, progress);
                startTask(async);
                syncMap.put(postId, async);
            } else {
                async.reshow(context, group, icon, progress);
            }
        }

        return async;
    }

    /**
     * For post "42" this gives appFolder/mp3/42.mp3. The folder is created on every call, and only
     * the last level, so appFolder must already exist.
     */
    public static File getSyncMP3Path(String postId) {
        File folder = new File(App.appFolder, "mp3");
        folder.mkdir();
        return new File(folder, postId + ".mp3");
    }

    /**
     * For post "42" this gives appFolder/img/42.jpg, created the same way as the mp3 path.
     */
    public static File getSyncImagePath(String postId) {
        File folder = new File(App.appFolder, "img");
        folder.mkdir();
        return new File(folder, postId + ".jpg");
    }

    /**
     * Deletes every row stored under syncTag. Files are removed only when no rows remain for the
     * post. For example, post "42" synced into two playlists keeps its files when one playlist's
     * group is deleted, because the count is still 1. The result is true if at least one row was
     * removed.
     */
    public static boolean deleteSyncItemGroup(String syncTag) {
        boolean deleted = false;
        ArrayList<SyncItem> list = SyncItem.loadBy(syncTag);
        for (SyncItem item : list) {
            boolean ok = item.deleteBy(item.post, item.getSyncTag());
            if (ok) {
                int count = SyncItem.getCountBy(item.post, null);
                if (count == 0) deleteSyncFile(item.post);
                App.reloadSync = true;
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Same rule as the group delete: the files go only when the last row for this post is gone.
     * reloadSync is set only when the row was actually removed. A copy without a row id is
     * removed by its post and sync tag.
     */
    public static boolean deleteSyncItem(SyncItem item) {
        boolean ok = item.id != 0 ? item.delete() : item.deleteBy(item.post, item.getSyncTag());
        if (ok) {
            int count = SyncItem.getCountBy(item.post, null);
            if (count == 0) deleteSyncFile(item.post);
            App.reloadSync = true;
        }
        return ok;
    }

    /**
     * Deletes the mp3 first, then the cover image, both at the paths used when the files were
     * downloaded.
     */
    public static void deleteSyncFile(String postId) {
        File imgPath = getSyncImagePath(postId);
        File mp3Path = getSyncMP3Path(postId);
        Utility.deleteFile(mp3Path.getAbsolutePath());
        Utility.deleteFile(imgPath.getAbsolutePath());
    }

    /**
     * Saves the token locally before forwarding it, so the saved value is in place even if the
     * service has not handled the intent yet.
     */
    public static void token(Context context, String token) {
        Prefs.setToken(context, token);
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(ACTION_TOKEN);
        serviceIntent.putExtra("token", token);
        startServiceApp(context, serviceIntent);
    }

    public static void playPrev(Context context) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(App.ACTION_PREV);
        startServiceApp(context, serviceIntent);
    }

    public static void playNext(Context context) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(App.ACTION_NEXT);
        startServiceApp(context, serviceIntent);
    }

    /**
     * The media travels as Gson JSON under the "media" extra, and the service has to parse it
     * back.
     */
    public static void play(Context context, Media media) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(App.ACTION_PLAY);
        serviceIntent.putExtra("media", new Gson().toJson(media));
        startServiceApp(context, serviceIntent);
    }

    public static void pause(Context context) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(App.ACTION_PAUSE);
        startServiceApp(context, serviceIntent);
    }

    public static void resume(Context context) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(App.ACTION_RESUME);
        startServiceApp(context, serviceIntent);
    }

    /**
     * The position goes in the int extra "position". The value is passed on unchanged, with no
     * range check here.
     */
    public static void seek(Context context, int position) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(App.ACTION_SEEK);
        serviceIntent.putExtra("position", position);
        startServiceApp(context, serviceIntent);
    }

    public static void stop(Context context) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(ACTION_STOP);
        startServiceApp(context, serviceIntent);
    }

    public static void close(Context context) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(ACTION_CLOSE);
        startServiceApp(context, serviceIntent);
    }

    public static void radio(Context context, Media media) {
        Intent serviceIntent = new Intent(context, ServiceMain.class);
        serviceIntent.setAction(ACTION_RADIO);
        serviceIntent.putExtra("media", new Gson().toJson(media));
        startServiceApp(context, serviceIntent);
    }

    /**
     * From API 26 the service is started with startForegroundService, so it has to call
     * startForeground within the system's time limit or Android stops it. Older versions use a
     * plain startService.
     */
    private static void startServiceApp(Context context, Intent serviceIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e(TAG, "Service Start Foreground");
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            Log.e(TAG, "Service Start");
            context.startService(serviceIntent);
        }
    }

    /**
     * True when a player exists and either reports playing or the songPlaying flag is set. Any
     * exception, such as the IllegalStateException MediaPlayer.isPlaying throws in a bad state,
     * gives false.
     */
    public static boolean isPlaying() {
        boolean playing = false;
        try {
            playing = songPlayer != null && (songPlayer.isPlaying() || songPlaying);
        } catch (Exception e) {
        }
        return playing;
    }

    /**
     * The constant goes on the left so a null category gives false instead of throwing. The match
     * is case-sensitive.
     */
    public static boolean isRadio() {
        return "Radio".equals(songMedia.getCategory());
    }

    //Async Task Start
    public static void startTask(AsyncTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    //load image from url with Glide
    public static void loadImage(String url, final
    ImageView coverImg, final ProgressBar
                                         progressCover, final ImageListener listener) {
        if (TextUtils.isEmpty(url)) return;
        if (progressCover != null) {
            progressCover.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onImageStarted();
        }

        Glide.with(mContext).asBitmap()
                .load(Utility.fixImageUrl(url))
                .apply(getProfileRequestOptions())
                .fitCenter()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        if (progressCover != null) {
                            progressCover.setVisibility(View.GONE);
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (progressCover != null) {
                            progressCover.setVisibility(View.GONE);
                        }

                        if (listener != null) {
                            listener.onImageLoaded(resource);
                        }
                        return false;
                    }
                })
                .into(coverImg);


    }

    /**
     * Same flow as loadImage but without fitCenter, so Glide picks the transformation from the
     * ImageView's own scaleType.
     */
    public static void loadImageAware(String url, final
    ImageView coverImg, final ProgressBar
                                              progressCover, final ImageListener listener) {
        if (TextUtils.isEmpty(url)) return;
        if (progressCover != null) {
            progressCover.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onImageStarted();
        }

        Glide.with(mContext).asBitmap()
                .load(Utility.fixImageUrl(url))
                .apply(getProfileRequestOptions())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        if (progressCover != null) {
                            progressCover.setVisibility(View.GONE);
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (progressCover != null) {
                            progressCover.setVisibility(View.GONE);
                        }

                        if (listener != null) {
                            listener.onImageLoaded(resource);
                        }
                        return false;
                    }
                })
                .into(coverImg);


    }

    // open video activity
    public static void openVideo(Activity activity, Media media) {
        Intent intent = new Intent(activity, ActivityVideo.class);
        intent.putExtra("Media", Media.toJSON(media));
        intent.putExtra("post_id", media.getPostId());
        activity.startActivity(intent);
    }

    // open MP3 activity
    public static void openMP3(Activity activity, Media media, boolean openFromPlaylist) {
        App.songInPlaylist = openFromPlaylist;

        Intent intent = new Intent(activity, ActivityMP3.class);
        intent.putExtra("Media", Media.toJSON(media));
        intent.putExtra("post_id", media.getPostId());
        activity.startActivity(intent);
    }

    // open media by type
    public static void openMedia(Activity activity, Media media, boolean openFromPlaylist) {

        String type = media.getCategory();
        if (type.equalsIgnoreCase("video")) {
            openVideo(activity, media);
        } else {
            openMP3(activity, media, openFromPlaylist);
        }
    }

    // open Radio activity
    public static void openRadio(Activity activity, Media media) {
        Intent intent = new Intent(activity, ActivityRadio.class);
        intent.putExtra("media", Media.toJSON(media));
        gateCheck(activity, intent, false);
    }

    // open TV activity
    public static void openTV(Activity activity) {
        Intent intent = new Intent(activity, ActivityTV.class);
        gateCheck(activity, intent, false);
    }

    /**
     * Uses the stored user, and falls back to the device id when that is null or empty.
     */
    public static String getTag(Context context) {
        String tag = Prefs.getUser(context);
        if (TextUtils.isEmpty(tag)) tag = Utility.getDeviceID(context);
        return tag;
    }

    /**
     * Matches name against each entry's getSong_name(). Any category other than "mp3" uses the
     * video list. The break right after remove() is needed: continuing the for-each after a
     * removal would throw ConcurrentModificationException. When nothing matched, the names are
     * reloaded instead.
     */
    public static boolean removePlaylist(Context context, String name, String category) {
        boolean removed = false;
        ArrayList<Media> playlists = category.equalsIgnoreCase("mp3") ? playlistNamesMp3 : playlistNamesVideo;
        for (Media m : playlists) {
            if (m.getSong_name().equals(name)) {
                playlists.remove(m);
                removed = true;
                break;
            }
        }
        if (!removed) App.getPlaylistNames(context);
        return removed;
    }

    public static void getPlaylistNames(Context context) {
        startTask(new AsyncGetPlaylistNames(context));
    }

    public static String downloadImage(Media media, SyncListener listener) {
        String uri = null;
        try {
            // Save Files
            File uriFile = getSyncImagePath(media.getPostId());

            String url = media.getImage();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            Log.i("downloadImage", url);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            FileOutputStream output = new FileOutputStream(uriFile);
            InputStream input = conn.getInputStream();

            long totalBytes = conn.getContentLength();
            long receivedBytes = 0;
            if (listener != null) listener.onDownloadProgress(receivedBytes, totalBytes);

            byte data[] = new byte[1024 * 16];
            int readBytes;
            while ((readBytes = input.read(data)) > 0) {
                output.write(data, 0, readBytes);
                receivedBytes += readBytes;
                if (listener != null) listener.onDownloadProgress(receivedBytes, totalBytes);
            }
            output.close();
            input.close();
            conn.disconnect();
            uri = "file://" + uriFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Same download loop as downloadImage, but it reads the media's download url into the mp3 path
     * with a 32 KB buffer.
     */
    public static String downloadMP3(Media media, SyncListener listener) {
        String uri = null;
        try {
            // Save Files
            File uriFile = getSyncMP3Path(media.getPostId());

            String url = media.getDownload();
            Log.i("downloadMP3", url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();
            FileOutputStream output = new FileOutputStream(uriFile);
            InputStream input = conn.getInputStream();

            long totalBytes = conn.getContentLength();
            long receivedBytes = 0;
            if (listener != null) listener.onDownloadProgress(receivedBytes, totalBytes);

            byte data[] = new byte[1024 * 32];
            int readBytes;
            while ((readBytes = input.read(data)) > 0) {
                output.write(data, 0, readBytes);
                receivedBytes += readBytes;
                if (listener != null) listener.onDownloadProgress(receivedBytes, totalBytes);
            }
            output.close();
            input.close();
            conn.disconnect();
            uri = "file://" + uriFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * For example, postId "42", listType "mp3" and listTag "fav" give "42/mp3/fav", the tag that
     * deleteSyncItemGroup looks rows up by.
     */
    public static String getSyncTag(String postId, String listType, String listTag) {
        return String.format("%s/%s/%s", postId, listType, listTag);
    }

    /**
     * A null or empty token is dropped without starting a task.
     */
    public static void sendToken(Context context, String token) {
        if (!TextUtils.isEmpty(token)) startTask(new AsyncSendToken(context, token));
    }

    public static AdRequest requestAd() {
        return new AdRequest.Builder().build();
    }

    /**
     * Stores the target before any check, so gateAllow can find it later, for example after
     * sign-in. A user with no account, or with no recorded access, needs the guest flag. The flag
     * is consumed, so it lets one launch through and also sets PREF_SONG_START. Without the flag,
     * the sign-in screen opens with "showback" false and nothing is launched yet.
     */
    public static void gateCheck(Activity activity, Object object, boolean playlisted) {
        App.gateObject = object;
        App.gatePlaylisted = playlisted;
        if (!Prefs.hasAccount(activity) || !Prefs.hasAccessed(activity)) {
            if (Prefs.getBoolean(activity.getApplicationContext(), "PREF_GUEST_LOGIN")) {
                Prefs.putBoolean(activity, "PREF_GUEST_LOGIN", false);
                Prefs.putBoolean(activity, "PREF_SONG_START", true);
                gateAllow(activity);
            } else {
                Intent intent = new Intent(activity, ActivitySignin.class);
                intent.putExtra("showback", false);
                activity.startActivity(intent);
            }
        } else {
            gateAllow(activity);
        }
    }

    /**
     * A Media goes through openMedia with the stored playlisted flag, and an Intent is started as
     * is. Null or any other type does nothing.
     */
    public static void gateAllow(Activity activity) {
        Object object = App.gateObject;
        if (object instanceof Media) {
            Media media = (Media) object;
            openMedia(activity, media, App.gatePlaylisted);
        } else if (object instanceof Intent) {
            Intent intent = (Intent) object;
            activity.startActivity(intent);
        }
    }

    /**
     * The user id and token are read before local credentials are cleared and playback is stopped,
     * so the device is logged out locally whatever the server answers. callback runs only when the
     * reply's JSON has success true. errback runs on false, on an unparsable reply and on a
     * network failure. A non-200 reply is parsed from its error body.
     */
    public static void logout(Context context, final Runnable callback, final Runnable errback) {
        final String uid = Prefs.getUserID(context);
        String token = Prefs.getUserToken(context);
        Prefs.setUserID(context, "");
        Prefs.setUserEmail(context, "");
        Prefs.setUserToken(context, "");
        Prefs.setAccessed(context, 0);
        Prefs.setUserType(context, "");
        stop(context);
        CaltexApi.apiService().logout(uid, token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    ResponseBody reply;
                    if (response.code() == 200) {
                        reply = response.body();
                    } else {
                        reply = response.errorBody();
                    }
                    JSONObject data = new JSONObject(reply.string());
                    boolean success = data.optBoolean("success", false);
                    if (success) {
                        if (callback != null) callback.run();
                    } else {
                        if (errback != null) errback.run();
                    }
                } catch (Exception e) {
                    Log.i("tag", "e: " + e.getMessage());
                    if (errback != null) errback.run();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (errback != null) errback.run();
            }
        });
    }

    /**
     * Runs only when Prefs allows a check. The update screen opens only when the reply's status is
     * exactly "active", using its title and description. Network and parse failures are ignored.
     */
    public static void checkUpdate(final Context context) {
        if (Prefs.canCheckUpdate(context)) {
            CaltexApi.apiService().getPopup().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        ResponseBody reply;
                        if (response.code() == 200) {
                            reply = response.body();
                        } else {
                            reply = response.errorBody();
                        }
                        JSONObject data = new JSONObject(reply.string());

                        String status = data.optString("status", "");
                        if (status != null && status.equals("active")) {
                            String title = data.optString("title");
                            String desc = data.optString("description");

                            Intent intent = new Intent(context, ActivityUpdate.class);
                            intent.putExtra("title", title);
                            intent.putExtra("desc", desc);
                            context.startActivity(intent);
                        }

                    } catch (Exception e) {
                        Log.i("tag", "e: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Only accounts are checked. An account with no recorded access is logged out at once.
     * Otherwise the profile call logs out only when the server reply has "logout" true.
     */
    public static void checkSession(final Context context) {
        if (Prefs.hasAccount(context)) {
            if (!Prefs.hasAccessed(context)) {
                logout(context, null, null);
            } else {
                final String uid = Prefs.getUserID(context);
                final String token = Prefs.getUserToken(context);
                CaltexApi.apiService().getProfile(uid, token).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            ResponseBody reply;
                            if (response.code() == 200) {
                                reply = response.body();
                            } else {
                                reply = response.errorBody();
                            }
                            JSONObject json = new JSONObject(reply.string());
                            boolean logout = json.optBoolean("logout", false);
                            if (logout) App.logout(context, null, null);
                        } catch (Exception e) {
                            Log.i("tag", "e: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
            // Runs after either branch and stores the current time in whole seconds.
            Prefs.setAccessed(context, System.currentTimeMillis() / 1000);
        }
    }

    public static void syncAlert(Context context) {
        Utility.alert(context, App.appName, "This feature will be available very soon!", null);
    }

    /**
     * Fills the package name into the market url. When no app can open it, startActivity throws
     * and the store's web url is opened instead.
     */
    public static void rateApp(Context context) {
        final String marketUrl = String.format(context.getString(R.string.market_url), context.getPackageName());
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (Exception e) {
            final String playStoreUrl = String.format(context.getString(R.string.playstore_url), context.getPackageName());
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
        }
    }

    /**
     * Any failure, such as no app able to handle the url, is swallowed and nothing opens.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the media as JSON in preferences.
     */
    public static void setLastPlayed(Context context, Media media) {
        Prefs.setLastPlayed(context, Media.toJSON(media));
    }

    public static void footer(Context context, TextView mBtnFooter) {
        // LinkMovementMethod makes links in the footer text clickable.
        mBtnFooter.setMovementMethod(LinkMovementMethod.getInstance());

        // footer is shown either way
        boolean ok = App.isCountry10();
        if (ok) {
            mBtnFooter.setVisibility(View.VISIBLE);
        } else {
            mBtnFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares userCountry, ignoring case, against the listed names. For example, "Georgia"
     * matches and returns true. A null or empty userCountry skips the loop and returns false.
     */
    public static boolean isCountry10() {
        String[] countries10 = new String[]{"iran", "iraq", "afghanistan", "tajikistan", "tadzhikistan", "georgia", "azerbaijan", "armenia", "uzbekistan", "turkmenistan", "kazakhstan"};
        if (!TextUtils.isEmpty(userCountry)) {
            for (int i = 0; i < countries10.length; i++) {
                String country = countries10[i];
                if (country.equalsIgnoreCase(userCountry)) return true;
            }
        }
        return false;
    }

}
