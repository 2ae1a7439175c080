package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.adapters.AdapterMedia;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.service.ServiceMain;
import com.obtania.fragments.FragmentMP3;
import com.obtania.objects.Media;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The MP3 player, opened from a Songs-tab row, playing through ServiceMain. */
public class ActivityMP3Test extends ScreenTest {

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
    public void songRowPlaysItsFileShowsLyricsAndNextPlaysTheNextItem() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        idle();
        FragmentMP3 songs = (FragmentMP3) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentMP3).findFirst().get();
        ListView rows = find(songs.getView(), ListView.class);
        waitFor(() -> rows.getAdapter().getCount() > 1);
        // The second featured song has lyrics in the replacement.
        Media song = ((AdapterMedia) rows.getAdapter()).get(1);
        rows.getAdapter().getView(1, null, rows).performClick();

        ActivityMP3 mp3 = Robolectric.buildActivity(ActivityMP3.class, lastStarted()).setup().get();
        serve();
        waitForPlaying(song);
        TextView title = mp3.findViewById(R.id.txt_header_artist_song_name);
        assertEquals(song.getArtist_name() + " - " + song.getSong_name(), title.getText().toString());

        mp3.findViewById(R.id.layoutButtonLyrics).performClick();
        waitForTasks();
        TextView lyrics = mp3.findViewById(R.id.editLyrics);
        assertEquals(new JSONObject(CaltexApi.getLyrics(song.getPostId())).getString("lyrics"), lyrics.getText().toString());
        assertEquals(View.VISIBLE, lyrics.getVisibility());

        // The related songs the player loaded follow the song.
        Media next = App.songPlaylist.get(1);
        mp3.findViewById(R.id.layout_single_media_next_song).performClick();
        serve();
        waitForPlaying(next);
        assertEquals(next.getPostId(), App.songMedia.getPostId());
        assertEquals(next.getArtist_name() + " - " + next.getSong_name(), title.getText().toString());
    }
}
