/*
 * Callback pair reporting that an image load began and its resulting Bitmap.
 */
package com.obtania.listeners;

import android.graphics.Bitmap;

public interface ImageListener {
	public void onImageStarted();
	public void onImageLoaded(Bitmap bitmap);
}
