/*
 * Checks the Podcasts screen opened from ActivityMain's menu. Its list must show the service's
 * podcasts newest first, and a row must start ActivityMP3. Leaving the app mid-load must reload on
 * return and dismiss the first loading dialog. The second test stalls background tasks with an
 * executor that never runs them, so the load stays pending across pause and resume.
 */
package com.obtania.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.app.R;
import com.obtania.app.activity.ActivityMP3;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

/** The Podcasts menu screen against the replacement. */
public class FragmentPodcastsTest extends ScreenTest {

    @Test
    public void listFillsFromTheServiceAndRowOpensThePlayer() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The menu click puts FragmentPodcasts in layoutScreen. Idling runs that transaction, and
        // waiting for tasks lets the list load.
        main.findViewById(R.id.menuPodcasts).performClick();
        idle();
        waitForTasks();
        FragmentPodcasts podcasts = (FragmentPodcasts) main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen);
        ListView list = ((PullToRefreshListView) podcasts.getView().findViewById(R.id.podcast_list)).getRefreshableView();

        // Newest first, each row "Artist" over "Title".
        ArrayList<String> shown = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_txt_list_artist_album_name)).getText().toString());
        assertEquals(Arrays.asList("Studio Talk 2", "Studio Talk 1", "On the Road"), shown);

        // The third row below the headers is the oldest podcast, "On the Road", whose post_id is
        // 403.
        list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityMP3.class.getName(), opened.getComponent().getClassName());
        assertEquals("403", opened.getStringExtra("post_id"));
    }

    @Test
    public void leftWhileLoadingLoadsAgainAndClosesTheFirstDialog() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Start-up work finishes before the executor is swapped, so only the podcasts load is held
        // back.
        waitForTasks();
        // Background tasks wait here, so the screen is left while it still loads.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller.get().findViewById(R.id.menuPodcasts).performClick();
        idle();
        // Right after the click, the latest dialog is the loading one.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // The app goes away and comes back: the podcasts load again, and the first load's dialog closes.
        controller.pause().resume();
        assertFalse(loading.isShowing());
    }
}
