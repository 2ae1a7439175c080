/*
 * Callback receiving a ScrollViewExt with its new and previous scroll offsets.
 */
package com.obtania.listeners;

import com.obtania.customControl.ScrollViewExt;

public interface ScrollViewListener {
	void onScrollChanged(final ScrollViewExt scrollView, int x, int y, int oldx,int oldy);
}
