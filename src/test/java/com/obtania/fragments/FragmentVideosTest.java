package com.obtania.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Arrays;

/** The Videos tab and the video screen it opens, against the replacement. */
public class FragmentVideosTest extends ScreenTest {

    @Test
    public void rowOpensTheVideoWithItsRelatedAndPlayPlaysItsPath() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentVideos videos = showTab(main, 2, FragmentVideos.class);
        waitForTasks();
        ListView list = ((PullToRefreshListView) videos.getView().findViewById(R.id.video_list)).getRefreshableView();
        list.getAdapter().getView(0, null, list).performClick();

        Intent intent = lastStarted();
        assertEquals(ActivityVideo.class.getName(), intent.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
        waitForTasks();
        assertEquals("Ada Lane - Morning Tide (Live)", ((TextView) video.findViewById(R.id.txt_header_artist_song_name)).getText().toString());
        ViewGroup gallery = video.findViewById(R.id.layoutRelatedGallery);
        ArrayList<String> related = new ArrayList<>();
        for (int i = 0; i < gallery.getChildCount(); i++)
            related.add(((TextView) gallery.getChildAt(i).findViewById(R.id.item_bottom_txt_list_artist_album_name)).getText().toString());
        assertEquals(Arrays.asList("City Lights (Video)", "Silver Rain (Acoustic)", "Slow Motion (Video)"), related);

        video.findViewById(R.id.buttonPlay).performClick();
        waitForTasks();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(ActivityVideoView.class.getName(), play.getComponent().getClassName());
        assertEquals(System.getProperty("obtania.api.url") + "files/201.wav", play.getStringExtra("path"));
    }
}
