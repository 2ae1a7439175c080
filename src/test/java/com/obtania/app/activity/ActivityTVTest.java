package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;

import com.obtania.app.R;
import com.obtania.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Home's TV: the stream plays, a ringing phone pauses it and the call's end resumes it; coming back
 * from the background plays anew, and a stream error can be played past.
 */
public class ActivityTVTest extends ScreenTest {

    private static void callState(String state) {
        // As Android announces a call's state to the app's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    /**
     * Opens Home's TV as its button does; each player the screen makes goes to players (strict ones
     * answer a call in the wrong state with an error, as a device does).
     */
    private ActivityController<ActivityTV> openTv(ArrayList<MediaPlayer> players, boolean strict) throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (strict) shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        homeGrid(main);
        main.findViewById(R.id.tvButton).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityTV.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityTV.class, opened).setup();
    }

    /** The window gives the video its surface, or takes it away. */
    private static void surface(ActivityTV tv, boolean created) {
        SurfaceView surface = tv.findViewById(R.id.videoSurface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(surface.getHolder());
            else callback.surfaceDestroyed(surface.getHolder());
        }
    }

    @Test
    public void homeTvPlaysAndARingingPhonePausesItUntilTheCallEnds() throws Exception {
        ArrayList<MediaPlayer> players = new ArrayList<>();
        ActivityTV tv = openTv(players, false).get();
        surface(tv, true);
        idle();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());

        ImageButton action = tv.findViewById(R.id.buttonAction);
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(action.getDrawable()).getCreatedFromResId());

        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_circle_outline_white_48dp, shadowOf(action.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tvBackFromTheBackgroundWhileStartingPlaysOnOneNewPlayerThatLetsTheScreenLock() throws Exception {
        Prefs.setAutoLock(RuntimeEnvironment.getApplication(), true);
        // The stream takes a second to get ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 1000));
        ArrayList<MediaPlayer> players = new ArrayList<>();
        ActivityController<ActivityTV> controller = openTv(players, true);
        ActivityTV tv = controller.get();
        surface(tv, true);
        idle();
        // Sent to the background and back before the stream is ready.
        controller.pause();
        surface(tv, false);
        controller.stop().restart().start().resume();
        surface(tv, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
        assertFalse((Boolean) ReflectionHelpers.getField(players.get(1), "mScreenOnWhilePlaying"));
    }

    @Test
    public void afterAStreamErrorTheActionButtonPlaysAgain() throws Exception {
        ArrayList<MediaPlayer> players = new ArrayList<>();
        ActivityTV tv = openTv(players, false).get();
        surface(tv, true);
        idle();
        ImageButton action = tv.findViewById(R.id.buttonAction);
        assertTrue(players.get(0).isPlaying());
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(action.getDrawable()).getCreatedFromResId());
        action.performClick();
        idle();
        // A player in error can't start again: a new one plays in its place.
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
    }
}
