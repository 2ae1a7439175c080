/*
 * Syncs each media item of one playlist for offline use, tagging every stored SyncItem with the
 * playlist's pid, name and type. Items are handled one at a time in doInBackground; index names
 * the current item for progress callbacks, and synced counts items that end up stored under this
 * tag. Download progress comes back through SyncListener, is cached for reshow and turned into a
 * percentage on the main thread. Whether the run ends normally or by cancel, the listener gets
 * onSyncListDone, with full true only when synced equals the list size, and the entry under tag is
 * removed from App.syncMap.
 */
package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtania.app.App;
import com.obtania.database.SyncItem;
import com.obtania.listeners.SyncListener;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class AsyncSyncList extends AsyncTask<Object, Long, Boolean> implements SyncListener {
    private static final String TAG = "AsyncSyncList";

    private Context context;
    private ArrayList<Media> list;
    private int index = 0;
    private int synced = 0;
    private String pid;
    private String name;
    private String type;
    private String tag;
    private boolean done = false;
    private AsyncSyncListListener listener = null;

    private long downloadedSize = 0;
    private long totalSize = 0;

    public interface AsyncSyncListListener {
        void onSyncListStart();
        void onSyncListItemProgress(int index, int percentage);
        void onSyncListItemDone(int index);
        void onSyncListDone(boolean full);
    }

    public AsyncSyncList(Context context, String pid, String name, String type, String tag, ArrayList<Media> list,
                         AsyncSyncListListener listener) {
        this.context = context;
        this.pid = pid;
        this.name = name;
        this.type = type;
        this.tag = tag;
        this.list = list;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        index = 0;
        done = false;

        if (listener != null) listener.onSyncListStart();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (values.length > 0) {
            // Same formula as a single sync: 300 of 1200 gives 25.
            int percentage = (int) (((float)values[0] / values[1]) * 100);
            if (listener != null) listener.onSyncListItemProgress(index, percentage);
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        App.appFolder.mkdir();

        for (Media media : list) {
            download(media);

            index++;

            // A cancel ends the loop after the current item; onCancelled, which sets done, runs
            // only after this method returns.
            if (done || isCancelled()) {
                break;
            }
        }

        // The result is not read; onPostExecute reports completion from synced alone.
        return false;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        done = true;

        if (listener != null) {
            boolean full = false;
            // full counts both newly inserted rows and rows that already carried this tag.
            if (synced == list.size()) {
                full = true;
            }
            listener.onSyncListDone(full);
        }

        App.syncMap.remove(tag);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Utility.toast(context, "Sync completed");

        if (listener != null) {
            boolean full = false;
            if (synced == list.size()) {
                full = true;
            }
            listener.onSyncListDone(full);
        }

        App.syncMap.remove(tag);
    }

    private boolean download(Media media) {
        boolean successSync = false;
        // This call and onSyncListItemDone run inside doInBackground, so the listener receives
        // them on the worker thread, unlike the progress sent through onProgressUpdate.
        if (listener != null) listener.onSyncListItemProgress(index, 0);

        boolean download = false;

        SyncItem existingItem = SyncItem.getByPost(media.getPostId());
        SyncItem item = SyncItem.copyMedia(media);
        File imgFile = App.getSyncImagePath(media.getPostId());
        // The image is fetched when the post has no row yet or its image file is gone.
        if (existingItem == null || !imgFile.exists()) {
            String image = App.downloadImage(media, this);
            if (image != null) {
                item.image = image;
            }
        }

        item.setSyncTag(pid, name, type);

        // No row for this post: download the MP3; a failed download leaves download false, so
        // nothing is stored or counted.
        if (existingItem == null) {
            String downloadPath = App.downloadMP3(media, this);
            if (downloadPath != null) {
                item.download = downloadPath;
                download = true;
            }
        } else {
            SyncItem subExistingItem = SyncItem.getByPostTag(media.getPostId(), item.getSyncTag());
            // Already stored under this playlist's tag: nothing is inserted, but the item still
            // counts toward full.
            if (subExistingItem != null) {
                download = false;
                synced++;
            } else {
                // Stored only under another tag: reuse that row's files and insert a second row
                // with this tag, without downloading again.
                item.image = existingItem.image;
                item.download = existingItem.download;
                download = true;
            }
        }

        if (download) {
            long rowId = item.insert();
            boolean inserted = rowId > 0;
            if (inserted) {
                successSync = true;
                synced++;
            }
        }

        if (listener != null) listener.onSyncListItemDone(index);

        return successSync;
    }

    /**
     * Republishes the last cached progress so the current item's percentage is shown again.
     */
    public void reshow(Context context) {
        publishProgress(downloadedSize, totalSize);
    }

    @Override
    public void onDownloadProgress(long downloaded, long total) {
        // Cached so reshow can repeat the most recent sizes.
        downloadedSize = downloaded;
        totalSize = total;
        publishProgress(downloaded, total);
    }
}
