/*
 * Types a phrase into the Search tab (tab 4, FragmentSearch) and checks the results under each
 * type tab, then opens an artist's songs. One results ListView serves every type tab, so after
 * each menu click the rows are read again below its headers. Clicking an artist shows
 * FragmentArtistMediaList in the search_fragment child container.
 */
package com.obtania.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.app.R;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Search tab against the replacement. */
public class FragmentSearchTest extends ScreenTest {

    @Test
    public void typedPhraseListsMatchesByTypeAndArtistOpensItsSongs() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentSearch search = showTab(main, 4, FragmentSearch.class);
        View view = search.getView();
        ((EditText) view.findViewById(R.id.txt_search)).setText("cora");
        ListView results = view.findViewById(R.id.search_listview);
        // The type menu shows once results are in, so its visibility marks the end of the search.
        waitFor(() -> view.findViewById(R.id.layoutMenu).getVisibility() == View.VISIBLE);

        // Artists first; the other types on their own menu tabs, each row "Artist" over "Title".
        assertEquals(Arrays.asList("Cora Mist"), rows(results, R.id.textTitle));
        // For songs, videos and albums the title line is textDesc, while artists were read from
        // textTitle.
        view.findViewById(R.id.menu_mp3s).performClick();
        assertEquals(Arrays.asList("Low Clouds", "Silver Rain"), rows(results, R.id.textDesc));
        view.findViewById(R.id.menu_videos).performClick();
        assertEquals(Arrays.asList("Silver Rain (Acoustic)"), rows(results, R.id.textDesc));
        view.findViewById(R.id.menu_albums).performClick();
        assertEquals(Arrays.asList("Weather"), rows(results, R.id.textDesc));

        // Going back to the artists tab puts "Cora Mist" at row 0 before the click.
        view.findViewById(R.id.menu_artists).performClick();
        results.getAdapter().getView(0, null, results).performClick();
        // Idling runs the child fragment transaction, and waiting for tasks lets the artist's
        // songs load.
        idle();
        waitForTasks();
        FragmentArtistMediaList artist = (FragmentArtistMediaList) search.getChildFragmentManager().findFragmentById(R.id.search_fragment);
        assertEquals(View.VISIBLE, view.findViewById(R.id.search_fragment).getVisibility());
        assertEquals("Cora Mist", ((TextView) artist.getView().findViewById(R.id.textTitle)).getText().toString());
        ListView songs = ((PullToRefreshListView) artist.getView().findViewById(R.id.artist_song_listview)).getRefreshableView();
        // The artist's list orders the songs differently from the MP3s tab: "Silver Rain" before
        // "Low Clouds".
        assertEquals(Arrays.asList("Silver Rain", "Low Clouds"), rows(songs, R.id.item_txt_list_artist_album_name));
    }

    /** The text each row below the list's headers shows in the given view. */
    private static List<String> rows(ListView list, int id) {
        ArrayList<String> texts = new ArrayList<>();
        // Each row is bound fresh with no recycled view, so no earlier tab's text carries over.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }
}
