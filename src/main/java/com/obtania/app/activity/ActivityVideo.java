/*
 * Shows a single video post with its header, a blurred cover and a strip of related videos, and
 * lets the user play, share or add it to a playlist. onCreate builds `selectedMedia` from the
 * intent extras. When the media has no download link, it fetches full info through AsyncGetInfo;
 * otherwise it renders the media and fetches related videos through AsyncGetRelated. Both tasks
 * read and replace the shared `selectedMedia` field. Each `load`/`related` call cancels its
 * previous task before starting a new one, and onDestroy cancels both. Banner and interstitial ads
 * are gated by static `App` flags and a play counter.
 */
package com.obtania.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.service.ServicePush;
import com.obtania.controllers.PlaylistController;
import com.obtania.customControl.LoadingDialog;
import com.obtania.customControl.ScaleImageView;
import com.obtania.listeners.ImageListener;
import com.obtania.objects.Media;
import com.obtania.tasks.AsyncImageBlur;
import com.obtania.util.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.youtube.player.YouTubeIntents;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Click handling for play, share and playlist is routed through the activity's own onClick. The
 * header back button and the header detail area use their own anonymous listeners.
 */
public class ActivityVideo extends Activity implements View.OnClickListener {

    private static final String TAG = "ActivityVideo";

    private ImageButton btn_header_left;
    private LinearLayout btn_header_right, header_media_detail;
    private TextView txt_header_artist_song_name, txt_header_song_detail;
    private ImageView img_header_right_icon;
    private AdView adView;

    /**
     * Current post being shown. It is replaced by fetched info, by a tapped related tile, or left
     * as a bare Media holding only a post id.
     */
    private Media selectedMedia;
    /**
     * The current media sits at index 0, followed by the fetched related items; showRelated skips
     * any entry with the current post id.
     */
    private ArrayList<Media> relatedMedia = new ArrayList<Media>();
    /**
     * True when opened from a push notification. Back navigation then opens ActivityMain, because
     * finishAffinity in onNewIntent has cleared the task.
     */
    private boolean isFromNotif = false;
    private boolean isFromDeepLink = false;
    private ImageView imageMain;
    private ImageButton buttonPlay;
    private ScaleImageView imageCover;
    private ProgressBar progressCover;
    private LinearLayout layoutButtonShare, layoutButtonPlaylist;
    private FrameLayout layoutRelated;
    private ProgressBar progressRelated;
    private LinearLayout layoutRelatedGallery;

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents with no extras, without the notification key, or with the flag false are ignored
        // and the current screen stays as it is.
        super.onNewIntent(intent);
        if(intent != null){
            if(intent.getExtras() != null){
                if(intent.getExtras().containsKey(App.IS_FROM_NOTIF)){
                    isFromNotif = intent.getExtras().getBoolean(App.IS_FROM_NOTIF,false);
                    if(isFromNotif){
                        // A notification arriving while this screen is on top restarts it fresh:
                        // the three extras are copied into a new intent, the whole task is
                        // finished, and the new instance runs onCreate with the new post.
                        Intent in = new Intent(this, ActivityVideo.class);
                        in.putExtra("post_id", intent.getStringExtra("post_id"));
                        in.putExtra(App.IS_FROM_NOTIF, intent.getBooleanExtra(App.IS_FROM_NOTIF,false));
                        in.putExtra(App.MEDIA, intent.getStringExtra(App.MEDIA));
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        finishAffinity();
                        startActivity(in);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any shown push notification is dismissed as soon as the video screen opens.
        ServicePush.cancelNotification(this);
        setContentView(R.layout.activity_video);

        btn_header_left = findViewById(R.id.btn_header_left);
        btn_header_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txt_header_artist_song_name = findViewById(R.id.txt_header_artist_song_name);
        txt_header_song_detail = findViewById(R.id.txt_header_song_detail);
        btn_header_right = findViewById(R.id.btn_header_right);
        img_header_right_icon = findViewById(R.id.btn_header_right_icon);
        adView = findViewById(R.id.adView);
        // The banner stays hidden until loadGoogleAds reports a successful load.
        adView.setVisibility(View.GONE);

        header_media_detail = findViewById(R.id.header_media_detail);
        // Setting even an empty listener makes the header area clickable, but a tap does nothing.
        header_media_detail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        img_header_right_icon.setBackgroundResource(R.drawable.home_video_singer_icon);


        buttonPlay = findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(this);

        imageMain = findViewById(R.id.imageMain);
        // MATCH_PARENT for both width and height, so the blurred image fills its frame.
        imageMain.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageCover = findViewById(R.id.imageCover);
        progressCover = findViewById(R.id.progressCover);

        layoutButtonShare = findViewById(R.id.layoutButtonShare);
        layoutButtonShare.setOnClickListener(this);

        layoutButtonPlaylist = findViewById(R.id.layoutButtonPlaylist);
        layoutButtonPlaylist.setOnClickListener(this);

        layoutRelated = findViewById(R.id.layoutRelated);

        progressRelated = findViewById(R.id.progressRelated);
        layoutRelatedGallery = findViewById(R.id.layoutRelatedGallery);

        Intent intent = getIntent();
        if(intent != null){
            String postID = intent.getStringExtra("post_id");
            // Full media JSON in the extras wins. The bare `post_id` extra is used only when that
            // JSON is absent or unparsable, giving a Media that holds just the id.
            selectedMedia = Media.getJSON(intent.getStringExtra(App.MEDIA));
            isFromNotif = intent.getBooleanExtra(App.IS_FROM_NOTIF,false);
            if(selectedMedia == null){
                selectedMedia = new Media();
                if(postID!= null){
                    selectedMedia.setPostId(postID);
                }
            }
        }
        // With no post id there is nothing to fetch, so the screen closes. The return stops ads
        // and loading from starting on a finishing activity.
        if(TextUtils.isEmpty(selectedMedia.getPostId())){
            Utility.toast(this, "Video not found!");
            finish();
            return;
        }

        // The interstitial here is skipped once videoPlay has shown one and set
        // `App.isAdShownVideo`. When allowed, it is shown the moment it loads.
        if(!App.isAdShownVideo){
            if(App.isAdMob){
                InterstitialAd.load(getApplicationContext(),
                        getString(R.string.interstitial_ad_unit_id),
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                interstitialAd.show(ActivityVideo.this);
                            }
                        });
            }
        }
        // Ensures the first info fetch refreshes the display instead of launching playback.
        loadPlay = false;
        // Media passed in without a download link needs the full info request. Media that already
        // has one is shown at once, and only related items are fetched.
        if(TextUtils.isEmpty(selectedMedia.getDownload())){
            load();
        }
        else{
            related(true);
            show();
        }
        if(App.isAdMob)
            loadGoogleAds();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending work so neither task's onPostExecute touches views of a destroyed
        // activity.
        unload();
        unrelated();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; from a notification, the main screen is then started
        // because no task is left underneath.
        super.onBackPressed();
        if(isFromNotif){
            Intent in = new Intent(this, ActivityMain.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(in);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields; any other view is ignored.
        if(v == buttonPlay){
            videoPlay();
        }
        else if(v == layoutButtonPlaylist){
            videoPlaylist();
        }
        else if(v == layoutButtonShare){
            videoShare();
        }
    }

    private void loadGoogleAds(){
        // The listener is attached after loadAd; the banner only becomes visible in onAdLoaded and
        // is hidden again on failure.
        adView.loadAd(App.requestAd());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                adView.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void show(){
        // Artist and song are joined with " - ". The detail line is left empty when the media has
        // no date.
        txt_header_artist_song_name.setText(selectedMedia.getArtist_name() + " - " + selectedMedia.getSong_name());
        String detail = "";
        if(!TextUtils.isEmpty(selectedMedia.getDate())){
            detail = "Added on: " + selectedMedia.getDate();
        }
        txt_header_song_detail.setText(detail);

        String imgurl = selectedMedia.getImage();
        if(!TextUtils.isEmpty(imgurl)){
            App.loadImage(imgurl, imageCover, progressCover, new ImageListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    // A failed cover load leaves `imageMain` unchanged; a loaded bitmap is blurred
                    // with radius 25 in a background task and set on `imageMain`.
                    if(bitmap == null){
                        return;
                    }
                    App.startTask(new AsyncImageBlur(ActivityVideo.this, 25, imageMain, bitmap));
                }
                @Override
                public void onImageStarted() {

                }
            });
        }
    }

    private void videoPlay(){
        // Stops whatever the app is currently playing before the video starts.
        App.stop(this);
        App.songNextCount++;
        // Every fifth play resets the counter and shows an interstitial. For example, after four
        // earlier plays this call raises the count to 5, resets it to 0 and loads an ad. Showing
        // it sets `App.isAdShownVideo`, which stops the onCreate interstitial on later video
        // screens.
        if(App.songNextCount == 5){
            App.songNextCount = 0;
            InterstitialAd.load(getApplicationContext(),
                    getString(R.string.interstitial_ad_unit_id),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            interstitialAd.show(ActivityVideo.this);
                            App.isAdShownVideo = true;
                        }
                    });
        }
        String youtubeId = extractYoutubeId(selectedMedia.getDownload());
        // A recognised YouTube id hands playback to the YouTube app through YouTubeIntents. Any
        // other link is played in ActivityVideoView.
        if (!TextUtils.isEmpty(youtubeId)) {
            startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this, youtubeId, true, false));
        }
        else{
            // Reload the media info when the stored download link is missing or older than the allowed age
            long time = System.currentTimeMillis() - selectedMedia.getStamp();
            // A stamp of 0 means the info time is unknown. The limit is 59000 * 10 = 590000 ms,
            // just under ten minutes, so a link stamped 600000 ms ago is refetched before playing.
            if(selectedMedia.getStamp() == 0 || time > 59000 * 10){
                // The flag tells AsyncGetInfo to start playback directly once the fresh link
                // arrives.
                loadPlay = true;
                load();
            }
            else {
                videoPlayNow();
            }
        }
    }

    /**
     * Set only by videoPlay and reset after a successful info fetch. If the fetch finds no video
     * entry, the flag stays true until the next load or onCreate.
     */
    private boolean loadPlay = false;

    private void videoPlayNow(){
        // The download link is passed as the "path" extra.
        startActivity(new Intent(this, ActivityVideoView.class).putExtra("path", selectedMedia.getDownload()));
    }

    private void videoShare(){
        App.shareID(this, selectedMedia.getPostId());
    }

    private void videoPlaylist(){
        PlaylistController.add(this, selectedMedia);
    }

    /**
     * Returns an 11-character id or an empty string for null, blank or non-matching URLs. Group 7
     * is the text after one of the markers youtu.be/, v/, /u/w/, embed/ or watch?, with an
     * optional "?", "v" and "=" skipped, and it stops at '#', '&' or '?'. For example, a URL
     * ending in "watch?v=" plus an 11-character id captures that id. A 10-character capture yields
     * "".
     */
    public String extractYoutubeId(String url)
    {
        String video_id = "";
        if (url != null && url.trim().length() > 0)
        {

            String expression = "^.*((youtu.be"+ "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches())
            {
                String captured = matcher.group(7);
                if (captured != null && captured.length() == 11)
                    video_id = captured;
            }
        }
        return video_id;
    }

    ///Related
    public void showRelated(){
        // Rebuilds the whole gallery each time, so repeated fetches do not stack tiles.
        progressRelated.setVisibility(View.GONE);
        layoutRelatedGallery.removeAllViews();
        for(int i=0; i<relatedMedia.size(); i++){
            try {
                Media media = relatedMedia.get(i);
                // Drops the current media (index 0 of relatedMedia) so only other posts get tiles.
                if(media.getPostId().equals(selectedMedia.getPostId())){
                    continue;
                }
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tile = inflater.inflate(R.layout.item_horizon_radio, null);
                // Each tile is a square one third of the device width.
                tile.setLayoutParams(new ViewGroup.LayoutParams(Utility.getDeviceWidth(this)/3, Utility.getDeviceWidth(this)/3));
                ImageView item_bottom_img_list_artist_image = tile.findViewById(R.id.item_bottom_img_list_artist_image);
                ProgressBar item_bottom_loader_list_artist_image = tile.findViewById(R.id.item_bottom_loader_list_artist_image);
                TextView item_bottom_txt_list_artist_name = tile.findViewById(R.id.item_bottom_txt_list_artist_name);
                TextView item_bottom_txt_list_artist_album_name = tile.findViewById(R.id.item_bottom_txt_list_artist_album_name);
                TextView item_bottom_txt_list_artist_album_detail = tile.findViewById(R.id.item_bottom_txt_list_artist_album_detail);

                item_bottom_txt_list_artist_name.setText(media.getArtist_name());
                item_bottom_txt_list_artist_album_name.setText(media.getSong_name());
                // Shows the play count with a leading space.
                item_bottom_txt_list_artist_album_detail.setText(" "+ media.getPlays());
                ImageView icon_play = tile.findViewById(R.id.icon_play);
                icon_play.setImageResource(R.drawable.horiaon_view_icon);

                String img = media.getImageLow();
                if(!TextUtils.isEmpty(img)){
                    // Tiles use the low-resolution image, with no callback and no blur.
                    App.loadImage(img, item_bottom_img_list_artist_image, item_bottom_loader_list_artist_image,null);
                }
                // The Media is kept on the view so the click handler can read which item was
                // tapped.
                tile.setTag(media);
                tile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Media tapped = (Media) v.getTag();
                        if(tapped != null){
                            // Switching to a related item re-renders the header and refetches
                            // related items without an info request. Play then relies on the
                            // download link and stamp that came with the related entry.
                            selectedMedia = tapped;
                            show();
                            related(true);
                        }
                    }
                });
                layoutRelatedGallery.addView(tile);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    private AsyncGetInfo asyncInfo = null;
    private void unload() {
        if(asyncInfo != null){
            // Only a task in RUNNING state is cancelled; the reference is dropped in every case,
            // so a later load starts a new task.
            if(asyncInfo.getStatus() == AsyncTask.Status.RUNNING)
                asyncInfo.cancel(true);
            asyncInfo = null;
        }
    }

    private void load(){
        // At most one info request is kept active: any running one is cancelled before a new one
        // starts.
        unload();
        if (Utility.isInternetAvailable(this)) {
            asyncInfo = new AsyncGetInfo();
            App.startTask(asyncInfo);
        }
        else{
            // With no connection no task is started, so `selectedMedia` and `loadPlay` keep their
            // values.
            Utility.showInternetError(this);
        }
    }

    public class AsyncGetInfo extends AsyncTask<Object, Object, String> {
        @Override
        public String doInBackground(Object... params) {
            // Runs off the UI thread and reads `selectedMedia` at that moment.
            return CaltexApi.getSingleMediaInfo(selectedMedia.getPostId());
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A blocking loading dialog covers the screen until onPostExecute dismisses it.
            LoadingDialog.show(ActivityVideo.this);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so it closes even when the result is null,
            // empty or malformed.
            LoadingDialog.dismiss();
            Media media = null;
            if(result != null){
                try{
                    if(result.length() > 0){
                        JSONArray jr = new JSONArray(result);
                        for (int i = 0; i < jr.length(); i++) {
                            JSONObject jo = jr.getJSONObject(i);
                            if(jo != null){
                                Media candidate = Media.copySingle(jo);
                                if(candidate != null){
                                    // The first array entry whose category is "video", ignoring
                                    // case, is taken and the rest are skipped. An array with no
                                    // such entry leaves media null.
                                    if(candidate.getCategory().equalsIgnoreCase("video")){
                                        media = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            // When no usable video entry was found the screen keeps its current media and display
            // unchanged.
            if(media != null){
                selectedMedia = media;
                if(loadPlay){
                    videoPlayNow();
                }
                else{
                    show();
                    // No connectivity check here, since the info request has just succeeded.
                    related(false);
                }
                loadPlay = false;
            }
        }
    }
    ///Asyn Classes
    private AsyncGetRelated asyncRelated = null;
    private void unrelated() {
        if(asyncRelated != null){
            // Same cancel rule as unload, applied to the related-items task.
            if(asyncRelated.getStatus() == AsyncTask.Status.RUNNING)
                asyncRelated.cancel(true);
            asyncRelated = null;
        }
    }

    /**
     * checkInternet only decides whether connectivity is checked before starting.
     */
    private void related(boolean checkInternet){
        // Any running related fetch is dropped, so only the latest selection's results fill the
        // gallery.
        unrelated();
        if(checkInternet){
            if (Utility.isInternetAvailable(ActivityVideo.this)) {
                asyncRelated = new AsyncGetRelated();
                App.startTask(asyncRelated);
            }
            else{
                // Offline, the spinner is not shown and the gallery keeps its previous tiles.
                Utility.showInternetError(ActivityVideo.this);
            }
        }
        else{
            asyncRelated = new AsyncGetRelated();
            App.startTask(asyncRelated);
        }
    }

    public class AsyncGetRelated extends AsyncTask<Object, Object, String> {
        @Override
        public String doInBackground(Object... params) {
            // Queries related videos for the current post id, passing an empty string as the first
            // argument.
            return CaltexApi.getRelatedMediaVideo("", selectedMedia.getPostId());
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is hidden again in onPostExecute, or in showRelated.
            progressRelated.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            ArrayList<Media> relateds = new ArrayList<Media>();
            if(result != null){
                try{
                    JSONArray jr = new JSONArray(result);
                    for (int i = 0; i < jr.length(); i++) {
                        JSONObject jo = jr.getJSONObject(i);
                        // If parsing fails partway, entries added before the failure are still
                        // kept and shown.
                        Media media = Media.copyRelated(jo);
                        if(media != null){
                            // Entries with the current post id are excluded here as well as in
                            // showRelated.
                            if(!media.getPostId().equals(selectedMedia.getPostId())){
                                relateds.add(media);
                            }
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            progressRelated.setVisibility(View.GONE);
            relatedMedia.clear();
            // The current media is put first, ahead of the fetched list, each time the related
            // list is refreshed.
            relatedMedia.add(selectedMedia);
            relatedMedia.addAll(relateds);
            showRelated();
        }
    }
}
