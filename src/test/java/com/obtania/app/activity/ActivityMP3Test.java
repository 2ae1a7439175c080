/*
 * Checks that tapping a song row on the Songs tab opens ActivityMP3 and plays that song through
 * ServiceMain. It also checks that the header shows "Artist - Song", that the Lyrics button shows
 * the lyrics the API returns, and that Next moves to the next playlist item and ends the earlier
 * MediaPlayer. Expected values are fetched from CaltexApi directly, so the screen is compared with
 * the same data the app loads. The order matters: sign in, show tab 1, wait for rows, click, build
 * the player from the started intent, then serve.
 */
package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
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
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The MP3 player, opened from a Songs-tab row, playing through ServiceMain. */
public class ActivityMP3Test extends ScreenTest {

    @Test
    public void songRowPlaysItsFileShowsLyricsAndNextPlaysTheNextItem() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentMP3 songs = showTab(main, 1, FragmentMP3.class);
        ListView rows = find(songs.getView(), ListView.class);
        // Waits for more than one row because the song at index 1 is used.
        waitFor(() -> rows.getAdapter().getCount() > 1);
        // The second featured song has lyrics in the replacement.
        Media song = ((AdapterMedia) rows.getAdapter()).get(1);
        // In Robolectric the click only records an intent, so the activity is built from it by
        // hand on the next line.
        rows.getAdapter().getView(1, null, rows).performClick();

        ActivityMP3 mp3 = Robolectric.buildActivity(ActivityMP3.class, lastStarted()).setup().get();
        serve();
        waitForPlaying(song);
        TextView title = mp3.findViewById(R.id.txt_header_artist_song_name);
        assertEquals(song.getArtist_name() + " - " + song.getSong_name(), title.getText().toString());

        mp3.findViewById(R.id.layoutButtonLyrics).performClick();
        waitForTasks();
        TextView lyrics = mp3.findViewById(R.id.editLyrics);
        // The expected text is the "lyrics" field of the JSON reply for the song's post id.
        assertEquals(new JSONObject(CaltexApi.getLyrics(song.getPostId())).getString("lyrics"), lyrics.getText().toString());
        assertEquals(View.VISIBLE, lyrics.getVisibility());

        // The related songs the player loaded follow the song.
        Media next = App.songPlaylist.get(1);
        // Kept so its state can be read after Next has replaced App.songPlayer.
        MediaPlayer first = App.songPlayer;
        mp3.findViewById(R.id.layout_single_media_next_song).performClick();
        serve();
        waitForPlaying(next);
        assertEquals(next.getPostId(), App.songMedia.getPostId());
        assertEquals(next.getArtist_name() + " - " + next.getSong_name(), title.getText().toString());
        // The first song's player is released, not left behind.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }
}
