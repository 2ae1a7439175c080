/*
 * Blurs a bitmap with Utility.scriptBlur on a worker thread and shows the result in the given
 * ImageView on the main thread. If blurring throws, the result is null and the view keeps its
 * current image.
 */
package com.obtania.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.obtania.util.Utility;

public class AsyncImageBlur extends AsyncTask < Object, Object, Bitmap > {
    private Context context;
    private ImageView imageView;
    private Bitmap bitmapInput;
    private float radius;

    public AsyncImageBlur(Context context, int radius, ImageView imageView,Bitmap bitmapInput) {
        this.context = context;
        // The int radius is widened to float for scriptBlur.
        this.radius = radius;
        this.imageView =  imageView;
        this.bitmapInput = bitmapInput;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Bitmap doInBackground(Object... params) {
        Bitmap blurred = null;
        try {
            blurred = Utility.scriptBlur(context, bitmapInput, radius);
        } catch (Exception e) {}
        return blurred;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if(result!=null){
            try {
                imageView.setImageBitmap(result);
            } catch (Exception e) {}
        }
    }
}
