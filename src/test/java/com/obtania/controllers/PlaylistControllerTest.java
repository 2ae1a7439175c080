/*
 * Covers two paths through a Songs-tab row's three-dots menu in ActivityMain. A blank new playlist
 * name must be refused with a toast while the naming dialog stays open. A name created for one
 * song, then chosen from the playlists list for a second song, must leave both songs in that
 * playlist on the stub server. Private helpers wait for the tab's rows, open a row's menu, reach
 * the naming dialog and read a row's song name. Results are checked by calling CaltexApi directly,
 * not through the screens.
 */
package com.obtania.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.fragments.FragmentMP3;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a song to a playlist from a Songs-tab row's three-dots menu, against the replacement. */
public class PlaylistControllerTest extends ScreenTest {

    @Test
    public void emptyNewNameIsRefused() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View songs = songsTab(main);
        // The naming dialog is reached from row 0's menu.
        Dialog naming = newName(songs, 0);
        ((EditText) naming.findViewById(R.id.editText)).setText("   ");
        naming.findViewById(R.id.textOK).performClick();
        // Lets any request the tap started finish, so the server check below sees everything
        // stored.
        waitForTasks();

        assertEquals("Please enter new playlist name", ShadowToast.getTextOfLatestToast());
        assertTrue(naming.isShowing());
        JSONArray names = new JSONArray(CaltexApi.getPlaylistNames(main));
        // A whitespace-only name stored by the tap would be empty after trim and fail here.
        for (int i = 0; i < names.length(); i++) assertFalse(names.getJSONObject(i).getString("playlist_name").trim().isEmpty());
    }

    @Test
    public void newNameThenThatNameForAnotherSongBothReachTheService() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View songs = songsTab(main);
        Dialog naming = newName(songs, 0);
        ((EditText) naming.findViewById(R.id.editText)).setText("Drive");
        naming.findViewById(R.id.textOK).performClick();
        waitForTasks();
        // On success the naming dialog closes and the toast names the playlist.
        assertFalse(naming.isShowing());
        assertEquals("Song has been successfully added to 'Drive' playlist", ShadowToast.getTextOfLatestToast());

        // The second song's list of playlists now offers the new name.
        menu(songs, 1).findViewById(R.id.layoutPlaylist).performClick();
        ArrayList<View> offered = new ArrayList<>();
        // findViewsWithText collects views whose text contains "Drive"; the parent of the first
        // one is the clickable playlist entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutItems).findViewsWithText(offered, "Drive", View.FIND_VIEWS_WITH_TEXT);
        ((View) offered.get(0).getParent()).performClick();
        waitForTasks();

        // The playlist's id is looked up by name in MY_PLAYLIST, since the tap gives the test no
        // id.
        JSONArray mine = new JSONObject(CaltexApi.getPlaylists("Mp3", App.getTag(main))).getJSONArray("MY_PLAYLIST");
        String id = null;
        for (int i = 0; i < mine.length(); i++)
            if (mine.getJSONObject(i).getString("playlist_name").equals("Drive")) id = mine.getJSONObject(i).getString("playlist_id");
        JSONArray held = new JSONArray(CaltexApi.getFullPlayList("Drive", "Mp3", "0", "15", id));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < held.length(); i++) names.add(held.getJSONObject(i).getString("song_name"));
        // Row 0 was added first and row 1 second, so the service must return them in that order.
        assertEquals(Arrays.asList(songName(songs, 0), songName(songs, 1)), names);
    }

    /** The Songs tab's view once its first rows are in. */
    private static View songsTab(ActivityMain main) throws Exception {
        // Tab index 1 is the Songs tab, shown as a FragmentMP3.
        View songs = showTab(main, 1, FragmentMP3.class).getView();
        ListView rows = find(songs, ListView.class);
        // At least two rows are needed, because the second test uses rows 0 and 1.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        return songs;
    }

    /** The row's three-dots menu, opened. */
    private static View menu(View songs, int row) {
        ListView rows = find(songs, ListView.class);
        // The row is built fresh through the adapter with no view to reuse. Its menu button opens
        // a popup that lives in the tab's layout rather than in the row.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.list_item_set).performClick();
        View menu = songs.findViewById(R.id.layout_three_dots_popup);
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    /** The new-playlist dialog, reached through the row's menu and the playlists list. */
    private static Dialog newName(View songs, int row) {
        menu(songs, row).findViewById(R.id.layoutPlaylist).performClick();
        Dialog playlists = ShadowDialog.getLatestDialog();
        playlists.findViewById(R.id.layoutNew).performClick();
        // If the new-playlist tap opened no dialog, the returned dialog would still be the
        // playlists list; this check rules that out.
        assertNotSame(playlists, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    private static String songName(View songs, int row) {
        ListView rows = find(songs, ListView.class);
        // The adapter builds a fresh row view, and the song name is read from its text.
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.item_txt_list_artist_album_name)).getText().toString();
    }
}
