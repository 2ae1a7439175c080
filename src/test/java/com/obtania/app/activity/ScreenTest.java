package com.obtania.app.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.service.ServiceMain;
import com.obtania.customControl.HeaderGridView;
import com.obtania.database.SyncItem;
import com.obtania.objects.Media;
import com.obtania.stubserver.StubServer;
import com.obtania.util.Prefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's screens against the web service's replacement, started as the app starts them: the
 * server runs for each test class, each test waits for its own background tasks, and the helpers
 * find views, texts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("obtania.api.url", StubServer.start(0));
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
        System.clearProperty("obtania.api.url");
    }

    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Tasks handed to the pool and not yet ended, counted from the hand-over on. */
    private final AtomicInteger running = new AtomicInteger();

    /** ServiceMain, once serve() has handed it the screens' first command. */
    protected ServiceController<ServiceMain> service;

    @Before
    public void setUp() {
        // The screens' background tasks run here, so that each test waits for its own.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // Robolectric's MediaPlayer plays what it is told about: every file and stream lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        App.songMedia = new Media();
        waitForTasks();
        pool.shutdown();
        // ActivityMain installs the app's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Until the screens' background tasks are done and their results are in. */
    protected void waitForTasks() throws Exception {
        waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        idle();
    }

    /** Hands the commands the screens sent to ServiceMain to it, in order, as Android would. */
    protected void serve() {
        Intent command;
        while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(ServiceMain.class, command).create();
            service.withIntent(command).startCommand(0, 1);
        }
    }

    protected static void waitForPlaying(Media media) throws Exception {
        waitFor(() -> App.songPlayer != null && App.songPlayer.isPlaying()
                && DataSource.toDataSource(media.getDownload()).equals(shadowOf(App.songPlayer).getDataSource()));
    }

    /** Taps the tab strip's tab at index and returns that tab's fragment. */
    protected static <T extends Fragment> T showTab(ActivityMain main, int index, Class<T> type) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
        idle();
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** A signed-in user, as ActivitySignin leaves one. */
    protected static void signIn() {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.setUserID(app, "7");
        Prefs.setUserEmail(app, "user@example.com");
        Prefs.setUserToken(app, "token");
        Prefs.setAccessed(app, System.currentTimeMillis() / 1000);
    }

    /** Home's grid once its first page from the service is in. */
    protected static HeaderGridView homeGrid(Activity activity) throws Exception {
        waitFor(() -> {
            HeaderGridView grid = find(activity.getWindow().getDecorView(), HeaderGridView.class);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItem(grid.getAdapter().getCount() - 1) instanceof Media;
        });
        return find(activity.getWindow().getDecorView(), HeaderGridView.class);
    }

    /** A song stored by a sync under the given tag. */
    protected static void saved(String post, String tag) {
        SyncItem item = new SyncItem();
        item.post = post;
        item.category = "mp3";
        item.setSyncTag(tag);
        assertTrue(item.insert() > 0);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void texts(View view, ArrayList<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The newest activity start (Robolectric hands them back newest first); the rest are dropped. */
    protected static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Background tasks and web replies run on their own threads and post back to the main one. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.call());
    }

    /** A finger drag over the view, by dy pixels from its middle. */
    protected static void pull(View view, int dy) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float[] steps = {y, y + Integer.signum(dy) * 20, y + dy, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), actions[i], view.getWidth() / 2f, steps[i], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
