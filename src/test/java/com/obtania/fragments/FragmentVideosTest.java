/*
 * Robolectric checks of the Videos tab, built on ScreenTest's helpers. The first test signs in and
 * opens the first row of the video list. It then reads the video screen's header and related
 * gallery, and follows the play button to ActivityVideoView and the file path that screen is
 * given. The second test cuts the network only after the tab has loaded, pulls the list, and
 * expects the connection-error toast with the refresh ended. Each screen is built first, and
 * waitForTasks runs before any view it fills is read.
 */
package com.obtania.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.app.R;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ActivityVideo;
import com.obtania.app.activity.ActivityVideoView;
import com.obtania.app.activity.ScreenTest;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The Videos tab and the video screen it opens, against the replacement. */
public class FragmentVideosTest extends ScreenTest {

    @Test
    public void rowOpensTheVideoWithItsRelatedAndPlayPlaysItsPath() throws Exception {
        // Only this test signs in before ActivityMain is built; the offline test runs without
        // signing in.
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentVideos videos = showTab(main, 2, FragmentVideos.class);
        waitForTasks();
        // The PullToRefreshListView wraps the real ListView; the row view for position 0 is built
        // from its adapter and clicked directly.
        ListView list = ((PullToRefreshListView) videos.getView().findViewById(R.id.video_list)).getRefreshableView();
        list.getAdapter().getView(0, null, list).performClick();

        Intent intent = lastStarted();
        assertEquals(ActivityVideo.class.getName(), intent.getComponent().getClassName());
        // The started intent itself builds ActivityVideo, so whatever the row put into it reaches
        // the screen.
        Activity video = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
        waitForTasks();
        assertEquals("Ada Lane - Morning Tide (Live)", ((TextView) video.findViewById(R.id.txt_header_artist_song_name)).getText().toString());
        ViewGroup gallery = video.findViewById(R.id.layoutRelatedGallery);
        ArrayList<String> related = new ArrayList<>();
        for (int i = 0; i < gallery.getChildCount(); i++)
            related.add(((TextView) gallery.getChildAt(i).findViewById(R.id.item_bottom_txt_list_artist_album_name)).getText().toString());
        // Related titles are compared in gallery child order, so a change in their order fails
        // this check as much as a changed title.
        assertEquals(Arrays.asList("City Lights (Video)", "Silver Rain (Acoustic)", "Slow Motion (Video)"), related);

        video.findViewById(R.id.buttonPlay).performClick();
        waitForTasks();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(ActivityVideoView.class.getName(), play.getComponent().getClassName());
        // The expected path is the base URL from the system property obtania.api.url with
        // files/201.wav appended.
        assertEquals(System.getProperty("obtania.api.url") + "files/201.wav", play.getStringExtra("path"));
    }

    @Test
    public void pullWhileOfflineEndsTheRefresh() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentVideos videos = showTab(main, 2, FragmentVideos.class);
        waitForTasks();
        PullToRefreshListView list = videos.getView().findViewById(R.id.video_list);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        pull(list, 390);
        assertEquals(main.getString(R.string.err_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isRefreshing());
    }
}
