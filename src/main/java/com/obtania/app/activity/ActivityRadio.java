/*
 * Shows one radio station: it takes a Media from the launching intent and compares its term id
 * with the app-wide playing media, then either reuses that media or fetches the station's current
 * track. Three AsyncTasks chain off that. AsyncGetCurrentSong fills currentMedia and then calls
 * showData, AsyncGetPlaylist builds the recent-tracks gallery, and AsyncGetRadioMedia looks up an
 * MP3 post id by title, which the share, lyrics, info and playlist buttons require. While resumed,
 * PlayerEvents from EventBus flip the play/pause icon or replace currentMedia. Each task is held
 * in a field and cancelled before a restart and in onDestroy.
 */
package com.obtania.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.LyricsController;
import com.obtania.controllers.PlaylistController;
import com.obtania.customControl.LoadingDialog;
import com.obtania.customControl.SquareImageView;
import com.obtania.listeners.ImageListener;
import com.obtania.objects.Media;
import com.obtania.objects.PlayerEvent;
import com.obtania.tasks.AsyncImageBlur;
import com.obtania.tasks.AsyncSync;
import com.obtania.util.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button, and onClick tells them apart by comparing the
 * clicked view with the stored widget fields.
 */
public class ActivityRadio extends Activity implements View.OnClickListener {

    private static final String TAG = "ActivityRadio";

    // CONTROLS
    private ImageButton buttonLeft;
    private TextView textTitle, textDesc;
    private AdView adView;
    private ImageView imageMain;
    private LinearLayout layoutButtonPlay, layoutRecentGallery, layoutButtonPlaylist;
    private ProgressBar progressCover, progressSync, progressRecent;
    private SquareImageView imageCover;
    private SeekBar seekVolume;
    private AudioManager audioManager;
    private LinearLayout layoutButtonInfo, layoutButtonShare, layoutButtonLyrics;
    private ImageView imagePlay, imageSync;
    private FrameLayout layoutRecent, layoutButtonSync;
    private TextView textRecent;
    private EditText editLyrics;
    private LinearLayout layoutProgress;

    // DATA
    private Media currentMedia = new Media();
    /**
     * Filled only by AsyncGetPlaylist.onPostExecute with clear then addAll, so the same list
     * instance is kept and showRecent always reads the latest result.
     */
    private ArrayList<Media> recentMedia = new ArrayList<Media>();
    /**
     * Fade played on the play icon each time songPlay runs.
     */
    private Animation animation;
    private AsyncSync asyncSync = null;
    /**
     * Task handles: null means no task is tracked, and the matching un* method cancels a running
     * one before a new one starts and in onDestroy.
     */
    private AsyncGetRadioMedia asyncMedia = null;
    private AsyncGetPlaylist asyncRecent = null;
    private AsyncGetCurrentSong asyncInfo = null;
    /**
     * Built in onCreate over the cover image, lyrics box and progress layout; started in onResume
     * and after configuration changes, stopped in onDestroy.
     */
    private LyricsController lyricsController;

    // LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);

        // INIT
        animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.REVERSE);

        buttonLeft = (ImageButton) findViewById(R.id.buttonLeft);
        buttonLeft.setOnClickListener(this);

        textTitle = (TextView) findViewById(R.id.textTitle);

        textDesc = (TextView) findViewById(R.id.textDesc);

        adView = (AdView) findViewById(R.id.adView);
        // Banner stays hidden until loadGoogleAds' listener reports a loaded ad.
        adView.setVisibility(View.GONE);

        layoutRecent = (FrameLayout) findViewById(R.id.layoutRecent);
        layoutRecentGallery = (LinearLayout) findViewById(R.id.layoutRecentGallery);
        // The recent section stays hidden until showRecent has at least one item to show.
        layoutRecent.setVisibility(View.GONE);

        imageMain = (ImageView) findViewById(R.id.img_single_media_main_bg);
        imageCover = (SquareImageView) findViewById(R.id.imageCover);
        progressCover = (ProgressBar) findViewById(R.id.progressCover);
        imagePlay = (ImageView) findViewById(R.id.imagePlay);

        layoutButtonPlay = (LinearLayout) findViewById(R.id.layoutButtonPlay);
        layoutButtonPlay.setOnClickListener(this);

        progressRecent = (ProgressBar) findViewById(R.id.progressRecent);
        progressRecent.setVisibility(View.GONE);

        textRecent = (TextView) findViewById(R.id.textRecent);
        textRecent.setTypeface(App.face);

        // volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range equals the STREAM_MUSIC maximum, so progress maps one-to-one onto volume
        // steps, e.g. with a maximum of 15, progress 7 sets volume 7.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekVolume = (SeekBar) findViewById(R.id.progress_single_media_volume);
        seekVolume.setMax(maxVolume);
        seekVolume.setProgress(currVolume);
        // Each arrow-key press moves the bar, and so the volume, by two steps.
        seekVolume.setKeyProgressIncrement(2);
        // setProgress above runs before this listener is attached, so startup does not write the
        // current volume back.
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This will be called whenever the progress of the seekbar is
                // changed
                // we'll just use the value of the progress the set it in audio
                // manager
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // playlist
        layoutButtonInfo = (LinearLayout) findViewById(R.id.layoutButtonInfo);
        layoutButtonInfo.setOnClickListener(this);
        layoutButtonSync = (FrameLayout) findViewById(R.id.layoutButtonSync);
        imageSync = (ImageView) findViewById(R.id.imageSync);
        progressSync = (ProgressBar) findViewById(R.id.progressSync);
        layoutButtonSync.setOnClickListener(this);
        layoutButtonShare = (LinearLayout) findViewById(R.id.layoutButtonShare);
        layoutButtonShare.setOnClickListener(this);
        layoutButtonLyrics = (LinearLayout) findViewById(R.id.layoutButtonLyrics);
        layoutButtonLyrics.setOnClickListener(this);
        layoutButtonPlaylist = (LinearLayout) findViewById(R.id.layoutButtonPlaylist);
        layoutButtonPlaylist.setOnClickListener(this);
        editLyrics = (EditText) findViewById(R.id.editLyrics);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        lyricsController = new LyricsController(this, imageCover, editLyrics, layoutProgress);

        // ADMOB
        if (!App.isAdShownRadio) {
            if (App.isAdMob) {
                InterstitialAd.load(getApplicationContext(), getString(R.string.interstitial_ad_unit_id),
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                // Shown as soon as it loads, on top of this activity.
                                interstitialAd.show(ActivityRadio.this);
                                App.isAdShownRadio = true;
                            }
                        });
            }

        }

        // INTENT
        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is missing or Media.getJSON gives null, the empty Media from the
            // field initializer stays current.
            Media media = Media.getJSON(intent.getStringExtra("media"));
            if (media != null) {
                currentMedia = media;
            }
        }

        // CHECK EXISTING
        if (App.isRadio()) {
            if (App.songMedia.getTermId().equals(currentMedia.getTermId())) {
                // update ui
                currentMedia = App.songMedia;
                showData();
                recent();
                if (TextUtils.isEmpty(currentMedia.getPostId()))
                    media(currentMedia.getTitle(), false);
            } else {
                // load complete data
                current();
            }
        } else {
            // load current playing song
            current();
        }

        // check ui
        playControls();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (App.isAdMob)
            loadGoogleAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus is registered only while resumed, so events sent while paused are missed;
        // playControls below re-reads the player to put the icon back in step.
        lyricsController.start();
        // listener
        registerBus();
        playControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering again is harmless because both bus helpers check isRegistered first; the
        // task cancels stop pending results from redrawing this screen.
        unregisterBus();
        unmedia();
        unrecent();
        uncurrent();
        lyricsController.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Makes the same lyricsController.start call as onResume after a configuration change.
        lyricsController.start();
    }

    /**
     * OnClickListener click handler for all the UI widgets
     */
    @Override
    public void onClick(View v) {

        if (v == buttonLeft) {
            finish();
        } else if (v == layoutButtonLyrics) {
            songLyrics();
        } else if (v == layoutButtonShare) {
            songShare();
        } else if (v == layoutButtonSync) {
            songSync();
        } else if (v == layoutButtonInfo) {
            songInfo();
        } else if (v == layoutButtonPlaylist) {
            songPlaylist();
        } else if (v == layoutButtonPlay) {
            songPlay();
        }
    }

    // EVENTBUS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayerEvent event) {
        // Events are dropped unless the radio is active and playing this same station, so another
        // station's updates never overwrite this screen.
        if (event == null)
            return;

        if (!App.isRadio()) {
            return;
        }

        if (!App.songMedia.getTermId().equals(currentMedia.getTermId())) {
            return;
        }

        // Play, pause, stop and error show the play icon, radio and resume show the pause icon, and
        // radio data carries the new Media.
        switch (event.event) {
            case PlayerEvent.EVENT_PLAY:
                playUI();
                break;
            case PlayerEvent.EVENT_PAUSE:
                playUI();
                break;
            case PlayerEvent.EVENT_STOP:
            case PlayerEvent.EVENT_ERROR:
                playUI();
                break;
            // The new Media replaces currentMedia wholesale, then the same steps as after
            // AsyncGetCurrentSong follow: draw, reload recent, then either look up the MP3 post id
            // or refresh the sync button.
            case PlayerEvent.EVENT_RADIO_DATA:
                // playing media changed
                if (event.data != null) {
                    if (event.data instanceof Media) {
                        currentMedia = (Media) event.data;
                        showData();
                        recent();
                        if (TextUtils.isEmpty(currentMedia.getPostId()))
                            media(currentMedia.getTitle(), false);
                        else
                            mediaChange();
                    }
                }
                break;
            case PlayerEvent.EVENT_RADIO:
                pauseUI();
                break;
            case PlayerEvent.EVENT_RESUME:
                pauseUI();
                break;
        }


    }

    // LOGIC

    private void loadGoogleAds() {
        // The banner is hidden on a failed load and shown on success; App.requestAd supplies the
        // request.
        adView.loadAd(App.requestAd());
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void registerBus() {
        // The guard matters because EventBus throws when the same subscriber registers twice, and
        // onResume can run many times.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Restarts the fade on each tap. If the radio is off, plays another station, or has no player,
     * App.radio starts this station and the icon is set to pause at once. Only for this same
     * station with a player does it toggle pause or resume, and the icon then follows the PAUSE or
     * RESUME event in onEvent.
     */
    private void songPlay() {
        imagePlay.clearAnimation();
        imagePlay.startAnimation(animation);

        if (!App.isRadio()) {
            App.radio(this, currentMedia);
            pauseUI();
        } else {
            // compare
            if (App.songMedia.getTermId().equals(currentMedia.getTermId())) {
                // double check
                if (App.songPlayer != null) {
                    // check
                    if (App.isPlaying()) {
                        App.pause(this);
                    } else {
                        App.resume(this);
                    }
                } else {
                    App.radio(this, currentMedia);
                    pauseUI();
                }
            } else {
                App.radio(this, currentMedia);
                pauseUI();
            }
        }
    }

    /**
     * An empty post id means no MP3 has been matched for the current title, so the action is
     * refused with a toast.
     */
    private boolean songAvailable() {
        if (TextUtils.isEmpty(currentMedia.getPostId())) {
            Utility.toast(this, "Song not available!");
            return false;
        } else {
            return true;
        }
    }

    private void songPlaylist() {
        if (!songAvailable())
            return;
        PlaylistController.add(this, currentMedia);
    }

    private void songLyrics() {
        if (!songAvailable())
            return;
        // The progress layout's visibility serves as the toggle state: visible means lyrics are
        // running, so a second tap stops them.
        if (layoutProgress.getVisibility() == View.VISIBLE) {
            lyricsController.lyricsStop();
        } else {
            lyricsController.lyricsStart(this, currentMedia.getPostId());
        }
    }

    private void songSync() {
        App.syncAlert(this);
    }

    private void songShare() {
        if (!songAvailable())
            return;

        App.shareID(this, currentMedia.getPostId());
    }

    private void songInfo() {
        if (!songAvailable())
            return;

        App.gateCheck(this, currentMedia, false);
    }

    /**
     * The pause icon shows only when this station is the active radio, a player exists and it is
     * playing; every other case shows play.
     */
    private void playControls() {
        if (App.isRadio()) {
            // compare
            if (App.songMedia.getTermId().equals(currentMedia.getTermId())) {
                // double check
                if (App.songPlayer != null) {
                    // check
                    if (App.isPlaying()) {
                        pauseUI();
                    } else {
                        playUI();
                    }
                } else {
                    playUI();
                }
            } else {
                playUI();
            }
        } else {
            playUI();
        }
    }

    private void playUI() {
        imagePlay.setBackgroundResource(R.drawable.song_play_icon);
    }

    private void pauseUI() {
        imagePlay.setBackgroundResource(R.drawable.song_pause_icon);
    }

    /**
     * Artist goes into the title text and song into the description. The cover loads into
     * imageCover, and once a bitmap arrives it is also turned into the blurred background.
     */
    private void showData() {
        Media item = currentMedia;

        textTitle.setText(item.getArtist_name());
        textDesc.setText(item.getSong_name());

        // image
        String url = item.getImage();
        if (!TextUtils.isEmpty(url)) {
            App.loadImage(url, imageCover, progressCover, new ImageListener() {
                @Override
                public void onImageStarted() {
                }

                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    if (bitmap == null)
                        return;

                    // The loaded cover is handed to AsyncImageBlur with the value 25, which fills
                    // imageMain.
                    App.startTask(new AsyncImageBlur(ActivityRadio.this, 25, imageMain, bitmap));
                }
            });
        } else {
            // Clearing both images keeps a previous station's art from lingering when the new
            // media has no image.
            imageCover.setImageBitmap(null);
            imageMain.setImageBitmap(null);
        }

        // check
        playControls();
    }

    /**
     * Needs a post id; App.syncState then sets the sync button, icon and spinner for that post.
     */
    public void mediaChange() {
        if (TextUtils.isEmpty(currentMedia.getPostId()))
            return;

        App.syncState(this, currentMedia.getPostId(), layoutButtonSync, imageSync, progressSync);
    }

    /**
     * Rebuilds the gallery from scratch on each call. Each tile is a square a third of the device
     * width, e.g. 1080 px wide gives 360 by 360 tiles. An exception while building one row skips
     * only that tile.
     */
    public void showRecent() {
        layoutRecentGallery.removeAllViews();
        for (int i = 0; i < recentMedia.size(); i++) {
            Media media = recentMedia.get(i);
            try {
                View layoutRow = null;
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with no parent drops the layout's root parameters, which is why the
                // next line sets them explicitly.
                layoutRow = inflater.inflate(R.layout.item_horizon_radio, null);
                layoutRow.setLayoutParams(new ViewGroup.LayoutParams(Utility.getDeviceWidth(this) / 3, Utility.getDeviceWidth(this) / 3));

                ImageView image = null;
                ProgressBar progress = null;
                TextView textTitle = null, textDesc = null, textDuration = null;
                ImageView imagePlay;

                // IMAGE
                image = (ImageView) layoutRow.findViewById(R.id.item_bottom_img_list_artist_image);
                progress = (ProgressBar) layoutRow.findViewById(R.id.item_bottom_loader_list_artist_image);

                // TEXT
                textTitle = (TextView) layoutRow.findViewById(R.id.item_bottom_txt_list_artist_name);
                textDesc = (TextView) layoutRow.findViewById(R.id.item_bottom_txt_list_artist_album_name);
                textDuration = (TextView) layoutRow.findViewById(R.id.item_bottom_txt_list_artist_album_detail);

                textTitle.setText(media.getArtist_name());
                textDesc.setText(media.getSong_name());

                textDuration.setVisibility(View.GONE);

                // PLAY
                imagePlay = (ImageView) layoutRow.findViewById(R.id.icon_play);

                imagePlay.setVisibility(View.GONE);

                // image
                String url = media.getImage();
                if (!TextUtils.isEmpty(url)) {
                    App.loadImage(url, image, progress, null);
                }

                // The tag keeps the full title, which a tap sends to media with open set to true,
                // so a match is opened and a miss shows a toast.
                layoutRow.setTag(media.getTitle());
                layoutRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        media(v.getTag().toString(), true);
                    }
                });

                layoutRecentGallery.addView(layoutRow);

            } catch (Exception e) {
            }
        }

        // The section shows only when the list is non-empty, so an empty or failed fetch hides it.
        if (recentMedia.size() <= 0) {
            layoutRecent.setVisibility(View.GONE);
        } else {
            layoutRecent.setVisibility(View.VISIBLE);
        }
    }

    // BACKGROUND

    private void uncurrent() {
        // Only a running task is cancelled, but the reference is dropped in every case so a new
        // task can take its place.
        if (asyncInfo != null) {
            if (asyncInfo.getStatus() == AsyncTask.Status.RUNNING)
                asyncInfo.cancel(true);
            asyncInfo = null;
        }
    }

    private void current() {
        uncurrent();
        // Without internet no task starts, so no dialog appears and showData, recent and the MP3
        // lookup are not reached from here.
        if (Utility.isInternetAvailable(this))
            App.startTask(asyncInfo = new AsyncGetCurrentSong(currentMedia.getTermId()));
    }

    /**
     * Fetches the station's now-playing data for the term id held in code and merges it into
     * currentMedia.
     */
    public class AsyncGetCurrentSong extends AsyncTask<Object, Object, String> {

        private String code;

        public AsyncGetCurrentSong(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and dismissed in onPostExecute after parsing, whatever the outcome.
            LoadingDialog.show(ActivityRadio.this);
        }

        @Override
        public String doInBackground(Object... params) {
            return CaltexApi.getRadioData(code);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Uses only the first element of "data". It sets title and download (tuneinurl passed
            // through hostToIp), then artist, song, image and link only when a "track" object
            // exists. A parse error, including a null result, is caught; any fields set before it
            // stay on currentMedia.
            try {
                JSONObject object = new JSONObject(result);
                JSONArray jsonArrayData = object.getJSONArray("data");
                if (jsonArrayData != null && jsonArrayData.length() > 0) {
                    JSONObject item = jsonArrayData.getJSONObject(0);
                    if (item != null) {
                        currentMedia.setTitle(item.optString("song"));
                        currentMedia.setDownload(CaltexApi.hostToIp(item.optString("tuneinurl")));

                        // track
                        JSONObject track = item.optJSONObject("track");
                        if (track != null) {
                            currentMedia.setCategory("Radio");
                            currentMedia.setArtist_name(track.optString("artist"));
                            currentMedia.setSong_name(track.optString("title"));
                            currentMedia.setImage(track.optString("imageurl"));
                            currentMedia.setLink(track.optString("buyurl"));
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Runs after any parse outcome, so the dialog always closes and the screen shows
            // whatever was filled in.
            LoadingDialog.dismiss();
            showData();
            recent();

            // available ?
            if (TextUtils.isEmpty(currentMedia.getPostId()))
                media(currentMedia.getTitle(), false);
            else
                mediaChange();
        }
    }

    private void unmedia() {
        if (asyncMedia != null) {
            if (asyncMedia.getStatus() == AsyncTask.Status.RUNNING)
                asyncMedia.cancel(true);
            asyncMedia = null;
        }
    }

    /**
     * The open flag decides whether a match is opened through gateCheck and whether a miss shows a
     * toast.
     */
    private void media(String text, boolean open) {
        unmedia();
        App.startTask(asyncMedia = new AsyncGetRadioMedia(text, open));
    }

    /**
     * Searches the song-detail results for the first item whose category is "mp3", ignoring case.
     */
    public class AsyncGetRadioMedia extends AsyncTask<Object, Object, Object> {

        private String title;
        private boolean open;

        public AsyncGetRadioMedia(String title, boolean open) {
            this.title = title;
            this.open = open;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialog.show(ActivityRadio.this);
        }

        @Override
        public Object doInBackground(Object... params) {
            return CaltexApi.getRadioSongDetail(title);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            LoadingDialog.dismiss();
            if (result != null) {
                try {
                    JSONArray jsonArray = new JSONArray(result.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        Media media = Media.copyPlaylistItemJSON(jo);
                        if (media != null) {
                            if (media.getCategory().equalsIgnoreCase("mp3")) {
                                // Only the post id is copied onto currentMedia; when open is set
                                // it is the found media, not currentMedia, that goes to gateCheck.
                                // From a recent tile this writes the tapped track's post id onto
                                // currentMedia.
                                currentMedia.setPostId(media.getPostId());
                                mediaChange();

                                if (open)
                                    App.gateCheck(ActivityRadio.this, media, false);
                                // Returning here skips the failure toast below.
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // A miss stays silent for automatic lookups and shows a toast only when the user asked
            // by tapping a tile.
            if (open) {
                Utility.toast(ActivityRadio.this, "Unable to load MP3!");
            }
        }
    }

    private void unrecent() {
        // Same cancel-then-drop pattern as uncurrent, for the recent-tracks task.
        if (asyncRecent != null) {
            if (asyncRecent.getStatus() == AsyncTask.Status.RUNNING)
                asyncRecent.cancel(true);
            asyncRecent = null;
        }
    }

    private void recent() {
        unrecent();
        // Starts without a connectivity check; a failed fetch becomes null and leaves the gallery
        // empty.
        App.startTask(asyncRecent = new AsyncGetPlaylist(currentMedia.getTermId()));
    }

    /**
     * Loads the station's recent tracks for the term id in code and turns each item into an MP3
     * Media for the gallery.
     */
    public class AsyncGetPlaylist extends AsyncTask<Object, Object, Object> {

        private String code;

        public AsyncGetPlaylist(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again at the end of onPostExecute.
            progressRecent.setVisibility(View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params) {
            try {
                // Any exception becomes a null result, which onPostExecute treats as no items.
                return CaltexApi.getRadioRecent(code);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Items go into a separate list first and replace recentMedia only at the end. The
            // catch sits outside the loop, so items parsed before an error are kept.
            ArrayList<Media> parsedList = new ArrayList<Media>();
            if (result != null) {
                try {
                    JSONObject object = new JSONObject(result.toString());
                    // items
                    JSONArray jsonArrayItems = object.getJSONArray("items");
                    if (jsonArrayItems != null) {
                        for (int i = 0; i < jsonArrayItems.length(); i++) {
                            Media media = new Media();
                            JSONObject itemRecent = jsonArrayItems.getJSONObject(i);
                            if (itemRecent == null)
                                continue;

                            // title
                            String title = itemRecent.optString("title");
                            media.setTitle(title);
                            // Exactly two parts give artist and song, trimmed: "Artist - Song"
                            // gives "Artist" and "Song". "A - B - C" has three parts, so the whole
                            // title becomes the song name with no artist. "Artist -" splits into
                            // one part, because trailing empty strings are dropped.
                            String[] titleArray = title.split("-");
                            if (titleArray.length == 2) {
                                media.setArtist_name(titleArray[0].trim());
                                media.setSong_name(titleArray[1].trim());
                            } else {
                                media.setSong_name(title);
                            }
                            // image
                            JSONObject jsonObjectImages = itemRecent.optJSONObject("enclosure");
                            if (jsonObjectImages != null) {
                                media.setImage(jsonObjectImages.optString("url"));
                            }
                            // Every recent item is labelled "MP3".
                            media.setCategory("MP3");

                            // current exclude
                            if (i == 0) {
                                if (title.equals(currentMedia.getTitle()))
                                    continue;
                            }
                            parsedList.add(media);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Replaces the list contents in place, then hides the spinner and redraws the gallery
            // from it.
            recentMedia.clear();
            recentMedia.addAll(parsedList);
            progressRecent.setVisibility(View.GONE);
            showRecent();
        }
    }
}
