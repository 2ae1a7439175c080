package com.obtania.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager that swaps in ScrollerCustomDuration so the length of the page-change animation can be
 * scaled.
 */
public class ViewPagerCustomDuration extends ViewPager {
	private ScrollerCustomDuration mScroller = null;
	View.OnTouchListener mGestureListener;

	private GestureDetector mGestureDetector;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only intercept events that are mainly in the X axis.
		
		boolean result = super.onInterceptTouchEvent(event);
		// The detector sees every event, so that it measures the gesture from its own start. Its
		// long press is off, so a finger held still before the swipe still moves the pager.
		boolean accepted = mGestureDetector.onTouchEvent(event);
		// Touches are taken from children only when ViewPager itself would intercept and the
		// gesture detector also accepts the event.
		if (result)
			return accepted;
		else
			return false;
	}
	class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}

    public ViewPagerCustomDuration(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
        mGestureDetector.setIsLongpressEnabled(false);
        postInitViewPager();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new XScrollDetector());
        mGestureDetector.setIsLongpressEnabled(false);
        postInitViewPager();
    }

	private void postInitViewPager() {
		try {
			Class<?> viewpager = ViewPager.class;
			// Replaces ViewPager's private mScroller by reflection and reuses its static
			// sInterpolator, so the easing stays the same. If either field is not found, the
			// exception is dropped, the pager keeps its own scroller and setScrollDurationFactor
			// does nothing.
			Field scroller = viewpager.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = viewpager.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
  
			mScroller = new ScrollerCustomDuration(getContext(), (Interpolator)interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {

		}
	}
	
    public void setScrollDurationFactor(double scrollFactor) {
        if (mScroller != null)
            mScroller.setScrollDurationFactor(scrollFactor);
    }
}
