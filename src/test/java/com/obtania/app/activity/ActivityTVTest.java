package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;

import com.obtania.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

/** Home's TV: the stream plays, a ringing phone pauses it and the call's end resumes it. */
public class ActivityTVTest extends ScreenTest {

    private static void callState(String state) {
        // As Android announces a call's state to the app's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void homeTvPlaysAndARingingPhonePausesItUntilTheCallEnds() throws Exception {
        ArrayList<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        homeGrid(main);
        main.findViewById(R.id.tvButton).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityTV.class.getName(), opened.getComponent().getClassName());

        ActivityTV tv = Robolectric.buildActivity(ActivityTV.class, opened).setup().get();
        SurfaceView surface = tv.findViewById(R.id.videoSurface);
        // The window gives the video its surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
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
}
