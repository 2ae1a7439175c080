/*
 * Shows the player screen for one song. It reads a media record from the launching intent. When
 * that record has no download URL, it fetches full details by post id. It then loads related songs
 * and either displays the track App is already playing or starts playback through App's static
 * player. Playback progress arrives as PlayerEvent messages on EventBus, and onEvent turns them
 * into seek bar, timer and play/pause icon updates. Shared playback state lives in App static
 * fields (songMedia, songPlaylist, songIndex, songPlaying, songRepeat), which several handlers
 * here read and overwrite. Three AsyncTask inner classes fetch media info, related songs and a
 * duration; each is cancelled by its matching un-method before a restart and in onDestroy.
 */
package com.obtania.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.service.ServicePush;
import com.obtania.controllers.LyricsController;
import com.obtania.controllers.PlaylistController;
import com.obtania.customControl.CustomProgressDialog;
import com.obtania.customControl.LoadingDialog;
import com.obtania.customControl.ScrollViewExt;
import com.obtania.customControl.SquareImageView;
import com.obtania.database.SyncItem;
import com.obtania.listeners.ImageListener;
import com.obtania.objects.Media;
import com.obtania.objects.PlayerEvent;
import com.obtania.objects.PlayerTime;
import com.obtania.tasks.AsyncImageBlur;
import com.obtania.tasks.AsyncSync;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the audio focus listener, but onAudioFocusChange has an empty body, so focus
 * changes have no effect on this screen.
 */
public class ActivityMP3 extends Activity implements AudioManager.OnAudioFocusChangeListener,View.OnClickListener{
	
	
	private static final String TAG = "ActivityMP3";
	/**
	 * isActive becomes true once the user seeks, plays, skips or toggles repeat. Until then
	 * onEvent drops events for any song other than the one on screen. The two "from" flags come
	 * from intent extras and decide where back navigation goes.
	 */
	private boolean isActive = false,isFromNotif = false,isFromService = false;
	private AudioManager audioManager;
	
	private ImageButton buttonBack,imagePrev,imageNext;
	private LinearLayout layoutHeader,layoutButtonPlaylist,layoutButtonRight;
	private LinearLayout layoutNext,layoutPrev,layoutPlay;
	private FrameLayout layoutButtonSync;
	
	private TextView textArtist,textDetail,textTime,textDuration;
	private SquareImageView imageCover;
	private ImageView imageMain,imageButtonRight,imageSync;

	
	private ProgressBar progressCover,progressSync,progressRelated;
	
	private SeekBar seekBar,seekVolume;
	/**
	 * Used only to request and abandon audio focus; the separate audioManager field drives the
	 * volume bar.
	 */
	private AudioManager mAudioManager;

	/**
	 * Reassigned for every tile inflated in showRelated, so after the loop they hold the views of
	 * the most recently built tile.
	 */
	ImageView  item_bottom_img_list_artist_image ;
	ProgressBar item_bottom_loader_list_artist_image ;
	TextView item_bottom_txt_list_artist_name,item_bottom_txt_list_artist_album_name,item_bottom_txt_list_artist_album_detail;


	private EditText editLyrics;
	private LinearLayout layoutButtonLyrics,layoutButtonShare,layoutProgress;

	private LinearLayout layoutRelatedGallery;
	private LinearLayout layoutRepeat;
	private ImageView imageRepeat;
	private ScrollViewExt scrollViewExt;
	private FrameLayout layoutRelated;

	private LyricsController lyricsController;

	private Animation pumpAnimation;
	private AdView adView;
	/**
	 * When a new intent arrives from a notification or the service, the method copies its post id,
	 * media JSON and flags into a fresh intent. finishAffinity closes this task's activities, and
	 * a new ActivityMP3 is started so onCreate parses the new extras. Intents without extras, or
	 * with neither flag set, are ignored and the current song stays on screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if((intent!=null)&&(intent.getExtras()!=null)){
			isFromNotif=intent.getExtras().getBoolean(App.IS_FROM_NOTIF,false);
			isFromService= intent.getBooleanExtra(App.IS_FROM_SERVICE, false);

			if(isFromNotif || isFromService){
				// Clearing songInPlaylist makes related() look up related songs instead of reusing
				// App.songPlaylist.
				if(isFromNotif)
					App.songInPlaylist = false;

				Intent i = new Intent(ActivityMP3.this, ActivityMP3.class);
				i.putExtra("post_id", intent.getStringExtra("post_id"));
				i.putExtra(App.MEDIA, intent.getStringExtra(App.MEDIA));
				i.putExtra(App.IS_FROM_NOTIF, isFromNotif);
				i.putExtra(App.IS_FROM_SERVICE, isFromService);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ActivityMP3.this.finishAffinity();
				startActivity(i);
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mp3);

		// Any pending push notification is removed as soon as the player opens.
		ServicePush.cancelNotification(this);

		// LOAD ANIMATION
		pumpAnimation = AnimationUtils.loadAnimation(this, R.anim.pump_top);

		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested once per creation and only given back in onDestroy.
		mAudioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);

		buttonBack = (ImageButton) findViewById(R.id.btn_header_left);
		buttonBack.setOnClickListener(this);
		layoutHeader = (LinearLayout) findViewById(R.id.header_media_detail);
		layoutHeader.setOnClickListener(this);

		adView = (AdView) findViewById(R.id.adView);
		adView.setVisibility(View.GONE);

		textArtist = (TextView) findViewById(R.id.txt_header_artist_song_name);
		textDetail = (TextView) findViewById(R.id.txt_header_song_detail);
		
		layoutButtonRight = (LinearLayout) findViewById(R.id.btn_header_right);
		imageButtonRight = (ImageView) findViewById(R.id.btn_header_right_icon);
		imageButtonRight.setBackgroundResource(R.drawable.home_music_singer_icon);
		
		// MEDIA LAYOUT INITIALIZATION
		imageMain = (ImageView) findViewById(R.id.img_single_media_main_bg);
		// MATCH_PARENT in both directions, so the blurred background fills the frame.
		imageMain.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imageCover = (SquareImageView) findViewById(R.id.img_single_media_inner_image_view);
		
		progressCover = (ProgressBar) findViewById(R.id.img_single_media_inner_image_loader);
		
		imagePrev = (ImageButton) findViewById(R.id.img_single_media_previous_song);
		layoutPrev = (LinearLayout) findViewById(R.id.layout_single_media_previous_song);
		layoutPrev.setOnClickListener(this);
		
		imagePlay = (ImageButton) findViewById(R.id.img_single_media_play_pause_song);
		layoutPlay = (LinearLayout) findViewById(R.id.layout_single_media_play_pause_song);
		layoutPlay.setOnClickListener(this);

		imageNext = (ImageButton) findViewById(R.id.img_single_media_next_song);
		layoutNext = (LinearLayout) findViewById(R.id.layout_single_media_next_song);
		layoutNext.setOnClickListener(this);

		textTime = (TextView) findViewById(R.id.txt_single_media_current_time);

		seekBar = (SeekBar) findViewById(R.id.progress_single_media);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeking happens only when the finger lifts, because onProgressChanged is empty.
				// Setting isActive lets later player events update the bar even if App's song
				// differs from currentMedia.
				isActive = true;
				App.seek(ActivityMP3.this, seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
		});
		textDuration = (TextView) findViewById(R.id.txt_single_media_song_time);

		layoutButtonLyrics = (LinearLayout) findViewById(R.id.layoutButtonLyrics);
		layoutButtonLyrics.setOnClickListener(this);

		layoutButtonSync = (FrameLayout) findViewById(R.id.layoutButtonSync);
		imageSync = (ImageView) findViewById(R.id.imageSync);
		progressSync = (ProgressBar) findViewById(R.id.progressSync);
		layoutButtonSync.setOnClickListener(this);
		
		layoutButtonShare = (LinearLayout) findViewById(R.id.layoutButtonShare);
		layoutButtonShare.setOnClickListener(this);
		imageRepeat = (ImageView) findViewById(R.id.img_single_media_repeat);
		layoutRepeat = (LinearLayout) findViewById(R.id.btn_single_media_repeat);
		layoutRepeat.setOnClickListener(this);
		
		layoutButtonPlaylist = (LinearLayout) findViewById(R.id.layoutButtonPlaylist);
		layoutButtonPlaylist.setOnClickListener(this);
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		seekVolume = (SeekBar) findViewById(R.id.progress_single_media_volume);
		// The bar's range equals the stream's volume index range. For example, with a max of 15
		// and a current volume of 7, the thumb starts at 7 of 15. Each key press on the bar moves
		// it by 2 steps.
		seekVolume.setMax(maxVolume);
		seekVolume.setProgress(currentVolume);
		seekVolume.setKeyProgressIncrement(2);
		seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for programmatic changes too, so onKeyDown's setProgress writes the same
				// level back to the stream. Flag 0 shows no system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		layoutRelated = (FrameLayout) findViewById(R.id.layoutRelated);
		progressRelated = (ProgressBar) findViewById(R.id.progressRelated);
		progressRelated.setVisibility(View.GONE);
		layoutRelatedGallery = (LinearLayout) findViewById(R.id.mygallery);

		scrollViewExt = (ScrollViewExt) findViewById(R.id.mp3_screen_scroll_view);

		editLyrics = (EditText) findViewById(R.id.editLyrics);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

		// Lyrics View Control Init
		lyricsController = new LyricsController(this, imageCover, editLyrics, layoutProgress);
		// The bar and clocks start at zero before any media is known.
		timingUI();
		// Must run after every view is bound, because its branches call show, playControls and the
		// gallery code, which touch these fields.
		onCallSongLoadAndGoogleAddLoad();
	}

	/**
	 * Builds currentMedia from the intent. When the media extra yields null, an empty Media
	 * carries only post_id. A non-radio screen with no post id shows a toast and finishes.
	 * Otherwise, a record without a download URL goes through load(), whose task later calls
	 * related() and check(). A complete record calls them directly.
	 */
	private void onCallSongLoadAndGoogleAddLoad() {
		Intent intent=getIntent();
		
		if(intent!=null){
			String postID=intent.getStringExtra("post_id");
			currentMedia=Media.getJSON(intent.getStringExtra(App.MEDIA));
			isFromNotif= intent.getBooleanExtra(App.IS_FROM_NOTIF, false);
			isFromService= intent.getBooleanExtra(App.IS_FROM_SERVICE, false);
			if(isFromNotif){
				App.songInPlaylist = false;

			}
			if (currentMedia == null){
				currentMedia = new Media();
				if (postID != null)
					currentMedia.setPostId(postID);
			}
		}

		if (!App.isRadio() && TextUtils.isEmpty(currentMedia.getPostId())){
			Utility.toast(this, "Song not found!");
			finish();
		}
		else {
			// The interstitial is shown at most once per process for this screen. The flag is set
			// only after an ad actually loads, so a failed load lets the next visit try again.
			if (!App.isAdShownMp3 && App.isAdMob){
				InterstitialAd.load(getApplicationContext(),getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						interstitialAd.show(ActivityMP3.this);
						App.isAdShownMp3 = true;
					}
				});
			}
			// An empty download URL marks an incomplete record that must first be fetched by post
			// id.
			if(TextUtils.isEmpty(currentMedia.getDownload())) {
				load();
			} else {
				related();
				check();
			}
			if (App.isAdMob){
				loadGoogleAds();
			}
		}
	}
	





	private void openSigninScreen() {
		Intent i = new Intent(ActivityMP3.this, ActivitySignin.class);
		i.putExtra("showback", false);
		startActivity(i);
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bus is registered only between onResume and onPause, so player events posted while
		// the screen is paused are not received.
		registerBus();
		lyricsController.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterBus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering again is harmless because unregisterBus checks isRegistered first.
		unregisterBus();
		
		// Cancels every running fetch and stops the lyrics controller, so no task callback touches
		// views after destruction.
		mAudioManager.abandonAudioFocus(this);
		lyricsController.stop();
		
		untime();
		unrelated();
		unload();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Restarts the lyrics controller whenever a configuration change is delivered to this
		// activity instead of recreating it.
		lyricsController.start();
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen. When it was opened from a notification or the service,
		// ActivityMain is then started with CLEAR_TOP | SINGLE_TOP, so the user lands on the main
		// screen.
		super.onBackPressed();
		if(isFromNotif || isFromService){
			Intent i = new Intent(this, ActivityMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			finish();
			startActivity(i);
		}
	}


    // SET THE VOLUME OF SYSTEM BY HARDWARE KEY PRESS
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys always adjust STREAM_MUSIC, show the system volume UI and move the bar to
		// the new level. Returning true consumes the key. Other keys return false and are left
		// unhandled here.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
				seekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
				seekVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				return true;
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// Views are matched by reference to the fields bound in onCreate.
		if (view==buttonBack){
			onBackPressed();
		}
		else if (view==layoutButtonLyrics) {
			songLyrics();
		}else if (view==layoutHeader) {
			// header taps are ignored
		}else if (view==layoutButtonSync) {
			songSync();
		}else if (view==layoutButtonPlaylist) {
			songAdd();
		}else if (view==layoutPrev) {
			songPrev();
		}else if (view==layoutNext) {
			songNext();
		}else if (view==layoutPlay) {
			songPlayPause();
		}else if (view==layoutButtonShare) {
			songShare();
		}else if (view==layoutRepeat) {
			songRepeat();
		}
	}


	@Subscribe(threadMode=ThreadMode.MAIN)
	public void onEvent(PlayerEvent event) {
		if(event == null)
			return;
		if(App.isRadio())
			return;

		// Drops events about another song until the user has interacted. Once isActive is true,
		// events for whichever song App plays are applied here.
		if(!isActive && !App.songMedia.getPostId().equals(currentMedia.getPostId()))
			return;
		
		PlayerTime data = null;
		switch (event.event) {
		case PlayerEvent.EVENT_BSTART:
			bufferStart();
			break;
		case PlayerEvent.EVENT_BEND:
			bufferEnd();
			break;
		case PlayerEvent.EVENT_TIME:
			// Time ticks apply only while App reports playing. For example, position 65000 and
			// duration 215000 set the bar max to 215000 and progress to 65000. Each tick also
			// forces the pause icon.
			if((event.data!=null)&&(event.data instanceof PlayerTime)){
				if(App.isPlaying()){
					data = (PlayerTime) event.data;
					String tmpPosition = Utility.milisecondsToTime(data.position);
					String tmpDuration = Utility.milisecondsToTime(data.duration);
					textTime.setText(tmpPosition);
					textDuration.setText(tmpDuration);
					
					pauseUI();
					
					seekBar.setMax(data.duration);
					seekBar.setProgress(data.position);

				}
			}
			break;
		case PlayerEvent.EVENT_PLAY:
			pauseUI();
			break;
		case PlayerEvent.EVENT_PAUSE:
			// The icon shows the action a tap would take, so a paused player shows the play icon.
			playUI();
			break;
		case PlayerEvent.EVENT_RADIO:
			pauseUI();
			break;
		case PlayerEvent.EVENT_RESUME:
			pauseUI();
			break;
		case PlayerEvent.EVENT_BLEVEL:
			// This cast is unguarded: a buffer level event must carry an Integer.
			seekBar.setSecondaryProgress((Integer) event.data);
			break;
		case PlayerEvent.EVENT_SEEK:
			if((event.data!=null)&&(event.data instanceof Integer)){
				seekBar.setProgress((Integer) event.data);
			}
			break;
		case PlayerEvent.EVENT_STOP:
			// Stop and error both reset the bar and clocks and show the play icon.
			timingUI();
			playUI();
			break;
		case PlayerEvent.EVENT_ERROR:
			timingUI();
			playUI();
			break;
		case PlayerEvent.EVENT_PLAY_DATA:
			if((event.data!=null)&&(event.data instanceof Media)){
				// The player has moved to another media item, so the screen adopts it.
				// App.songNextCount persists across activity instances. On the fifth switch it
				// resets to 0 and an interstitial is loaded and shown. For example, counts 1 to 4
				// do nothing, and count 5 triggers the ad.
				currentMedia=(Media) event.data;
				App.songNextCount++;
				if(App.songNextCount == 5)
				{
					App.songNextCount = 0;
					InterstitialAd.load(getApplicationContext(),getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd interstitialAd) {
							super.onAdLoaded(interstitialAd);
							interstitialAd.show(ActivityMP3.this);
						}
					});
				}
				show();
			}
			break;
		}
	}

	/**
	 * The banner stays GONE from onCreate until an ad loads and hides again if loading fails.
	 */
	private void loadGoogleAds(){
		adView.loadAd(App.requestAd());
		adView.setAdListener(new AdListener(){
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

	private void registerBus(){
		// EventBus rejects registering the same subscriber twice, hence the check.
		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}
	private void unregisterBus(){
		if(EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}
	private void bufferStart(){
		// Both buffer handlers do nothing while dialog is null.
		if(dialog != null && !dialog.isShowing())
			dialog.show();
	}
	private void bufferEnd(){
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	private CustomProgressDialog dialog;

	// BASIC FUNCTIONS AND HANDLES FOR UI
	private void check(){
		// If App is already on this song, only the display is refreshed, without restarting
		// playback. Otherwise playback starts.
		if(App.songMedia.getPostId().equals(currentMedia.getPostId())){
			show();
		} else {
			playMedia();
		}
	}
	/**
	 * Radio always goes to playNow. For the song App already holds, an existing player is toggled:
	 * resume only when both songPlaying and isPlaying() are false, pause otherwise. With no
	 * player, or with a different song, playNow starts fresh.
	 */
	private void playMedia(){
		isActive = true;
		if(App.isRadio()) {
			playNow();
		} else {

			if (App.songMedia.getPostId().equals(currentMedia.getPostId())) {
				if(App.songPlayer != null){
					if((App.songPlaying == false) && !App.isPlaying() )
						App.resume(ActivityMP3.this);
					else
						App.pause(ActivityMP3.this);
				} else {
					playNow();
				}
			} else {
				playNow();
			}
		}
	}
	private void playNow(){
		// An empty playlist is seeded from relatedMedia at index 0, so next and previous have a
		// list. A non-empty playlist is left unchanged.
		if(App.songPlaylist.size() == 0){
			App.songIndex = 0;
			App.songPlaylist.clear();
			App.songPlaylist.addAll(relatedMedia);
		}

		App.play(this, currentMedia);
		show();
		// The pause icon is set right away, before the player reports EVENT_PLAY.
		pauseUI();
	}
	private void show(){
		// The title is "artist - song", or the artist alone when the song name is empty.
		if(TextUtils.isEmpty(currentMedia.getSong_name())){
			textArtist.setText(currentMedia.getArtist_name());
		}else{
			textArtist.setText(currentMedia.getArtist_name() + " - " + currentMedia.getSong_name());
		}
		textDetail.setText("Added on "+currentMedia.getDate());

		String tmpImage = currentMedia.getImage();
		if(!TextUtils.isEmpty(tmpImage)){
			App.loadImage(tmpImage, imageCover, progressCover, new ImageListener() {

				@Override
				public void onImageStarted() {

				}

				@Override
				public void onImageLoaded(Bitmap bitmap) {
					if(bitmap == null)
						return;
					// The loaded cover bitmap is handed to AsyncImageBlur with imageMain as its
					// target. A null bitmap skips the blur.
					App.startTask(new AsyncImageBlur(ActivityMP3.this, 25, imageMain, bitmap));
				}
			});
		}

		playControls();
	}
	private ImageButton imagePlay;
	/**
	 * For the song App holds, the method copies App's play state, position and duration into the
	 * controls. Otherwise it shows a reset play state, and a different song also sets the
	 * PREF_GUEST_LOGIN preference to false. The sync button state is refreshed in every case.
	 */
	private void playControls(){
		if (App.isRadio()){
			playUI();
			timingUI();
		}else{
			if(App.songMedia.getPostId().equals(currentMedia.getPostId())){
				if(App.songPlayer != null){
					if((App.songPlaying == false) && !App.isPlaying() )
						playUI();
					else
						pauseUI();

					String tmpPosition = Utility.milisecondsToTime(App.songPosition);
					String tmpDuration = Utility.milisecondsToTime(App.songDuration);

					seekBar.setMax(App.songDuration);
					seekBar.setProgress(App.songPosition);

					textTime.setText(tmpPosition);
					textDuration.setText(tmpDuration);
				} else {
					playUI();
					timingUI();
				}
			} else {
				playUI();
				timingUI();
				Prefs.putBoolean(this,"PREF_GUEST_LOGIN", false);
			}
		}

		App.syncState(this, currentMedia.getPostId(), layoutButtonSync, imageSync, progressSync);
	}

	private void timingUI(){
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		seekBar.refreshDrawableState();
		textTime.setText("00:00");
		textDuration.setText("00:00");
	}
	private void playUI(){
		imagePlay.setBackgroundResource(R.drawable.song_play_icon);
	}
	private void pauseUI(){
		imagePlay.setBackgroundResource(R.drawable.song_pause_icon);
	}

	/**
	 * Feeds the gallery and is the list copied into App.songPlaylist whenever the playlist is
	 * seeded or replaced.
	 */
	private ArrayList<Media> relatedMedia = new ArrayList<>();
	private boolean isShownAlready = false;
	private Media currentMedia = new Media();

	private AsyncSync asyncSync = null;
	private AsyncGetMedia asyncMedia = null;
	private AsyncGetRelated asyncRelated = null;
	private AsyncGetTime asyncTime = null;

	/**
	 * Rebuilds the gallery from relatedMedia, leaving out the current song.
	 */
	public void showRelated(){
		layoutRelatedGallery.removeAllViews();

		for (int i=0;i<relatedMedia.size();i++){
			try {
				final Media m = relatedMedia.get(i);
				if(!m.getPostId().equals(currentMedia.getPostId())){
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View menuItem = inflater.inflate(R.layout.item_horizon_radio, null);
					// Each tile is a square one third of the device width.
					menuItem.setLayoutParams(new ViewGroup.LayoutParams( Utility.getDeviceWidth(this) / 3, Utility.getDeviceWidth(this) / 3));

					item_bottom_img_list_artist_image = (ImageView) menuItem.findViewById(R.id.item_bottom_img_list_artist_image);
					item_bottom_loader_list_artist_image = (ProgressBar) menuItem.findViewById(R.id.item_bottom_loader_list_artist_image);
					item_bottom_txt_list_artist_name = (TextView) menuItem.findViewById(R.id.item_bottom_txt_list_artist_name);

					item_bottom_txt_list_artist_album_name = (TextView) menuItem.findViewById(R.id.item_bottom_txt_list_artist_album_name);
					item_bottom_txt_list_artist_album_detail = (TextView) menuItem.findViewById(R.id.item_bottom_txt_list_artist_album_detail);

					item_bottom_txt_list_artist_name.setText(m.getArtist_name());

					// Compares against the literal text "null", which the record can hold in place
					// of a song name.
					if (!m.getSong_name().equalsIgnoreCase("null")) {
						item_bottom_txt_list_artist_album_name.setText(m.getSong_name());
					} else {
						item_bottom_txt_list_artist_album_name.setText("");
					}
					item_bottom_txt_list_artist_album_detail.setText(" " + m.getPlays());

					String tmpUrl = m.getImageLow();
					// An exception while building a tile is caught below, and that tile is not
					// added; the remaining tiles still build.
					if (tmpUrl.length() > 0) {
						item_bottom_loader_list_artist_image.setVisibility(View.VISIBLE);
						Glide.with(this).load(Utility.fixImageUrl(tmpUrl)).apply(App.getProfileRequestOptions()).listener(
								new RequestListener<Drawable>() {
									@Override
									public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
										item_bottom_loader_list_artist_image.setVisibility(View.GONE);
										return false;
									}

									@Override
									public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
										item_bottom_loader_list_artist_image.setVisibility(View.GONE);
										return false;
									}
								}

						).into(item_bottom_img_list_artist_image);

					}

					// The tag is the index into relatedMedia, not the tile position. Example: with
					// [A (current), B, C], tile B gets tag 1 and tile C gets tag 2, so skipping
					// the current song keeps indices aligned.
					menuItem.setTag(i);
					menuItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Picking a tile requires an account with access; otherwise the
							// sign-in screen opens.
							if (!Prefs.hasAccount(ActivityMP3.this) || !Prefs.hasAccessed(ActivityMP3.this)) {
								openSigninScreen();
								return;
							}
							// The whole related list becomes App's playlist, positioned at the
							// tapped song.
							App.songIndex = (Integer) v.getTag();
							App.songPlaylist.clear();
							App.songPlaylist.addAll(relatedMedia);

							if (relatedMedia.size() > 0) {
								if (App.songIndex < 0 || App.songIndex > relatedMedia.size())
									App.songIndex = 0;

								currentMedia = relatedMedia.get(App.songIndex);

								// When nothing is playing, the tapped song is only displayed.
								// While something plays, it starts immediately.
								if ((!App.songPlaying) && (!App.isPlaying())) {
									show();
								} else {
									playNow();
								}
							}
						}
					});
					layoutRelatedGallery.addView(menuItem);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		progressRelated.setVisibility(View.GONE);
	}

	// LYRICS / SYNC / ADD PLAYLIST / PREV / NEXT / PAUSE PLAY / SHARE / REPEAT / CLICKS
	private void songLyrics(){
		// The visible progress layout marks lyrics as active, so the button toggles between
		// stopping and starting them.
		if(layoutProgress.getVisibility() == View.VISIBLE){
			lyricsController.lyricsStop();
		} else {
			lyricsController.lyricsStart(this, currentMedia.getPostId());
		}
	}

	private void songSync(){
		App.syncAlert(this);
	}

	/**
	 * Adding to a playlist needs an account with access; otherwise the sign-in screen opens
	 * without a back button.
	 */
	public void songAdd(){
		if (Prefs.hasAccount(this) && Prefs.hasAccessed(this)) {
			PlaylistController.add(this, currentMedia);
		} else {
			Intent i = new Intent(ActivityMP3.this, ActivitySignin.class);
			i.putExtra("showback", false);
			startActivity(i);
		}
	}
	private void songShare(){
		String postId = currentMedia.getPostId();
		if(TextUtils.isEmpty(postId))
			return;
		
		App.shareID(this, postId);
	}

	/**
	 * Restarting the pump animation needs clearAnimation first so repeated taps replay it. An
	 * empty playlist is seeded from relatedMedia, but songIndex is not reset here, unlike in
	 * playNow.
	 */
	private void songPrev(){
		if(Prefs.hasAccount(this) && Prefs.hasAccessed(this)){
			imagePrev.clearAnimation();
			imagePrev.startAnimation(pumpAnimation);

			isActive = true;
			if(App.songPlaylist.size() == 0){
				App.songPlaylist.clear();
				App.songPlaylist.addAll(relatedMedia);
			}
			App.playPrev(this);
		} else {
			Intent i = new Intent(ActivityMP3.this, ActivitySignin.class);
			i.putExtra("showback", false);
			startActivity(i);
		}
	}

	private void songNext(){
		if (Prefs.hasAccount(this) && Prefs.hasAccessed(this)) {
			imageNext.clearAnimation();
			imageNext.startAnimation(pumpAnimation);

			isActive = true;
			if (App.songPlaylist.size() == 0){
				App.songPlaylist.clear();
				App.songPlaylist.addAll(relatedMedia);
			}
			App.playNext(this);
		} else {
			Intent i = new Intent(ActivityMP3.this, ActivitySignin.class);
			i.putExtra("showback", false);
			startActivity(i);
		}
	}

	/**
	 * Toggles the App-wide repeat flag and swaps the icon to match. Like prev and next, it needs a
	 * signed-in account.
	 */
	private void songRepeat(){
		if(Prefs.hasAccount(this) && Prefs.hasAccessed(this)){
			isActive = true;
			if(App.songRepeat == true){
				App.songRepeat = false;
				imageRepeat.setImageResource(R.drawable.repeat_icon);
				Utility.toast(ActivityMP3.this, "Repeat Off");
			} else {
				App.songRepeat = true;
				imageRepeat.setImageResource(R.drawable.repeat_icon_red);
				Utility.toast(ActivityMP3.this, "Repeat On");
			}
		} else {
			Intent i = new Intent(ActivityMP3.this, ActivitySignin.class);
			i.putExtra("showback", false);
			startActivity(i);
		}
	}

	/**
	 * Play/pause has no account check and always marks the user as active.
	 */
	private void songPlayPause(){
		isActive = true;
		imagePlay.clearAnimation();
		imagePlay.startAnimation(pumpAnimation);
		playMedia();
	}

	/**
	 * Any earlier fetch is cancelled first. Without a connection, an error is shown and
	 * currentMedia stays as parsed from the intent.
	 */
	private void load(){
		unload();
		if(Utility.isInternetAvailable(this)){
			asyncMedia = new AsyncGetMedia(this, currentMedia.getPostId());
			App.startTask(asyncMedia);
		} else {
			Utility.showInternetError(this);
		}
	}
	private void unload(){
		if(asyncMedia != null){
			// Only a RUNNING task is cancelled; a task in any other state is simply dropped from
			// the field.
			if(asyncMedia.getStatus() == AsyncTask.Status.RUNNING)
				asyncMedia.cancel(true);
			asyncMedia = null;
		}
	}

	/**
	 * Related songs come from one of three sources, tried in order. First, App's playlist when
	 * songInPlaylist is set. Second, the locally synced items when this post is synced. Third, a
	 * network fetch, which runs only when signed in.
	 */
	private void related(){
		unrelated();

		if(App.songInPlaylist){
			relatedMedia.clear();
			relatedMedia.addAll(App.songPlaylist);
			showRelated();
		} else if(SyncItem.getByPost(currentMedia.getPostId()) != null){
			// SHOW FROM LOCAL DATABASE
			relatedMedia.clear();
			// Skips the current post and keeps the first item for each post id, in stored order.
			// Example: posts [X, Y, X, current] become [X, Y].
			List<String> posts = new ArrayList<>();
			List<SyncItem> items = SyncItem.load();
			for(SyncItem item : items){
				if(item.post.equals(currentMedia.getPostId()))
					continue;

				if(posts.contains(item.post))
					continue;

				posts.add(item.post);
				relatedMedia.add(SyncItem.copyMedia(item));
			}

			showRelated();
		} else {
			if(Utility.isInternetAvailable(this)){
				// Without an account with access, nothing is fetched and the gallery stays empty.
				if(Prefs.hasAccount(this) && Prefs.hasAccessed(this)){
					asyncRelated = new AsyncGetRelated(this, currentMedia);
					App.startTask(asyncRelated);
				}
			} else {
				Utility.showInternetError(this);
			}
		}
	}

	private void unrelated(){
		if(asyncRelated != null){
			if(asyncRelated.getStatus() == AsyncTask.Status.RUNNING)
				asyncRelated.cancel(true);
			asyncRelated = null;
		}
	}

	/**
	 * Any running duration task is cancelled before a new one starts for currentMedia.
	 */
	private void time(){
		untime();
		asyncTime = new AsyncGetTime(this, currentMedia);
		App.startTask(asyncTime);
	}
	private void untime(){
		if(asyncTime != null){
			if(asyncTime.getStatus() == AsyncTask.Status.RUNNING)
				asyncTime.cancel(true);
			asyncTime = null;
		}
	}
	/**
	 * Reads a song's duration by preparing a throwaway MediaPlayer on its download URL in the
	 * background. Any failure sets the duration to 0. Back on the main thread, the player is
	 * stopped and released, then the bar and clocks are set to that duration with zero progress.
	 */
	public class AsyncGetTime extends AsyncTask<Object, Object, String> {
		private MediaPlayer mp = null;
		private int duration = 100;
		private Media media;
		public AsyncGetTime(Context context, Media m){
			media = m;
		}
		@Override
        public void onPreExecute(){
            super.onPreExecute();
        }
		@Override
		public String doInBackground(Object... args) {
			try{
				mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.reset();
				mp.setDataSource(media.getDownload());
				mp.prepare();
				duration = mp.getDuration();
			} catch (Exception e){
				duration = 0;
			}
			return "";
		}
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
	            if(mp != null){
	            	mp.stop();
	            	mp.release();
	            }
            } catch (Exception e){}
			String tmpDuration = Utility.milisecondsToTime(duration);
			seekBar.setMax(duration);
			seekBar.setProgress(0);
			textTime.setText("00:00");
			textDuration.setText(tmpDuration);
		}
	}

	/**
	 * Fetches related songs for one media item and installs them as both the gallery and App's
	 * playlist.
	 */
	public class AsyncGetRelated extends AsyncTask<Object, Object, String> {
		private Media media;
		public AsyncGetRelated(Context context, Media m){
			media = m;
		}
		@Override
        public void onPreExecute(){
            super.onPreExecute();
            
            // The old tiles are cleared and the spinner is shown while the request runs;
            // showRelated hides the spinner again.
            layoutRelatedGallery.removeAllViews();
			progressRelated.setVisibility(View.VISIBLE);
        }
		@Override
		public String doInBackground(Object... args) {
			// The post id and the strings "0" and "20" are passed through to
			// CaltexApi.getRelatedMedia unchanged.
			return CaltexApi.getRelatedMedia(media.getPostId(), "0", "20");
		}
		/**
		 * Unparsable entries, nulls and the source post are skipped. A parse failure keeps the
		 * entries read before it.
		 */
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			
			List<Media> media_items = new ArrayList<Media>();
			try{
				if(result != null) {
					JSONArray jsonArray = new JSONArray(result);
					for(int i = 0; i < jsonArray.length(); i++){
						Media tmpM = Media.copyRelated(jsonArray.getJSONObject(i));
						if(tmpM == null)
							continue;
						if(tmpM.getPostId().equals(media.getPostId()))
							continue;
	
						media_items.add(tmpM);
					}
				}
			} catch (Exception e) { }

			progressRelated.setVisibility(View.GONE);

			// The source song goes first, at index 0, which matches songIndex. The gallery hides
			// it because it equals currentMedia.
			relatedMedia.clear();
			relatedMedia.add(media);
			relatedMedia.addAll(media_items);
			App.songPlaylist.clear();
			App.songPlaylist.addAll(relatedMedia);
			App.songIndex = 0;
			showRelated();
			isShownAlready = true;
		}
	}

	/**
	 * Fetches full details for a post id while showing a loading dialog.
	 */
	public class AsyncGetMedia extends AsyncTask<Object, Object, String> {
		private Context context;
		private String id;
		public AsyncGetMedia(Context context, String id){
			this.context = context;
			this.id = id;
		}
		@Override
        public void onPreExecute(){
            super.onPreExecute();
            LoadingDialog.show(context);
        }
		@Override
		public String doInBackground(Object... args) {
			return CaltexApi.getSingleMediaInfo(id);
		}
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			Media m = null;
			try{
				if(result != null){
					if(result.length()>0){
						JSONArray jsonMedia = new JSONArray(result);
						Media tmpMedia;
						for(int i=0;i<jsonMedia.length();i++){
							JSONObject json = jsonMedia.getJSONObject(i);
							if(json != null){
								tmpMedia = Media.copySingle(json);
								// Takes the first entry whose category is "mp3", ignoring case.
								// Other entries are skipped.
								if((tmpMedia != null) && tmpMedia.getCategory().equalsIgnoreCase("mp3")){
									m = tmpMedia;
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
			LoadingDialog.dismiss();

			// With no mp3 entry, or a null, empty or unparsable response, the screen keeps its
			// incomplete record and nothing further loads.
			if(m != null){
				currentMedia = m;
				related();
				check();
			}
		}
	}

	/**
	 * Focus changes are received but ignored.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) { }
}
