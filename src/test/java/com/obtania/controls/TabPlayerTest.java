/*
 * Plays the Songs tab's first song through ActivityMP3 and ServiceMain, then returns to
 * ActivityMain to check its mini player bar. The bar must show the song's title and artist, pause
 * playback and switch to the play icon. A long press must open a popup whose Next button plays the
 * playlist's second song and updates the bar. serve() passes the screens' queued service commands
 * to ServiceMain after each action, which the test has to do by hand.
 */
package com.obtania.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ActivityMain's mini player bar and the now-playing popup it opens, with ServiceMain playing. */
public class TabPlayerTest extends ScreenTest {

    @Test
    public void barShowsThePlayingSongPausesItAndItsPopupPlaysTheNext() throws Exception {
        signIn();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        FragmentMP3 songs = showTab(main, 1, FragmentMP3.class);
        ListView rows = find(songs.getView(), ListView.class);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        Media song = ((AdapterMedia) rows.getAdapter()).get(0);
        // Tapping the row starts ActivityMP3, and the test pauses ActivityMain by hand as Android
        // would when the player covers it.
        rows.getAdapter().getView(0, null, rows).performClick();
        // The player opens over the tabs, starts the song, and the user comes back.
        controller.pause();
        ActivityController<ActivityMP3> mp3 = Robolectric.buildActivity(ActivityMP3.class, lastStarted()).setup();
        serve();
        waitForPlaying(song);
        // Waits for the player screen's background work before leaving it, so its results do not
        // land after the switch back.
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
        // The pause reaches the player only after serve() delivers the bar's command.
        assertFalse(App.songPlayer.isPlaying());
        // getCreatedFromResId shows which resource the button's icon was loaded from.
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The second playlist entry is taken before Next is pressed, so it is the song Next should
        // reach.
        Media next = App.songPlaylist.get(1);
        bar.performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layoutButtonNext).performClick();
        serve();
        waitForPlaying(next);
        // The bar's title updates after playback changes, so it is polled rather than read once.
        waitFor(() -> next.getSong_name().equals(((TextView) bar.findViewById(R.id.textTitle)).getText().toString()));
    }
}
