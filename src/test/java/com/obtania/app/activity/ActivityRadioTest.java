/*
 * Tests Home's radio. The station grid must list what CaltexApi's radio listing returns. A
 * station's screen must show its now-playing track. Play must send ACTION_RADIO to ServiceMain,
 * which streams the track's tune-in URL. A second test checks that cancelling search while
 * stations load hides the spinner. Expected values come from the same API calls the app makes, and
 * the now-playing entry is re-read when the track changes during the test.
 */
package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.service.ServiceMain;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Home's radio: the stations, one station's screen and its stream through ServiceMain. */
public class ActivityRadioTest extends ScreenTest {

    /** The station's now-playing entry: "song" is "Artist - Title", as its track's artist and title. */
    private static JSONObject nowPlaying(String code) throws Exception {
        // Reads the first entry of the "data" array for the station code.
        return new JSONObject(CaltexApi.getRadioData(code)).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void homeRadioListsStationsAndAStationShowsItsTrackAndPlaysItsStream() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        homeGrid(main);
        main.findViewById(R.id.radioButton).performClick();
        idle();
        GridView stations = ((PullToRefreshGridView) main.findViewById(R.id.radioList)).getRefreshableView();
        // The first 40 stations from offset 0 with an empty search term.
        JSONArray served = new JSONObject(CaltexApi.getRadioListing(0, 40, "")).getJSONArray("data");
        // The grid must list exactly as many stations as the service returned.
        waitFor(() -> stations.getAdapter().getCount() == served.length());
        TextView name = stations.getAdapter().getView(0, null, stations).findViewById(R.id.textTitle);
        assertEquals(served.getJSONObject(0).getString("title"), name.getText().toString());

        // Clicking the cover, not the row, starts ActivityRadio.
        stations.getAdapter().getView(0, null, stations).findViewById(R.id.imageCover).performClick();
        Intent opened = lastStarted();
        assertEquals(ActivityRadio.class.getName(), opened.getComponent().getClassName());
        // The station's "name" field is its code, while "title" is the text displayed.
        String code = served.getJSONObject(0).getString("name");
        // Read before the screen loads, so it can be compared with what the screen shows.
        JSONObject before = nowPlaying(code);
        ActivityRadio radio = Robolectric.buildActivity(ActivityRadio.class, opened).setup().get();
        waitForTasks();
        // The station moves to its next track every few minutes: the screen shows the one playing then.
        String shown = ((TextView) radio.findViewById(R.id.textTitle)).getText() + " - " + ((TextView) radio.findViewById(R.id.textDesc)).getText();
        // If the shown track differs from the earlier one, the station changed tracks in between,
        // so the entry is fetched again. For example, if the track was "A - X" before and the
        // screen shows "B - Y", the second read is used.
        JSONObject now = shown.equals(before.getString("song")) ? before : nowPlaying(code);
        assertEquals(now.getString("song"), shown);

        radio.findViewById(R.id.layoutButtonPlay).performClick();
        // The play click only records the service intent, so the next line creates ServiceMain
        // from it and runs startCommand with flags 0 and start id 1.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(App.ACTION_RADIO, command.getAction());
        service = Robolectric.buildService(ServiceMain.class, command).create().startCommand(0, 1);
        waitFor(() -> App.songPlayer != null && App.songPlayer.isPlaying());
        assertTrue(App.isRadio());
        // The player's source must be the track's "tuneinurl" with its host replaced by hostToIp.
        assertEquals(DataSource.toDataSource(CaltexApi.hostToIp(now.getString("tuneinurl"))), shadowOf(App.songPlayer).getDataSource());
    }

    @Test
    public void searchCancelledWhileStationsLoadEndsTheSpinner() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        homeGrid(main);
        waitForTasks();
        // Background tasks wait here, so the stations still load when the search is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        main.findViewById(R.id.radioButton).performClick();
        idle();
        // The spinner is a sibling of the station list in the same parent.
        View spinner = ((View) main.findViewById(R.id.radioList).getParent()).findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // The search field gets focus first; cancelling it must also hide the spinner.
        main.findViewById(R.id.editSearch).requestFocus();
        main.findViewById(R.id.textCancel).performClick();
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
