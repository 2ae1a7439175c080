package com.obtania.libs;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose every startScroll duration is multiplied by a factor; for example, factor 2 turns
 * a 250 ms scroll into 500 ms.
 */
public class ScrollerCustomDuration extends Scroller {

	/**
	 * Starts at 1 in every constructor, so timing is unchanged until a caller sets a factor.
	 */
	private double mScrollFactor;
	
    public ScrollerCustomDuration(Context context) {
		super(context);     
		mScrollFactor = 1;
	}
    
    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
  		super(context, interpolator);     
  		mScrollFactor = 1;
  	}

    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
  		super(context, interpolator, flywheel);     
  		mScrollFactor = 1;
  	}
    
    /**
     * Allow to set scroll velocity multiplier to the Scroller object
     * @param factor
     */
    public void setScrollDurationFactor(double factor) {
        mScrollFactor = factor;
    }


    /**
     * Call superclass to perform the scrolling with the new velocity.
     * @param startX
     * @param startY
     * @param dx
     * @param dy
     * @param duration
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {               
        super.startScroll(startX, startY, dx, dy, (int) (duration*mScrollFactor));            
    }

}
