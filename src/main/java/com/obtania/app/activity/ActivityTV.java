/*
 * Plays one fixed HLS stream full-screen on a SurfaceView, with an overlay holding play/pause,
 * close and back buttons. Creating the surface calls playNow, which builds a fresh MediaPlayer and
 * prepares it asynchronously, and onPrepared starts it. The activity is also the Runnable posted
 * to a Handler that hides the overlay and system bars after a delay: hideLater reschedules it,
 * while pausing or stopping cancels it. A phone-state broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, pauses on ringing and resumes on idle through the shared
 * wasInterrupted flag. The player field is shared by all these paths, and playClose sets it to
 * null whenever it tears the player down.
 */
package com.obtania.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.customControl.uihider.SystemUiHider;
import com.obtania.util.Prefs;

public class ActivityTV extends Activity implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        Runnable,
        android.view.View.OnSystemUiVisibilityChangeListener,
        android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "ActivityTV";
    /**
     * Delay in milliseconds before run() hides the controls, so the overlay disappears 3 s after
     * the latest hideLater call.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private SystemUiHider mSystemUiHider;
    private SurfaceView videoSurface;
    private SurfaceHolder videoHolder;

    private MediaPlayer player;
    private Handler handler=new Handler();
    private View decorView;
    private View layoutFrame, layoutOverlay;
    private ImageButton buttonClose, buttonAction;
    private ImageButton btn_back;

    /**
     * Set only when a call pauses playback that was actually running, and cleared when idle
     * resumes it, so a stream the user paused stays paused after a call.
     */
    private boolean wasInterrupted = false;

    private TelephonyManager mTelephony;
    private TVPhoneStateListener phoneListener = null;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();
        // The fullscreen window flag is added only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // KEEP SCREEN ON WHILE PLAYING
        if (Prefs.getAutoLock(this)) {
            // With auto-lock on, the screen may sleep; with it off, it is kept on. playNow reads
            // the same preference for setScreenOnWhilePlaying.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_tv_player);

        layoutFrame = findViewById(R.id.layoutFrame);
        layoutFrame.setOnClickListener(this);

        layoutOverlay = findViewById(R.id.layoutOverlay);

        buttonClose = (ImageButton) findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(this);

        buttonAction = (ImageButton) findViewById(R.id.buttonAction);
        buttonAction.setOnClickListener(this);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        videoSurface= (SurfaceView) findViewById(R.id.videoSurface);
        videoHolder= videoSurface.getHolder();
        videoHolder.addCallback(this);

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, layoutFrame, SystemUiHider.FLAG_HIDE_NAVIGATION);
        mSystemUiHider.setup();
        decorView.setOnSystemUiVisibilityChangeListener(this);

        App.stop(ActivityTV.this);

        startBroadCast();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Schedules the first hide once creation has finished, so the controls show for 3 s at
        // launch.
        hideLater();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses, shows the overlay with the play icon and cancels the pending
        // hide, so the controls are visible on return.
        playPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; playClose then releases the player and sets the
        // field to null.
        stopBroadCast();
        playClose();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        playClose();
    }

    @Override
    public void onClick(View view) {
        if (view == buttonAction) {
            playToggle();
        } else if (view == buttonClose) {
            playClose();
            finish();
        } else if (view == layoutFrame) {
            // taps on the video frame are ignored
        } else if (view == btn_back) {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A cleared fullscreen flag means the system bars came back, so the controls are shown and,
        // while playing, a new hide is scheduled.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            layoutOverlay.setVisibility(View.VISIBLE);
            if (isPlaying()) hideLater();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // MediaPlayer needs a surface for setDisplay, so playback starts here rather than in
        // onCreate. Each call releases the old MediaPlayer and builds a new one in playNow.
        playNow();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player is started only here, because prepareAsync returns before it is ready;
        // pauseUI switches the button to the pause icon.
        player.start();
        pauseUI();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged (" + width + "," + height + ")");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Shows the play icon and cancels the pending hide, so the overlay stays visible after a
        // failure.
        playStop();
        // A player in error can't start again: the next tap on the action button builds a new one.
        playClose();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    @Override
    public void run() {
        // The delayed hide task posted by hideLater.
        layoutOverlay.setVisibility(View.GONE);
        mSystemUiHider.hide();
    }

    private boolean isPlaying() {
        // A null player counts as not playing, so callers need no null check of their own.
        return player != null ? player.isPlaying() : false;
    }

    private void playClose() {
        if (player != null) {
            try {
                // stop is attempted only while the player is playing; any exception is printed and
                // the teardown continues.
                if (player.isPlaying())
                    player.stop();
                player.release();
                player.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even after an exception, so the next playToggle builds a new player instead
            // of reusing a broken one.
            player = null;
        }
    }

    private void playStop() {
        if (player != null) {
            try {
                if (player.isPlaying())
                    player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playUI();
        handler.removeCallbacks(this);
    }

    private void playNow() {
        // Releases any earlier player first, so a second surfaceCreated never leaves two players
        // alive.
        playClose();
        try {
            player = new MediaPlayer();
            // Keeps the screen on through the surface only when auto-lock is off, matching the
            // window flag set in onCreate.
            player.setScreenOnWhilePlaying(!Prefs.getAutoLock(this));
            player.setDisplay(videoHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, Uri.parse("https://vid1.media.example/hls/tv.m3u8"));

            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnVideoSizeChangedListener(this);
            // Returns at once; the player then reports back through onPrepared or onError.
            player.prepareAsync();

            pauseUI();
            hideLater();
        } catch (Exception e) {
            e.printStackTrace();
            // A setup failure leaves player null, so the next tap on the action button retries
            // through playNow.
            playClose();
        }
    }

    /**
     * Restarts the existing player; failures are ignored, and the pause icon and auto-hide are
     * applied either way.
     */
    private void playResume() {
        try {
            if (player != null)
                player.start();
        } catch (Exception e) {
        }
        pauseUI();
        hideLater();
    }

    /**
     * Unlike playStop, this keeps the player prepared so playResume can continue it, and it forces
     * the overlay visible.
     */
    private void playPause() {
        try {
            if (player != null) {
                if (player.isPlaying())
                    player.pause();
            }
        } catch (Exception e) {
        }
        playUI();
        handler.removeCallbacks(this);
        layoutOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Three cases: no player builds one, a playing player pauses, and any other state resumes. For
     * example, after onError has nulled the player, a tap goes through playNow.
     */
    private void playToggle() {
        if (player == null) {
            playNow();
        } else if (player.isPlaying()) {
            playPause();
        } else {
            playResume();
        }
    }

    private void playUI() {
        buttonAction.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
    }

    private void pauseUI() {
        buttonAction.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
    }

    private void hideLater() {
        // Cancelling before posting keeps at most one hide pending, so each call restarts the 3 s
        // countdown instead of stacking hides.
        handler.removeCallbacks(this);
        handler.postDelayed(this, AUTO_HIDE_DELAY_MILLIS);
    }

    private void startBroadCast(){
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(myReceiver, filter);
    }

    private void stopBroadCast() {
        unregisterReceiver(myReceiver);
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the call state string carried by the phone-state broadcast.
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            Log.d("broadcast received", "state: " + stateStr);
            // Only ringing pauses here; an off-hook state leaves playback as it is until idle.
            if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Resumes only playback this receiver paused; if the player is gone by then, the
                // flag stays set.
                if (wasInterrupted) {
                    if (player != null) {
                        wasInterrupted = false;
                        playResume();
                    }
                }
            } else if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Pauses only running playback, and only once per call, so repeated ringing
                // broadcasts do not re-flag it.
                if (!wasInterrupted && isPlaying()) {
                    wasInterrupted = true;
                    playPause();
                }
            }
        }
    };

    /**
     * Registers TVPhoneStateListener for call-state changes; any failure getting the service or
     * listening is swallowed.
     */
    private void phone() {
        try {
            phoneListener = new TVPhoneStateListener();
            mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTelephony.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }
    }

    private void unphone() {
        // Unregisters only if phone() got as far as creating the listener and the service.
        if (mTelephony != null && phoneListener != null) {
            mTelephony.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Unlike the broadcast receiver, this treats an off-hook call the same as ringing and pauses
     * on either.
     */
    public class TVPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            /*TelephonyManager.CALL_STATE_IDLE: PHONE IS IN A STATE OF LITTLE OR NO ACTIVITY.
             *TelephonyManager.CALL_STATE_OFFHOOK: A CALL IS ACTIVE.
             *TelephonyManager.CALL_STATE_RINGING: PHONE IS CURRENTLY RINGING.
             */
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!wasInterrupted && isPlaying()) {
                        wasInterrupted = true;
                        playPause();
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // Same rule as the receiver: resume only what a call paused, and only while a
                    // player exists.
                    if(wasInterrupted) {
                        if (player != null) {
                            wasInterrupted = false;
                            playResume();
                        }
                    }
                    break;
            }
        }
    }
}
