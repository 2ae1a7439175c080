/*
 * Callback reporting download progress as a long count against a long total.
 */
package com.obtania.listeners;

public interface SyncListener {
	public void onDownloadProgress(long progress, long total);
}
