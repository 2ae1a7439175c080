/*
 * Tests the app's start and ActivityMain against the web service: the launcher screen, home paging
 * and trending tiles, tabs and swipes, the side menu screens and their Back order, sign-in gating,
 * synced playlists, session expiry, push intents and ActivityVideoView. Expected texts are taken
 * from CaltexApi calls or from data the test stores first. Tests drive the UI through clicks and
 * touch events and then idle or wait for background tasks before they assert. The helpers
 * trendingTiles, shows and row build list rows fresh from adapters to inspect them. swipe sends
 * raw touch events to the pager.
 */
package com.obtania.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.customControl.HeaderGridView;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;
import com.obtania.database.SyncItem;
import com.obtania.fragments.FragmentArtist;
import com.obtania.fragments.FragmentArtistList;
import com.obtania.fragments.FragmentArtistMediaList;
import com.obtania.fragments.FragmentMP3;
import com.obtania.fragments.FragmentPlaylistsList;
import com.obtania.fragments.FragmentSynced;
import com.obtania.fragments.FragmentVideos;
import com.obtania.objects.Media;
import com.obtania.util.Prefs;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The start: App and the launcher screen against the web service's replacement. The launch test
 * is also the README's start run: it writes target/start.png and target/start.txt.
 */
public class ActivityMainTest extends ScreenTest {

    @Test
    public void launchShowsHomeFilledFromTheService() throws Exception {
        // The launcher is resolved from the package's launch intent rather than named, so the test
        // follows whichever activity the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obtania.app");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        HeaderGridView grid = homeGrid(activity);

        // Collects every artist name and post title from the first page of exclusive items (offset
        // "0", 40 items).
        HashSet<String> served = new HashSet<>();
        JSONArray reply = new JSONArray(CaltexApi.getExclusive("0", "40"));
        for (int i = 0; i < reply.length(); i++) {
            served.add(reply.getJSONObject(i).optString("artist_name"));
            served.add(reply.getJSONObject(i).optString("post_title"));
        }
        ArrayList<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        // After this only on-screen texts that match a served value remain, so the assertion
        // passes if at least one served item is visible.
        texts.retainAll(served);
        assertFalse("no served item shows", texts.isEmpty());
        assertTrue(grid.getAdapter().getItem(grid.getAdapter().getCount() - 1) instanceof Media);

        // The first screen, as a picture and as its texts.
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture is the whole first
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The list was filtered by retainAll above, so it is emptied and refilled with every text
        // on the screen.
        texts.clear();
        texts(screen, texts);
        // Writes one text per line in UTF-8.
        Files.write(new File("target/start.txt").toPath(), String.join("\n", texts).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void homeKeepsItsRowsAfterAPullPastTheEnd() throws Exception {
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        HeaderGridView grid = homeGrid(main);
        // The count is taken before the pull so the end state can be compared with it.
        int items = grid.getAdapter().getCount();
        waitFor(() -> trendingTiles(grid) > 0);

        // The service has one page: the pull up past it loads nothing more.
        grid.setSelection(items - 1);
        idle();
        pull(find(main.getWindow().getDecorView(), PullToRefreshGridView.class), -300);
        waitForTasks();
        // The tab strip is the first child of R.id.tabs. Its children are the tab buttons by
        // position: 0 is Home, 1 is Songs, 2 is Videos and 4 is Search.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        // Leaving Home and returning checks that the tab trip does not drop or reload Home's rows.
        strip.getChildAt(1).performClick();
        idle();
        strip.getChildAt(0).performClick();
        idle();

        // An equal count means the pull added nothing and the tab switch lost nothing.
        assertEquals(items, grid.getAdapter().getCount());
        assertTrue(trendingTiles(grid) > 0);
    }

    /**
     * Builds each adapter row fresh and returns the child count of the first row that has a
     * trending gallery. It returns 0 both when no such row exists and when the gallery is empty.
     */
    private static int trendingTiles(HeaderGridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ViewGroup tiles = grid.getAdapter().getView(i, null, grid).findViewById(R.id.home_trending_gallery);
            if (tiles != null) return tiles.getChildCount();
        }
        return 0;
    }

    @Test
    public void gatedItemWithoutAccountSignsInThenOpens() throws Exception {
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListAdapter adapter = homeGrid(main).getAdapter();
        // The last home item is used; the launch test shows it is a Media.
        int last = adapter.getCount() - 1;
        Media item = (Media) adapter.getItem(last);
        // Without an account, clicking the item's image starts ActivitySignin instead of a player.
        adapter.getView(last, null, homeGrid(main)).findViewById(R.id.item_img_grid_artist_image).performClick();

        Intent signin = lastStarted();
        assertEquals(ActivitySignin.class.getName(), signin.getComponent().getClassName());
        assertFalse(Prefs.hasAccount(main));

        ActivitySignin activity = Robolectric.buildActivity(ActivitySignin.class, signin).setup().get();
        activity.findViewById(R.id.buttonGoogle).performClick();
        // The Google button starts an activity for a result; its intent is captured so a result
        // can be delivered back to it.
        Intent google = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Google's sign-in screen answers with the account, as the stand-in reads it.
        Intent answer = new Intent().putExtra("id", "g-1").putExtra("email", "user@example.com").putExtra("idToken", "t-1");
        // Delivers RESULT_OK with the account extras to the sign-in activity's result handling.
        shadowOf(activity).receiveResult(google, Activity.RESULT_OK, answer);

        assertTrue(Prefs.hasAccount(activity) && Prefs.hasAccessed(activity));
        assertEquals("google", Prefs.getUserType(activity));
        Intent opened = lastStarted();
        // The expected player depends on the item's category, ignoring case: "Video" gives
        // ActivityVideo, while "Mp3" or anything else gives ActivityMP3.
        Class<?> player = "video".equalsIgnoreCase(item.getCategory()) ? ActivityVideo.class : ActivityMP3.class;
        assertEquals(player.getName(), opened.getComponent().getClassName());
        assertEquals(item.getPostId(), opened.getStringExtra("post_id"));
        // Sign-in finishes itself once it has opened the item.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabSwitchShowsThatTab() throws Exception {
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        idle();

        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // The fragment is found by type; get() throws if none exists, which fails the test.
        FragmentVideos videos = (FragmentVideos) ((ActivityMain) main).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentVideos).findFirst().get();
        assertTrue(videos.isResumed());

        // A tab shown again still has the rows it loaded.
        strip.getChildAt(3).performClick();
        // Tab 3 fills in after loading, so the test waits for its heading.
        waitFor(() -> shows(main, "Featured Playlists"));
        strip.getChildAt(0).performClick();
        idle();
        // Only idle is used here, not waitFor, so the heading must still be present without a new
        // load.
        strip.getChildAt(3).performClick();
        idle();
        assertTrue(shows(main, "Featured Playlists"));
    }

    @Test
    public void swipesOverTheListsShowTheNextTabs() throws Exception {
        signIn();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The result is unused; the call is made before the pager is looked up.
        homeGrid(main);
        ViewPager pager = main.findViewById(R.id.pager);

        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        ListView songs = find(main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentMP3).findFirst().get().getView(), ListView.class);
        // The Songs rows must be loaded before the second swipe is sent.
        waitFor(() -> songs.getAdapter().getCount() > 0);
        swipe(pager);
        assertEquals(2, pager.getCurrentItem());
    }

    /** A finger drag from right to left across the middle of the pager, then the page settles. */
    private static void swipe(View pager) {
        // Every event in the gesture shares this down time, as one continuous touch.
        long time = SystemClock.uptimeMillis();
        // X positions are fractions of the width: down at 95%, moves to 85% and 5%, and up at 5%.
        // On a 1080 px pager these are 1026, 918, 54 and 54. Y stays at half the height.
        float[] steps = {pager.getWidth() * 0.95f, pager.getWidth() * 0.85f, pager.getWidth() * 0.05f,
                pager.getWidth() * 0.05f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), actions[i], steps[i], pager.getHeight() / 2f, 0);
            pager.dispatchTouchEvent(event);
            // Returns the event to MotionEvent's pool once the pager has handled it.
            event.recycle();
        }
        // The screen draws twice after the animation's time: the scroll ends, then the page settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = pager.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 2; i++) screen.draw(new Canvas(bitmap));
        idle();
    }

    /**
     * Matches whole texts exactly, collected from every view under the window.
     */
    private static boolean shows(Activity activity, String text) {
        ArrayList<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        return texts.contains(text);
    }

    @Test
    public void menuEntryOpensItsScreenAndBackClosesIt() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        main.findViewById(R.id.buttonMenu).performClick();
        // The menu button opens the side menu before an entry can be clicked.
        assertTrue(main.isMenuShowing());
        main.findViewById(R.id.menuSynced).performClick();
        idle();

        assertFalse(main.isMenuShowing());
        // Menu screens are shown in layoutScreen, over the tabs.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutScreen).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen) instanceof FragmentSynced);

        // The first Back only hides the screen, so the activity stays open.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.layoutScreen).getVisibility());
        assertFalse(main.isFinishing());
        // Home's stack is empty: Back now closes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void artistLetterOpensItsArtistsAndSearchFieldOpensTheSearchTab() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menuArtists).performClick();
        idle();
        FragmentArtist artist = (FragmentArtist) main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen);
        // Looked up before the letter click so the same header field can be clicked afterwards.
        View search = artist.getView().findViewById(R.id.header_txt_search);
        HeaderGridView letters = find(artist.getView(), HeaderGridView.class);
        letters.getAdapter().getView(1, null, letters).findViewById(R.id.item_grid_layout_alphabet).performClick();

        // The grid position and the array index line up: clicking the letter at position 1 stores
        // the code at index 1.
        assertEquals(main.getResources().getStringArray(R.array.alphabetical_list_code)[1], App.alphabetCharCode);
        waitFor(() -> {
            ArrayList<String> texts = new ArrayList<>();
            texts(artist.getView(), texts);
            return texts.contains("Ada Lane");
        });
        assertTrue(artist.getChildFragmentManager().findFragmentById(R.id.artist_fragment) instanceof FragmentArtistList);

        search.performClick();
        idle();
        // Search hides the menu screen and selects tab 4.
        assertEquals(View.GONE, main.findViewById(R.id.layoutScreen).getVisibility());
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertTrue(strip.getChildAt(4).isSelected());

        // Podcasts' search field is its list's header.
        strip.getChildAt(0).performClick();
        main.findViewById(R.id.menuPodcasts).performClick();
        idle();
        View podcasts = main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen).getView();
        ListView list = find(podcasts, ListView.class);
        // Position 0 of the adapter is the list's header row, which holds the search field.
        list.getAdapter().getView(0, null, list).findViewById(R.id.header_txt_search).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.layoutScreen).getVisibility());
        assertTrue(strip.getChildAt(4).isSelected());
    }

    @Test
    public void artistsBackStepsThroughTheirStackAndKeepsTheAlbumsTab() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menuArtists).performClick();
        idle();
        FragmentArtist artist = (FragmentArtist) main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen);
        FragmentManager children = artist.getChildFragmentManager();
        HeaderGridView letters = find(artist.getView(), HeaderGridView.class);
        letters.getAdapter().getView(1, null, letters).findViewById(R.id.item_grid_layout_alphabet).performClick();
        // Waits until the artist list has a row with an image to click.
        waitFor(() -> row(children.findFragmentById(R.id.artist_fragment), R.id.item_img_grid_artist_image) != null);
        row(children.findFragmentById(R.id.artist_fragment), R.id.item_img_grid_artist_image).performClick();
        idle();
        FragmentArtistMediaList songs = (FragmentArtistMediaList) children.findFragmentById(R.id.artist_fragment);
        // Switches the artist's view to albums before an album row is opened.
        songs.getView().findViewById(R.id.menu_albums).performClick();
        waitFor(() -> row(songs, R.id.item_txt_list_artist_name) != null);
        row(songs, R.id.item_txt_list_artist_name).performClick();
        idle();
        // An album row opens its playlist in the same child container.
        assertTrue(children.findFragmentById(R.id.artist_fragment) instanceof FragmentPlaylistsList);

        // Back returns to the artist's albums, then to the artists, then to the letters.
        main.onBackPressed();
        idle();
        // The same fragment instance comes back from the back stack, not a new one.
        assertSame(songs, children.findFragmentById(R.id.artist_fragment));
        int red = main.getColor(R.color.Red);
        // The albums label being red and the mp3s label not being red shows the albums tab was
        // kept.
        assertEquals(red, ((TextView) songs.getView().findViewById(R.id.txt_menu_albums)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) songs.getView().findViewById(R.id.txt_menu_mp3s)).getCurrentTextColor());
        main.onBackPressed();
        idle();
        assertTrue(children.findFragmentById(R.id.artist_fragment) instanceof FragmentArtistList);
        main.onBackPressed();
        idle();
        // The third Back hides the artist container but leaves the menu screen, with its letters,
        // visible.
        assertEquals(View.GONE, artist.getView().findViewById(R.id.artist_fragment).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutScreen).getVisibility());
        // The fourth Back closes the menu screen.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.layoutScreen).getVisibility());
    }

    /** The first list row of the fragment that holds the view id (its view, or the row), or null. */
    private static View row(Fragment fragment, int id) {
        // A null fragment or a fragment without a view gives null, and the loop below then does
        // not run.
        AbsListView list = fragment == null || fragment.getView() == null ? null : find(fragment.getView(), AbsListView.class);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View target = row.findViewById(id);
            // Returns the first matching row. The target is used if it has its own click listener,
            // otherwise its row, so the click lands on the view that handles it.
            if (target != null) return target.hasOnClickListeners() ? target : row;
        }
        return null;
    }

    @Test
    public void artistsAndSyncedLeftWhileLoadingCloseTheirDialogs() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // Home's own tasks are finished first so they are not caught by the held executor below.
        waitForTasks();
        main.findViewById(R.id.menuArtists).performClick();
        idle();
        FragmentArtist artist = (FragmentArtist) main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen);
        FragmentManager children = artist.getChildFragmentManager();
        HeaderGridView letters = find(artist.getView(), HeaderGridView.class);
        // Background tasks wait here, so the screens are left while they still load.
        ArrayList<Runnable> held = new ArrayList<>();
        // From here, tasks are queued in held instead of running, so each screen stays in its
        // loading state.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        // The app goes away and comes back while the artists load: they load again, and the first
        // load's dialog closes.
        letters.getAdapter().getView(1, null, letters).findViewById(R.id.item_grid_layout_alphabet).performClick();
        idle();
        // The loading dialog the letter click just showed.
        Dialog artistsLoading = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertFalse(artistsLoading.isShowing());
        // Each held task is run on its own thread. The executor stays overridden, so later tasks
        // are still held.
        held.forEach(task -> new Thread(task).start());
        waitFor(() -> row(children.findFragmentById(R.id.artist_fragment), R.id.item_img_grid_artist_image) != null);

        // So too while an artist's songs load.
        row(children.findFragmentById(R.id.artist_fragment), R.id.item_img_grid_artist_image).performClick();
        idle();
        // The songs' load is held too, so this dialog is still loading when the activity pauses.
        Dialog songsLoading = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertFalse(songsLoading.isShowing());

        // Synced closed while it loads closes its dialog.
        main.findViewById(R.id.menuSynced).performClick();
        idle();
        Dialog syncedLoading = ShadowDialog.getLatestDialog();
        assertTrue(syncedLoading.isShowing());
        // Destroying the activity must close a dialog that is still showing.
        controller.pause().stop().destroy();
        assertFalse(syncedLoading.isShowing());
    }

    @Test
    public void syncedPlaylistOpensSyncsLosesARemovedSongAndReloads() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // The sync tag combines playlist id "7", name "Gym" and the MY_PLAYLIST type.
        String tag = App.getSyncTag("7", "Gym", "MY_PLAYLIST");
        // Stores song 101 under the Gym tag before Synced opens, so exactly one playlist is
        // listed.
        saved("101", tag);
        main.findViewById(R.id.menuSynced).performClick();
        idle();
        FragmentSynced synced = (FragmentSynced) main.getSupportFragmentManager().findFragmentById(R.id.layoutScreen);
        synced.getView().findViewById(R.id.menu_playlists).performClick();
        ListView rows = find(synced.getView(), ListView.class);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).performClick();
        idle();

        FragmentPlaylistsList playlist = (FragmentPlaylistsList) synced.getChildFragmentManager().findFragmentById(R.id.synced_fragment);
        ListView songs = find(playlist.getView(), ListView.class);
        // Header rows are subtracted so only song rows are counted.
        waitFor(() -> songs.getAdapter().getCount() - songs.getHeaderViewsCount() == 1);
        // Once the playlist's sync ends, each row shows its menu again instead of a progress bar.
        playlist.getView().findViewById(R.id.layoutSync).performClick();
        // An empty App.syncMap marks the end of the sync.
        waitFor(() -> App.syncMap.isEmpty());
        // The first song row sits just after the headers.
        View row = songs.getAdapter().getView(songs.getHeaderViewsCount(), null, songs);
        assertNotEquals(View.VISIBLE, row.findViewById(R.id.progressSync).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_set).getVisibility());

        row.findViewById(R.id.list_item_set).performClick();
        // Confirming the dialog removes the song from the sync store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(SyncItem.getByPostTag("101", tag));

        // On its next resume Synced rereads the store: the emptied playlist is gone, a newly saved one shows.
        saved("102", App.getSyncTag("8", "Run", "MY_PLAYLIST"));
        // Pause and resume make Synced reread the store.
        controller.pause().resume();
        // Gym held only song 101 and is dropped, so the single row left must be Run.
        waitFor(() -> rows.getAdapter().getCount() == 1
                && "Run".equals(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textTitle)).getText().toString()));
    }

    @Test
    public void sessionKeepsAccessInSecondsAndEndsAfterSixtyDays() {
        Context app = RuntimeEnvironment.getApplication();
        // Access times are kept in seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        Prefs.setUserID(app, "9");
        Prefs.setUserEmail(app, "user@example.com");
        Prefs.setUserToken(app, "t-9");
        // 59 days is 59 × 86400 = 5,097,600 seconds, inside the sixty-day limit.
        Prefs.setAccessed(app, now - 59L * 24 * 60 * 60);
        App.checkSession(app);
        assertTrue(Prefs.hasAccount(app));
        // The check keeps the account and refreshes the access time to the current second, bounded
        // by the clock read before and after the call.
        assertTrue(Prefs.getAccessed(app) >= now && Prefs.getAccessed(app) <= System.currentTimeMillis() / 1000);

        // 61 days is 5,270,400 seconds, past the limit, so the account is cleared. Exactly sixty
        // days is not tested.
        Prefs.setAccessed(app, now - 61L * 24 * 60 * 60);
        App.checkSession(app);
        assertFalse(Prefs.hasAccount(app));
    }

    @Test
    public void pushMp3ReachesThePlayerThroughTheGate() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // The account is set up after the activity, before the push arrives.
        signIn();
        lastStarted();

        // As ServicePush builds it.
        Media media = new Media();
        media.setCategory("Mp3");
        media.setPostId("101");
        media.setDownload("http://localhost/files/101.wav");
        Intent push = new Intent(controller.get(), ActivityMain.class);
        push.putExtra("post_id", media.getPostId());
        push.putExtra("category", media.getCategory());
        push.putExtra(App.MEDIA, new Gson().toJson(media));
        push.putExtra(App.IS_FROM_NOTIF, true);
        // Delivers the push to the running activity as a new intent.
        controller.newIntent(push);
        idle();

        Intent opened = lastStarted();
        // The "Mp3" category routes the push to ActivityMP3 with the same post id.
        assertEquals(ActivityMP3.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("post_id"));
    }

    @Test
    public void videoViewPlaysPath() {
        Intent intent = new Intent().putExtra("path", "http://localhost/files/9.mp4");
        Activity activity = Robolectric.buildActivity(ActivityVideoView.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals("http://localhost/files/9.mp4", shadowOf(video).getVideoURIString());
        // START means the path was set and playback was started on create.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
