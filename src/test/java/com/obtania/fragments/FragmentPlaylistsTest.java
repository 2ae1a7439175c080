/*
 * Runs the Playlists tab (tab 3, FragmentPlaylists) of ActivityMain against the service. The tests
 * cover deleting the account, filling the tab's headers and genre cells, opening and playing a
 * featured playlist, and removing a song from the user's own playlist. Some tests seed the service
 * with CaltexApi.addToPlaylist before the screen opens, and later read it back through CaltexApi
 * to check the effect on the service side. Opening a playlist shows FragmentPlaylistsList in the
 * child container playlist_fragment. tap and songNames are the helpers that open tiles and read
 * song rows.
 */
package com.obtania.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.customControl.HeaderGridView;
import com.obtania.objects.Media;
import com.obtania.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Playlists tab against the replacement. */
public class FragmentPlaylistsTest extends ScreenTest {

    @Test
    public void deleteAccountAsksThenDeletes() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        showTab(main, 3, FragmentPlaylists.class);
        View entry = main.findViewById(R.id.layDeleteAccount);
        assertEquals(View.VISIBLE, entry.getVisibility());

        // The confirm dialog is waited for rather than read at once.
        entry.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete account?", shadowOf(confirm).getMessage().toString());
        // Yes sends the delete. The wait ends when a new dialog replaces the confirm, and that new
        // dialog carries the result message.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);

        assertEquals("User Deleted Successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored account is cleared and the delete entry is hidden on the open screen.
        assertFalse(Prefs.hasAccount(main));
        assertEquals(View.GONE, entry.getVisibility());
    }

    @Test
    public void tabFillsSelectedFeaturedMineAndGenresFromTheService() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // A user playlist named Evening is stored on the service before the tab opens, so it shows
        // under My Playlists.
        CaltexApi.addToPlaylist(main, "104", "Evening", "Mp3", App.getTag(main));
        FragmentPlaylists playlists = showTab(main, 3, FragmentPlaylists.class);
        HeaderGridView grid = find(playlists.getView(), HeaderGridView.class);
        // The tab is full once the adapter's last item is a Media, meaning the genre cells have
        // arrived after the header rows.
        waitFor(() -> grid.getAdapter().getItem(grid.getAdapter().getCount() - 1) instanceof Media);

        ArrayList<String> texts = new ArrayList<>();
        texts(playlists.getView(), texts);
        // The collected texts are passed as the message, so a failure shows what was actually on
        // screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Editors' Picks", "3 Songs",
                "Featured Playlists", "Fresh This Week", "Road Trip", "My Playlists", "Evening")));
        // The genres are the grid's own rows, after the header rows.
        ListAdapter cells = grid.getAdapter();
        List<String> genres = new ArrayList<>();
        // The last two cells are read by counting back from the end, so the number of header rows
        // in front does not matter.
        for (int i = cells.getCount() - 2; i < cells.getCount(); i++)
            genres.add(((TextView) cells.getView(i, null, grid).findViewById(R.id.textTitle)).getText().toString());
        assertEquals(Arrays.asList("Pop", "Chill"), genres);
    }

    @Test
    public void featuredPlaylistListsItsSongsAndPlayOpensTheFirstWithThePlaylistQueued() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentPlaylists playlists = showTab(main, 3, FragmentPlaylists.class);
        // Tapping the featured tile shows FragmentPlaylistsList in the child container checked
        // below.
        tap(playlists.getView(), "Fresh This Week");

        FragmentPlaylistsList list = (FragmentPlaylistsList) playlists.getChildFragmentManager().findFragmentById(R.id.playlist_fragment);
        assertEquals(View.VISIBLE, playlists.getView().findViewById(R.id.playlist_fragment).getVisibility());
        ListView songs = find(list.getView(), ListView.class);
        // Song rows are the adapter count less the list's headers; four are expected.
        waitFor(() -> songs.getAdapter().getCount() - songs.getHeaderViewsCount() == 4);
        assertEquals(Arrays.asList("Falling Up", "Morning Tide", "Night Drive", "City Lights"), songNames(songs));

        // Play opens the first song, post 108. It queues the whole playlist in App.songPlaylist in
        // the listed order, with App.songIndex at 0.
        list.getView().findViewById(R.id.layoutPlay).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityMP3.class.getName(), opened.getComponent().getClassName());
        assertEquals("108", opened.getStringExtra("post_id"));
        List<String> queued = new ArrayList<>();
        for (Media media : App.songPlaylist) queued.add(media.getPostId());
        assertEquals(Arrays.asList("108", "101", "106", "103"), queued);
        assertEquals(0, App.songIndex);
    }

    @Test
    public void songRemovedFromTheUsersPlaylistIsGoneOnTheService() throws Exception {
        signIn();
        // Seeding and reading back use the same tag, so both refer to this user's playlists.
        String tag = App.getTag(RuntimeEnvironment.getApplication());
        // Gym gets 101, then 102. The final check leaves 102 "Paper Boats", so the first row,
        // "Morning Tide", is 101.
        CaltexApi.addToPlaylist(RuntimeEnvironment.getApplication(), "101", "Gym", "Mp3", tag);
        CaltexApi.addToPlaylist(RuntimeEnvironment.getApplication(), "102", "Gym", "Mp3", tag);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentPlaylists playlists = showTab(main, 3, FragmentPlaylists.class);
        tap(playlists.getView(), "Gym");
        FragmentPlaylistsList list = (FragmentPlaylistsList) playlists.getChildFragmentManager().findFragmentById(R.id.playlist_fragment);
        ListView songs = find(list.getView(), ListView.class);
        waitFor(() -> songs.getAdapter().getCount() - songs.getHeaderViewsCount() == 2);

        // The first row's menu, then its delete, answered yes.
        songs.getAdapter().getView(songs.getHeaderViewsCount(), null, songs).findViewById(R.id.list_item_set).performClick();
        // The three-dots menu opens inside the list fragment's view and names the chosen song
        // before the delete.
        View menu = list.getView().findViewById(R.id.layout_three_dots_popup);
        assertEquals("Morning Tide", ((TextView) menu.findViewById(R.id.item_txt_list_artist_album_name)).getText().toString());
        menu.findViewById(R.id.layoutDelete).performClick();
        // Yes on the confirm sends the delete; waiting for tasks lets the reply and the list
        // refresh finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTasks();

        assertEquals(Arrays.asList("Paper Boats"), songNames(songs));
        // The service is asked directly. The user's first playlist is Gym, and its full list from
        // offset 0 for 15 items holds only post 102.
        JSONObject reply = new JSONObject(CaltexApi.getPlaylists("Mp3", tag));
        JSONObject gym = reply.getJSONArray("MY_PLAYLIST").getJSONObject(0);
        assertEquals("Gym", gym.getString("playlist_name"));
        JSONArray left = new JSONArray(CaltexApi.getFullPlayList("Gym", "Mp3", "0", "15", gym.getString("playlist_id")));
        assertEquals(1, left.length());
        assertEquals("102", left.getJSONObject(0).getString("post_id"));
    }

    /** Taps the tile that shows the title, once the service's reply is in. */
    private static void tap(View root, String title) throws Exception {
        // Each try of findViewsWithText appends to found, and the wait ends at the first match.
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        // The first match is the view holding the text; its parents are climbed until one has a
        // click listener, the tile itself.
        View tile = found.get(0);
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        // Idling after the click runs the fragment transaction, so the caller can look up the
        // child fragment.
        idle();
    }

    private static List<String> songNames(ListView songs) {
        List<String> names = new ArrayList<>();
        // Starting at the header count reads only song rows, each bound fresh with no recycled
        // view.
        for (int i = songs.getHeaderViewsCount(); i < songs.getAdapter().getCount(); i++)
            names.add(((TextView) songs.getAdapter().getView(i, null, songs).findViewById(R.id.item_txt_full_playlist_artist_album_name)).getText().toString());
        return names;
    }
}
