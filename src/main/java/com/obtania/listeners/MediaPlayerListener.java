/*
 * Callback that receives an artist name through onSongChange.
 */
package com.obtania.listeners;

public interface MediaPlayerListener {
	public void onSongChange(String artistName);
}
