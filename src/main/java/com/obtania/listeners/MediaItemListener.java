/*
 * Callback that hands a single Media item to its listener.
 */
package com.obtania.listeners;

import com.obtania.objects.Media;

public interface MediaItemListener {
	public void onMediaItem(Media media);
}
