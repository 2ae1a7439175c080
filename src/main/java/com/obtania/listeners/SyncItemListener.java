/*
 * Callback that delivers one Media item through onSyncItem.
 */
package com.obtania.listeners;

import com.obtania.objects.Media;

public interface SyncItemListener {
	public void onSyncItem(Media media);
}
