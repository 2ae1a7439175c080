/*
 * Checks that HeaderGridView shows header views as full-width rows above its adapter items,
 * whether a header is added before or after setAdapter, and that removing a header shrinks the
 * wrapped adapter. The grid is attached to a Robolectric activity and the main looper is drained.
 * It is then measured and laid out at 400 by 800 so child positions and sizes can be read.
 */
package com.obtania.customControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class HeaderGridViewTest {

    @Test
    public void headersAddedBeforeAndAfterSetAdapterTakeWholeRowsAboveTheItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeaderGridView grid = new HeaderGridView(activity);
        // Two columns make each header row count as two adapter cells, which the 2 * 2 + 3 count
        // relies on.
        grid.setNumColumns(2);
        View first = header(activity);
        View second = header(activity);

        // A null header is passed here and removed below with removeHeaderView(null). By the time
        // the count is read, only first and second take rows.
        grid.addHeaderView(null);
        grid.addHeaderView(first);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        grid.removeHeaderView(null);
        grid.addHeaderView(second);
        activity.setContentView(grid);
        // Idling runs whatever the attach posted before the explicit measure and layout.
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 800);

        // 2 header rows of 2 cells, then the 3 items
        assertEquals(2 * 2 + 3, grid.getAdapter().getCount());
        // With two columns, header one fills cells 0-1 and header two fills cells 2-3, so children
        // 0 and 2 are the header rows and child 4 is the first item.
        ViewGroup firstCell = (ViewGroup) grid.getChildAt(0);
        ViewGroup secondCell = (ViewGroup) grid.getChildAt(2);
        assertSame(first, firstCell.getChildAt(0));
        assertSame(second, secondCell.getChildAt(0));
        // A header cell spans both columns: its width is the 400-pixel grid less the left and
        // right padding.
        assertEquals(400 - grid.getPaddingLeft() - grid.getPaddingRight(), firstCell.getWidth());
        assertTrue(secondCell.getTop() >= firstCell.getBottom());
        assertTrue(grid.getChildAt(4).getTop() >= secondCell.getBottom());

        // Removing one header drops two cells, leaving 2 + 3 = 5.
        grid.removeHeaderView(first);
        assertEquals(2 + 3, grid.getAdapter().getCount());
    }

    /**
     * Gives each header a fixed height of 60 so rows have a nonzero height for the top and bottom
     * comparisons.
     */
    private static View header(Activity activity) {
        View view = new View(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        return view;
    }
}
