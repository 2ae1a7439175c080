/*
 * Passes each scroll position change, after the ScrollView has handled it, on to a single optional
 * listener set with setScrollViewListener.
 */
package com.obtania.customControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.obtania.listeners.ScrollViewListener;

/**
 * ScrollView that reports every scroll change to a {@link ScrollViewListener}.
 */
public class ScrollViewExt extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is held: a new one replaces the old, and null stops the reports.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // x and y are the new scroll offsets, oldx and oldy the previous ones, passed on unchanged
        // with this view as the source.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
