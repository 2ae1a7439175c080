package com.obtania.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of tabs for {@link SlidingTabLayout}, with a bar under the selected tab. While the pager
 * scrolls the bar slides between the current tab and the next one.
 */
public class SlidingTabStrip extends LinearLayout {

    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint = new Paint();

    private SlidingTabLayout.TabColorizer mCustomTabColorizer = null;
    private int[] mIndicatorColors = { Color.WHITE };

    private int mSelectedPosition = 0;
    private float mSelectionOffset = 0f;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        // A LinearLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);

        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
    }

    /**
     * A colorizer takes precedence over the colors of setSelectedIndicatorColors.
     */
    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Tab i gets colors[i % colors.length]. Clears any custom colorizer.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mCustomTabColorizer = null;
        mIndicatorColors = colors;
        invalidate();
    }

    /**
     * position is the page shown at the left, positionOffset how far (0..1) the pager has moved
     * on to the next one.
     */
    public void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) {
            return;
        }

        View selectedTab = getChildAt(mSelectedPosition);
        float left = selectedTab.getLeft();
        float right = selectedTab.getRight();

        // Half way to the next tab the bar spans half of each, e.g. tabs at 0-100 and 100-200 with
        // an offset of 0.5 give a bar from 50 to 150.
        if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
            View nextTab = getChildAt(mSelectedPosition + 1);
            left += mSelectionOffset * (nextTab.getLeft() - left);
            right += mSelectionOffset * (nextTab.getRight() - right);
        }

        mSelectedIndicatorPaint.setColor(mCustomTabColorizer != null
                ? mCustomTabColorizer.getIndicatorColor(mSelectedPosition)
                : mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
        canvas.drawRect(left, getHeight() - mSelectedIndicatorThickness, right, getHeight(), mSelectedIndicatorPaint);
    }
}
