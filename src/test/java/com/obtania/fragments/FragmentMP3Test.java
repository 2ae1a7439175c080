/*
 * Runs the Songs tab of ActivityMain (tab 1, FragmentMP3) against the service reached through
 * CaltexApi. One test checks the popular this-month list and opening a song. Another checks that a
 * recycled row for a song without an image shows no picture. A third checks how loading ends when
 * the connection drops. Tests click, wait for background work, then compare what the list adapter
 * binds with what CaltexApi returns for the same request.
 */
package com.obtania.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.adapters.AdapterMedia;
import com.obtania.api.CaltexApi;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The Songs tab against the replacement. */
public class FragmentMP3Test extends ScreenTest {

    @Test
    public void popularPeriodListsItsSongsAndRowOpensTheSong() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View songs = showTab(main, 1, FragmentMP3.class).getView();
        // Popular first, then its This Month period, which matches the "This_Month" request made
        // directly below.
        songs.findViewById(R.id.mp3_tab_popular).performClick();
        songs.findViewById(R.id.mp3_tab_popular_this_month).performClick();
        waitForTasks();

        ArrayList<String> served = new ArrayList<>();
        // The same period asked of the service directly, from offset 0 for 15 items, gives the
        // expected order.
        JSONArray reply = new JSONArray(CaltexApi.getMp3("This_Month", "0", "15"));
        for (int i = 0; i < reply.length(); i++) served.add(reply.getJSONObject(i).getString("song_name"));
        ListView list = ((PullToRefreshListView) songs.findViewById(R.id.mp3_list)).getRefreshableView();
        ArrayList<String> shown = new ArrayList<>();
        // Each row is bound fresh with no recycled view, so its text comes only from its own song.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_txt_list_artist_album_name)).getText().toString());
        assertEquals(served, shown);

        // Clicking the second row must start ActivityMP3 with the post_id at index 1 of the reply.
        list.getAdapter().getView(1, null, list).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityMP3.class.getName(), opened.getComponent().getClassName());
        assertEquals(reply.getJSONObject(1).getString("post_id"), opened.getStringExtra("post_id"));
    }

    @Test
    public void rowRecycledForSongWithoutImageShowsNoImage() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View songs = showTab(main, 1, FragmentMP3.class).getView();
        ListView list = ((PullToRefreshListView) songs.findViewById(R.id.mp3_list)).getRefreshableView();
        // More than one row is needed so that item 1 exists for the image check below.
        waitFor(() -> list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(0, null, list);
        ImageView image = row.findViewById(R.id.item_img_list_artist_image);
        // Row 0's picture loads in the background, so the test waits for it; a null later then
        // means it was cleared.
        waitFor(() -> image.getDrawable() != null);

        ((AdapterMedia) list.getAdapter()).get(1).setImage("");
        // Reusing row 0's view for item 1, whose image was just blanked, must drop the picture the
        // view still held from song 0.
        list.getAdapter().getView(1, row, list);
        waitForTasks();
        assertNull(image.getDrawable());
    }

    @Test
    public void offlineTabOrPullEndsTheLoadingShown() throws Exception {
        // No signIn here, so this test runs with no account.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View songs = showTab(main, 1, FragmentMP3.class).getView();
        // The tab's first load finishes before tasks are stalled, so the next click starts a load
        // of its own.
        waitForTasks();
        // Background tasks wait here, so a load is still running when the connection goes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        songs.findViewById(R.id.mp3_tab_popular).performClick();
        // The popular load is queued but never runs, so its progress bar stays visible.
        assertEquals(View.VISIBLE, songs.findViewById(R.id.progressBar).getVisibility());
        // With no active network, the app sees no connection from here on.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Another period drops the running load and can't start one: its progress bar goes.
        songs.findViewById(R.id.mp3_tab_popular_this_month).performClick();
        assertEquals(View.GONE, songs.findViewById(R.id.progressBar).getVisibility());
        // A pull can't load either: it ends at once.
        PullToRefreshListView list = songs.findViewById(R.id.mp3_list);
        pull(list, 390);
        // The toast is compared with the app's own string resource rather than fixed text.
        assertEquals(main.getString(R.string.err_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isRefreshing());
    }
}
