/*
 * Drives PullToRefreshListView with synthetic touch gestures to check when it calls its start and
 * end refresh callbacks. setUp attaches a three-item list whose OnRefreshListener2 logs each
 * callback into a string. drag sends a down, two moves and an up, and the tests compare the log
 * and isRefreshing. The result of a drag depends on its direction and length, on whether a refresh
 * is still running, and on the mode set.
 */
package com.obtania.customControl.pullToRefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PullToRefreshListViewTest {

    private PullToRefreshListView list;
    /**
     * Logs the callbacks in firing order: "down;" for a pull from the start, "up;" for a pull from
     * the end. Each test gets a fresh instance.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullToRefreshListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.append("down;");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.append("up;");
            }
        });
        activity.setContentView(list);
        // Idling lets the attach and first layout finish, so the touches land on a laid-out list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullUpAtTheEndWithNoModeSetRefreshesUntilComplete() {
        // Dragging up from 300 to 100 is a 200-pixel pull from the end. The three short rows leave
        // the list at its end here and, as the last drag of this test shows, at its start too.
        drag(300, 100);

        assertEquals("up;", calls.toString());
        assertTrue(list.isRefreshing());
        // A pull while the refresh is still running adds no callback.
        drag(300, 100);
        assertEquals("up;", calls.toString());

        // onRefreshComplete must come before another pull can start a refresh.
        list.onRefreshComplete();
        assertFalse(list.isRefreshing());
        // Dragging down from 100 to 300 now fires the pull-from-start callback, so with no mode
        // set both directions refresh.
        drag(100, 300);
        assertEquals("up;down;", calls.toString());
    }

    @Test
    public void shortPullOrPullAgainstTheModeDoesNothing() {
        // A 50-pixel pull up is too short to start a refresh.
        drag(300, 250);
        // With only PULL_FROM_START allowed, the 200-pixel pull up that refreshed in the other
        // test does nothing.
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        drag(300, 100);

        assertEquals("", calls.toString());
        assertFalse(list.isRefreshing());
    }

    private void drag(float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        send(time, MotionEvent.ACTION_DOWN, fromY);
        // The first move steps 20 pixels in the drag's direction before the jump to the target.
        // For example, drag(300, 100) moves to 280 and then to 100.
        send(time, MotionEvent.ACTION_MOVE, fromY + (toY > fromY ? 20 : -20));
        send(time, MotionEvent.ACTION_MOVE, toY);
        send(time, MotionEvent.ACTION_UP, toY);
    }

    private void send(long downTime, int action, float y) {
        // Every event shares the gesture's down time and an x of 50. The event is recycled right
        // after dispatch, so nothing may keep it.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 50, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }
}
