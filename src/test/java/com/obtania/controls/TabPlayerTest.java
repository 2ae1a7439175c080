package com.obtania.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.adapters.AdapterMedia;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.app.service.ServiceMain;
import com.obtania.fragments.FragmentMP3;
import com.obtania.objects.Media;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** ActivityMain's mini player bar and the now-playing popup it opens, with ServiceMain playing. */
public class TabPlayerTest extends ScreenTest {

    private ServiceController<ServiceMain> service;

    @Before
    public void anyFilePlays() {
        // Robolectric's MediaPlayer plays what it is told about: every file here lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        App.songMedia = new Media();
    }

    /** Hands the commands the screens sent to ServiceMain to it, in order, as Android would. */
    private void serve() {
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(ServiceMain.class, command).create();
            service.withIntent(command).startCommand(0, 1);
        }
    }

    private void waitForPlaying(Media media) throws Exception {
        waitFor(() -> App.songPlayer != null && App.songPlayer.isPlaying()
                && DataSource.toDataSource(media.getDownload()).equals(shadowOf(App.songPlayer).getDataSource()));
    }

    @Test
    public void barShowsThePlayingSongPausesItAndItsPopupPlaysTheNext() throws Exception {
        signIn();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        idle();
        FragmentMP3 songs = (FragmentMP3) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentMP3).findFirst().get();
        ListView rows = find(songs.getView(), ListView.class);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        Media song = ((AdapterMedia) rows.getAdapter()).get(0);
        rows.getAdapter().getView(0, null, rows).performClick();
        // The player opens over the tabs, starts the song, and the user comes back.
        controller.pause();
        ActivityController<ActivityMP3> mp3 = Robolectric.buildActivity(ActivityMP3.class, lastStarted()).setup();
        serve();
        waitForPlaying(song);
        waitForTasks();
        mp3.pause();
        controller.resume();
        waitForTasks();

        View bar = main.findViewById(R.id.layoutPlayer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(song.getSong_name(), ((TextView) bar.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(song.getArtist_name(), ((TextView) bar.findViewById(R.id.textDesc)).getText().toString());
        ImageButton button = bar.findViewById(R.id.buttonPlay);
        button.performClick();
        serve();
        idle();
        assertFalse(App.songPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(button.getDrawable()).getCreatedFromResId());

        Media next = App.songPlaylist.get(1);
        bar.performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layoutButtonNext).performClick();
        serve();
        waitForPlaying(next);
        waitFor(() -> next.getSong_name().equals(((TextView) bar.findViewById(R.id.textTitle)).getText().toString()));
    }
}
