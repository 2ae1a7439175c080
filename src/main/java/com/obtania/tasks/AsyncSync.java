/*
 * Downloads one media item's image and MP3 for offline use while animating a sync icon and a
 * progress bar, then stores the file paths as a SyncItem row. Progress arrives through the
 * SyncListener callback, is cached in downloadedSize and totalSize, and is forwarded with
 * publishProgress to onProgressUpdate on the main thread. reshow lets a new set of views take over
 * a running task. When onPostExecute runs, the task's entry keyed by the post id is removed from
 * App.syncMap.
 */
package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.database.SyncItem;
import com.obtania.listeners.SyncListener;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

public class AsyncSync extends AsyncTask<Object, Long, Boolean> implements SyncListener {
    private static final String TAG = "AsyncSync";

    private Context context;
    private Media media;
    private ViewGroup layoutSync;
    private ProgressBar progressSync;
    private ImageView imageSync;
    private SyncItem item = null;

    private long downloadedSize = 0;
    private long totalSize = 0;

    public AsyncSync(Context context, Media media, ViewGroup layoutSync, ImageView imageSync, ProgressBar progressSync) {
        this.context = context;
        this.media = media;
        this.layoutSync = layoutSync;
        this.progressSync = progressSync;
        this.imageSync = imageSync;
        // The row to save is built from the media up front; doInBackground later fills in the file
        // paths.
        this.item = SyncItem.copyMedia(media);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ui(true);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (values.length > 1) {
            // Divides as float before scaling: 512 of 2048 gives 0.25, so 25. Before any progress,
            // 0 of 0 gives NaN, which the int cast turns into 0.
            int percentage = (int) (((float)values[0] / values[1]) * 100);
            Log.i(TAG, "percentage:" + percentage);
            if (progressSync != null) {
                progressSync.setProgress(percentage);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean success = false;

        // The mkdir result is ignored, so a folder that already exists does not stop the sync.
        App.appFolder.mkdir();

        String image = App.downloadImage(media, this);
        // A failed image download keeps the copied item's image and does not fail the sync; only
        // the MP3 download decides success.
        if (image != null) item.image = image;

        String download = App.downloadMP3(media, this);
        if (download != null) {
            item.download = download;
            success = true;
        }

        return success;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        ui(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        ui(false);

        if (result) {

            // Matches by post, so syncing the same post again updates its row instead of inserting
            // another.
            SyncItem existingItem = SyncItem.getByPost(item.post);
            boolean successSync = false;
            if (existingItem != null) {
                existingItem.image = item.image;
                existingItem.download = item.download;
                successSync = existingItem.update();
            } else {
                // A single-item sync is stored with an empty sync tag.
                item.setSyncTag("");
                long rowId = item.insert();
                successSync = rowId > 0;
            }

            if (successSync) {
                if (imageSync != null) {
                    imageSync.setImageResource(R.drawable.synced_icon_red);
                }
                Utility.toast(context, "Sync successful");
            } else {
                Utility.toast(context, "Unable to set synced media!");
            }
        } else {
            Utility.toast(context, "Unable to sync media!");
        }

        // Runs whether the sync and the save succeeded or not.
        App.syncMap.remove(media.getPostId());
    }

    private void ui(boolean visible) {
        if (visible) {
            if (imageSync != null) {
                imageSync.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
                imageSync.setImageResource(R.drawable.synced_icon);
            }
            if (progressSync != null) {
                progressSync.setVisibility(View.VISIBLE);
                progressSync.setProgress(0);
                progressSync.setMax(100);
                progressSync.setProgressDrawable(Utility.getCustomDrawable(context, R.drawable.green_progress));
            }
            if (layoutSync != null) layoutSync.setEnabled(false);
        } else {
            if (imageSync != null) {
                imageSync.clearAnimation();
            }
            if (progressSync != null) {
                progressSync.setVisibility(View.INVISIBLE);
            }
            if (layoutSync != null) layoutSync.setEnabled(true);
        }
    }

    /**
     * Lets views that now show this post take over; ui(true) restarts the spinning icon and resets
     * the bar to 0 before the cached progress is published again.
     */
    public void reshow(Context context, ViewGroup layoutSync, ImageView imageSync, ProgressBar progressSync) {
        this.layoutSync = layoutSync;
        this.progressSync = progressSync;
        this.imageSync = imageSync;

        ui(true);
        publishProgress(downloadedSize, totalSize);
    }

    @Override
    public void onDownloadProgress(long downloaded, long total) {
        downloadedSize = downloaded;
        totalSize = total;
        publishProgress(downloaded, total);
    }
}
