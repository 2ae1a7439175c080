package com.obtania.customControl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller of feature items, each as wide as the scroller. After setup(), letting go
 * of a drag settles on the nearest whole item instead of stopping part way.
 */
public class HomeFeatureLayout extends HorizontalScrollView {

    public HomeFeatureLayout(Context context) {
        super(context);
    }

    public HomeFeatureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        setHorizontalScrollBarEnabled(false);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
                    // More than half of the next item shown moves on to it, e.g. at a width of
                    // 1080 a scroll of 600 settles at 1080 and a scroll of 500 back at 0.
                    int page = (getScrollX() + getWidth() / 2) / getWidth();
                    smoothScrollTo(page * getWidth(), 0);
                    return true;
                }
                return false;
            }
        });
    }
}
