/*
 * Drives a mini player bar inside a given container, showing the current or last played media's
 * title, artist and cover. It reflects player state through the play/pause icon, the progress bar
 * and the bar's visibility. Player state is read from App's static members. onEvent reacts to
 * PlayerEvent notifications, check restores the bar from the media saved in Prefs, and update
 * binds a Media to the views. On a first check, AsyncGetMedia fetches fresh details, and its
 * result returns through update. The isLoading flag makes update ignore other calls while that
 * request is in flight.
 */
package com.obtania.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.objects.Media;
import com.obtania.objects.PlayerEvent;
import com.obtania.objects.PlayerTime;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabPlayer implements View.OnClickListener {

    private Activity activity;
    private ViewGroup layout;

    private ImageView imageCover;
    private TextView textTitle, textDesc;
    private ImageButton buttonPlay;
    private ProgressBar progressBar;

    /**
     * Media currently shown; it stays null until check or update binds one, and open and toggle do
     * nothing while it is null.
     */
    private Media media = null;

    private AsyncGetMedia asyncMedia = null;

    /**
     * True from AsyncGetMedia's onPreExecute until near the end of its onPostExecute, and update
     * returns at once while it is set.
     */
    private boolean isLoading = false;

    public TabPlayer(Activity act, ViewGroup container) {

        activity = act;
        layout = container;

        textTitle = (TextView) layout.findViewById(R.id.textTitle);
        textDesc = (TextView) layout.findViewById(R.id.textDesc);
        imageCover = (ImageView) layout.findViewById(R.id.imageCover);

        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.welcomeActive), PorterDuff.Mode.SRC_IN);

        buttonPlay = (ImageButton) layout.findViewById(R.id.buttonPlay);

        layout.setOnClickListener(this);
        buttonPlay.setOnClickListener(this);

        textTitle.setTypeface(App.fontSansSemiBold);
        textDesc.setTypeface(App.fontSF);

        // The bar starts hidden until an event, check or update finds media to show.
        layout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == layout) {
            open();
        } else if (view == buttonPlay) {
            toggle();
        }
    }

    /**
     * Events with missing or mistyped data are dropped without changing anything.
     */
    public void onEvent(PlayerEvent event) {

        if (event == null)
            return;

        switch (event.event) {

            case PlayerEvent.EVENT_PLAY:
            case PlayerEvent.EVENT_RESUME:
                // Playback is running, so the button shows pause and the progress bar is made
                // visible, except for radio, where progressUI makes it invisible.
                pauseUI();
                progressUI();
                show(true);
                break;

            case PlayerEvent.EVENT_PLAY_DATA:
            case PlayerEvent.EVENT_RADIO_DATA:
                if (event.data != null && event.data instanceof Media)
                    update((Media) event.data);

                progressUI();
                break;

            case PlayerEvent.EVENT_PAUSE:
            case PlayerEvent.EVENT_ERROR:
                playUI();
                show(true);
                break;

            case PlayerEvent.EVENT_STOP:
                playUI();
                // Stopping rewinds the progress bar but leaves the bar's visibility as it was.
                progressBar.setProgress(0);
                break;

            case PlayerEvent.EVENT_TIME:

                if (event.data == null || !(event.data instanceof PlayerTime))
                    return;

                // Time ticks that arrive while App reports no playback are ignored, so they cannot
                // switch the icon back to pause.
                if (!App.isPlaying())
                    return;

                PlayerTime time = (PlayerTime) event.data;

                // Max and position come from the same PlayerTime; for example, duration 200 and
                // position 50 fill a quarter of the bar.
                progressBar.setMax(time.duration);
                progressBar.setProgress(time.position);

                progressBar.setVisibility(View.VISIBLE);

                pauseUI();
                show(true);

                break;

            case PlayerEvent.EVENT_BSTART:
            case PlayerEvent.EVENT_BEND:
            case PlayerEvent.EVENT_BLEVEL:
                show(true);
                break;

            case PlayerEvent.EVENT_SEEK:
                if (event.data == null || !(event.data instanceof Integer))
                    return;
                progressBar.setProgress((int)event.data);
                break;

            default:
                break;
        }
    }

    public void check() {

        // Read before media is replaced on the next line, because it tells whether this is the
        // first load.
        boolean noDataLoaded = media == null;

        media = Media.getJSON(Prefs.getLastPlayed(activity));

        if (media == null) {
            show(false);
            return;
        }

        if (noDataLoaded) {

            // On a first load, a saved media without a post id hides the bar; otherwise the saved
            // data is shown and then refreshed by load.
            if (TextUtils.isEmpty(media.getPostId())) {
                show(false);
                return;
            }

            show(true);
            update(media);

            load();

        } else {
            show(true);
            update(media);
        }
    }


    public void update(Media media) {

        if (isLoading)
            return;

        // Media without a download value hides the bar and keeps the previous media field.
        if (media == null || TextUtils.isEmpty(media.getDownload())) {
            show(false);
            return;
        }

        this.media = media;

        // Drops any fetch still attached before the views are rebound.
        unload();

        show(true);

        textTitle.setText(media.getSong_name());
        textDesc.setText(media.getArtist_name());

        // The icon follows App's playback state at bind time, not the last event.
        buttonPlay.setImageResource(App.isPlaying() ? R.drawable.ic_pause_circle_outline_white_48dp : R.drawable.ic_play_circle_outline_white_48dp);

        progressUI();

        String strImage = media.getImage();

        if (TextUtils.isEmpty(strImage)) {

            // Cancels a cover load still pending for the previous song. The application's Glide
            // also reaches the activity's request and, unlike the activity's, works after destroy.
            Glide.with(activity.getApplicationContext()).clear(imageCover);
            imageCover.setImageBitmap(null);

        } else {

            if (activity == null)
                return;

            // Glide.with rejects a destroyed activity, so the cover load is skipped then and the
            // old image stays.
            if (activity.isDestroyed())
                return;

            Glide.with(activity).load(strImage).apply(App.getProfileRequestOptions()).into(imageCover);
        }
    }

    public void show(boolean state) {
        layout.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    private void playUI() {
        buttonPlay.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    private void pauseUI() {
        buttonPlay.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
    }

    private void progressUI() {
        progressBar.setVisibility(App.isRadio() ? View.INVISIBLE : View.VISIBLE);
    }

    private void open() {
        if (media != null) {
            // Radio media opens the radio screen; any other category opens the song screen with
            // App's current playlist.
            if (media.getCategory().equals("Radio")) {
                App.openRadio(activity, media);
            } else {
                App.openMP3(activity, media, App.songInPlaylist);
            }
        }
    }

    private void toggle() {

        if (media == null)
            return;

        // When App already holds a song player the button pauses or resumes it; otherwise it
        // starts the shown media as radio or song by category.
        if (App.songPlayer != null) {
            if (App.songPlaying || App.isPlaying()){
                App.pause(activity);
            } else {
                App.resume(activity);
            }
        } else {
            // Start or Play Stream
            if (media.getCategory().equals("Radio")) {
                App.radio(activity, media);
            } else {
                App.play(activity, media);
            }
        }
    }

    private void load() {
        // Any earlier fetch is cancelled first. When offline, the bar just stays visible with the
        // saved data.
        unload();

        if (Utility.isInternetAvailable(activity)) {
            asyncMedia = new AsyncGetMedia(activity, media.getPostId());
            App.startTask(asyncMedia);
        } else {
            show(true);
        }
    }

    private void unload() {
        if (asyncMedia != null) {
            // Only a running task is cancelled; a pending or finished task is just dropped.
            if (asyncMedia.getStatus() == AsyncTask.Status.RUNNING)
                asyncMedia.cancel(true); // If the task is already running, cancel it

            asyncMedia = null;
        }
    }

    /**
     * Fetches media info for one post id in the background, then on the UI thread picks the first
     * row whose category is mp3, in any letter case.
     */
    public class AsyncGetMedia extends AsyncTask<Object, Object, String> {

        private Context context;

        private String id;

        public AsyncGetMedia(Context ctx, String postId) {
            context = ctx;
            id = postId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        public String doInBackground(Object... objs) {
            return CaltexApi.getSingleMediaInfo(id);
        }

        @Override
        public void onPostExecute(final String info) {

            super.onPostExecute(info);

            Media item = null;

            // Null, empty or unparsable responses, or responses with no mp3 row, leave item null,
            // so the shown media is kept.
            if (info != null) {
                try {

                    if (info.length() > 0) {

                        final JSONArray rows = new JSONArray(info);

                        for (int i = 0; i < rows.length(); i++) {

                            JSONObject row = rows.getJSONObject(i);

                            if (row == null)
                                continue;

                            Media values = Media.copySingle(row);

                            if (values == null)
                                continue;

                            if (values.getCategory().equalsIgnoreCase("mp3")) {

                                item = values;

                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                     e.printStackTrace();
                }
            }

            // Cleared before update is called, because update returns at once while isLoading is
            // true.
            isLoading = false;

            if (item != null) {
                update(item);
            }
        }
    }
}
