/*
 * Shows a now-playing popup anchored to a view, with artist and title, play/pause, previous and
 * next buttons, and a music-stream volume slider. open() stores the activity and media, rebuilds
 * the content with loadView(), fills it with show(), and works out the on-screen position and
 * arrow offset from the anchor and display size. It then shows the window and registers on the
 * default EventBus. While registered, player events update the text and button states, and
 * dismissing the window unregisters it. The buttons forward to App playback calls.
 */
package com.obtania.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.objects.Media;
import com.obtania.objects.PlayerEvent;
import com.obtania.util.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener, View.OnClickListener {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	/**
	 * setAnimationStyle reacts only to ANIM_GROW_FROM_RIGHT, and HORIZONTAL and VERTICAL are not
	 * read anywhere in this class.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	private final LayoutInflater mInflater;
	private View mRootView;
	private ViewGroup mTrack;
	private ImageView mArrowDown;
	private ImageView mArrowUp;
	private ScrollView mScroller;
	/**
	 * Zero until the first open() measures it. Later opens reuse that first width without
	 * measuring again, even if the content has changed since.
	 */
	private int rootWidth = 0;
	private int mAnimStyle = ANIM_AUTO;
	private AudioManager audioManager;
	/**
	 * Assigned only by open(). Player events refresh the displayed text but never replace this, so
	 * a title tap opens the media passed to open().
	 */
	private Media media;
	//layouts
	private LinearLayout layoutMain, layoutButtonPrev, layoutButtonNext, layoutButtonPlay, layoutTitle;
	//widgets
	private TextView textArtist, textSong;
	private ImageView imagePlay;
	private Animation animationBlink;
	private Activity activity;
	private SeekBar seekVolume;

	/**
	 * Constructor.
	 *
	 * @param context Context
	 */
	public QuickAction(Context context) {
		super(context);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once per instance. loadView() replaces only the track's child, so the arrows
		// and scroller are reused across opens.
		mRootView = mInflater.inflate(R.layout.popup_action, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mScroller = (ScrollView) mRootView.findViewById(R.id.scroller);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Reads the activity field, so open() must assign it first. Each call inflates a new
	 * current-playing view and puts it in the track in place of the one an earlier open added.
	 */
	public void loadView() {
		// Inflate the current playing view
		View view = mInflater.inflate(R.layout.popup_current_playing, null);
		layoutMain = (LinearLayout) view.findViewById(R.id.layoutMain);
		// The content width is two thirds of the device width, truncated to an int, so 1080 px
		// gives 720.
		layoutMain.setLayoutParams(new LinearLayout.LayoutParams((int) (Utility.getDeviceWidth(activity) / 1.5), ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutMain.setOnClickListener(this);
		
		layoutTitle = (LinearLayout) view.findViewById(R.id.layoutTitle);
		layoutTitle.setOnClickListener(this);
		textArtist = (TextView) view.findViewById(R.id.textArtist);
		textSong = (TextView) view.findViewById(R.id.textSong);

		layoutButtonPrev = (LinearLayout) view.findViewById(R.id.layoutButtonPrev);
		layoutButtonPrev.setOnClickListener(this);

		imagePlay = (ImageView) view.findViewById(R.id.imagePlay);
		layoutButtonPlay = (LinearLayout) view.findViewById(R.id.layoutButtonPlay);
		layoutButtonPlay.setOnClickListener(this);

		layoutButtonNext = (LinearLayout) view.findViewById(R.id.layoutButtonNext);
		layoutButtonNext.setOnClickListener(this);

		seekVolume = (SeekBar) view.findViewById(R.id.seekVolume);
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Max and progress are set before the listener is attached, so seeding the slider with the
		// current volume writes nothing back to the AudioManager.
		seekVolume.setMax(maxVolume);
		seekVolume.setProgress(currentVolume);
		seekVolume.setKeyProgressIncrement(2);
		seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, whether dragged or stepped by two with keys, sets the music stream
				// volume directly with no flags, so no system volume panel is requested.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		view.setFocusable(true);
		view.setClickable(true);
		// Clearing first keeps exactly one content view in the track across repeated opens.
		mTrack.removeAllViews();
		mTrack.addView(view);

		setup(mRootView);
	}

	/**
	 * Needs loadView() to have bound the widgets first. INVISIBLE keeps the stats line's space, so
	 * the popup height stays the same when plays or date are missing.
	 */
	private void show(Media media) {
		textArtist.setText(media.getArtist_name() + " - " + media.getSong_name());
		//set plays and date
		if (media.getPlays() == null || media.getDate() == null) {
			textSong.setVisibility(View.INVISIBLE);
		} else {
			textSong.setText("Plays: " + media.getPlays() + " | Added on: " + media.getDate());
			textSong.setVisibility(View.VISIBLE);
		}
		// An empty playlist disables both skip buttons, while a null playlist leaves them as they
		// are. Because loadView() inflates fresh views on every open, the disabled state lasts
		// only until the next open.
		if (App.songPlaylist != null && App.songPlaylist.size() == 0) {
			layoutButtonPrev.setEnabled(false);
			layoutButtonNext.setEnabled(false);
		}
		//change visibility for nextButton and prevButton
		if (App.isRadio()) {
			layoutButtonNext.setVisibility(View.INVISIBLE);
			layoutButtonPrev.setVisibility(View.INVISIBLE);
		} else {
			layoutButtonNext.setVisibility(View.VISIBLE);
			layoutButtonPrev.setVisibility(View.VISIBLE);
		}
		// define icon to playButton
		imagePlay.setBackgroundResource(App.isPlaying() ? R.drawable.song_pause_icon : R.drawable.song_play_icon);
	}

	/**
	 * Order matters here: activity must be set before loadView() reads it, and loadView() must
	 * bind the widgets before show() writes to them.
	 */
	public void open(Activity activity, View anchor, Media songData) {
		this.activity = activity;
		this.media = songData;

		animationBlink = AnimationUtils.loadAnimation(activity, R.anim.blink);

		loadView();
		show(songData);

		//Finds x and y location on screen
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		//Measure root
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Dims
		int rootHeight = mRootView.getMeasuredHeight();
		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}


		int xPos, yPos, arrowPos;
		boolean onTop;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		//Horizontal position
		if (anchorRect.left + rootWidth > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			// Change position if out of left side
			if (xPos < 0) {
				xPos = 0;
			}
			arrowPos = anchorRect.centerX() - xPos;
		} else {
			// Center on the anchor if it is wider than the popup
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
			// arrowPos is the anchor's centre measured from the popup's left edge. An anchor at
			// left 100 with width 100 and xPos 100 gives 50.
			arrowPos = anchorRect.centerX() - xPos;
		}
		int spaceAbove = anchorRect.top;
		int spaceBelow = screenHeight - anchorRect.bottom;
		// The popup goes on whichever side has more room, and a tie places it below.
		onTop = (spaceAbove > spaceBelow);

		if (onTop) {
			// When even the larger space above is too small, the popup is pinned 15 px from the
			// top. The scroller's height is then cut to the space above minus the anchor height.
			if (rootHeight > spaceAbove) {
				yPos = 15;
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = spaceAbove - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			// Below the anchor, the popup's top edge sits on the anchor's bottom, and the scroller
			// is cut to the space below only when the content is taller.
			if (rootHeight > spaceBelow) {
				ViewGroup.LayoutParams l = mScroller.getLayoutParams();
				l.height = spaceBelow;
			}
		}

		// The down arrow is used when the popup sits above the anchor and the up arrow when it
		// sits below, so the arrow always points at the anchor.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		// With NO_GRAVITY, xPos and yPos are taken as absolute screen coordinates.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		setOnDismissListener(this);

		// Registration happens only once the window is showing, and onDismiss undoes it.
		registerBus();
	}

	/**
	 * Read only while open() runs, so it must be set before open() to affect that showing.
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Only the grow-from-right style has an animation
		if (mAnimStyle == ANIM_GROW_FROM_RIGHT) {
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		}
	}

	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;
		// The up arrow's measured width is used for both arrows, which assumes the two are the
		// same width.
		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// Centres the arrow on requestedX. For example, an arrowPos of 50 with a 20 px arrow gives
		// a 40 px left margin.
		param.leftMargin = requestedX - arrowWidth / 2;
		hideArrow.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDismiss() {
		unregisterBus();
	}

	@Override
	public void onClick(View view) {
		if (view == layoutTitle || view == layoutMain) {
			// Without a non-empty post id, a tap on the title or body does nothing and the popup
			// stays open.
			if (media != null && !TextUtils.isEmpty(media.getPostId())) {
				App.gateCheck(activity, media, false);
				dismiss();
			}
		} else if (view == layoutButtonPlay) {
			play();
		} else if (view == layoutButtonNext) {
			next();
		} else if (view == layoutButtonPrev) {
			prev();
		}
	}

	private void prev() {
		// Clearing first restarts the blink on repeated taps instead of letting a running blink
		// finish.
		layoutButtonPrev.clearAnimation();
		layoutButtonPrev.startAnimation(animationBlink);
		App.songNextCount += 1;
		App.playPrev(activity);
	}

	private void next() {
		layoutButtonNext.clearAnimation();
		layoutButtonNext.startAnimation(animationBlink);
		App.playNext(activity);
	}

	private void play() {
		if (App.isPlaying()) {
			App.pause(activity);
		} else {
			App.resume(activity);
		}
	}

	/**
	 * MAIN delivery lets the handler touch views directly, whichever thread posted the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PlayerEvent evt) {
		if (evt == null) return;

		// player state codes as sent by the player
		switch (evt.event) {
			case PlayerEvent.EVENT_PLAY_DATA:
			case PlayerEvent.EVENT_RADIO_DATA:
				// Payloads that are not Media are ignored, leaving the current text in place.
				if (evt.data instanceof Media) {
					show((Media) evt.data);
				}
				break;
			case PlayerEvent.EVENT_PLAY:
				imagePlay.setBackgroundResource(R.drawable.song_play_icon);
				layoutButtonNext.setVisibility(View.VISIBLE);
				layoutButtonPrev.setVisibility(View.VISIBLE);
				// Each state change clears the animations, stopping any blink left running by
				// prev() or next().
				layoutButtonNext.clearAnimation();
				layoutButtonPrev.clearAnimation();
				break;
			case PlayerEvent.EVENT_RADIO:
				imagePlay.setBackgroundResource(R.drawable.song_pause_icon);
				// Radio state hides the skip buttons, just as show() does when App.isRadio() is
				// true.
				layoutButtonNext.setVisibility(View.INVISIBLE);
				layoutButtonPrev.setVisibility(View.INVISIBLE);
				layoutButtonNext.clearAnimation();
				layoutButtonPrev.clearAnimation();
				break;
			case PlayerEvent.EVENT_RESUME:
				imagePlay.setBackgroundResource(R.drawable.song_pause_icon);
				layoutButtonNext.clearAnimation();
				layoutButtonPrev.clearAnimation();
				break;
			case PlayerEvent.EVENT_STOP:
			case PlayerEvent.EVENT_ERROR:
				imagePlay.setBackgroundResource(R.drawable.song_play_icon);
				layoutButtonNext.clearAnimation();
				layoutButtonPrev.clearAnimation();
				break;
				
			case PlayerEvent.EVENT_PAUSE:
				imagePlay.setBackgroundResource(R.drawable.song_play_icon);
				layoutButtonNext.clearAnimation();
				layoutButtonPrev.clearAnimation();
				break;			
		}
	}

	private void registerBus() {
		// The isRegistered checks mean repeated opens or dismissals neither register nor
		// unregister this twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void unregisterBus() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
}
