/*
 * Shows locally synced media in a pull-to-refresh list under four tabs chosen by `type`: 0 MP3s, 1
 * podcasts, 2 playlists and 3 albums. A background task loads every SyncItem, sorts them into the
 * per-tab lists and builds one group row per distinct sync tag for playlists and albums. When it
 * finishes, filterType hands the current tab's list to the adapter. Tab clicks only recolor labels
 * and swap adapter data, without reloading. Deleting from an item's menu goes through App, then
 * triggers a full reload; load always cancels a tracked task before starting another.
 */
package com.obtania.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.adapters.AdapterSync;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.FragmentStack;
import com.obtania.customControl.CustomProgressDialog;
import com.obtania.customControl.LoadingDialog;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;
import com.obtania.database.SyncItem;
import com.obtania.util.Utility;

import java.util.ArrayList;

public class FragmentSynced extends FragmentBase implements View.OnClickListener, AdapterSync.AdapterSyncListener {

    private PullToRefreshListView syncRefreshListView;
    private View menu_mp3s, menu_podcasts, menu_playlists, menu_albums;
    private TextView txt_menu_mp3s, txt_menu_podcasts, txt_menu_playlists, txt_menu_albums;
    private AdapterSync adapter;
    /**
     * Given to the adapter when it is created; after that, filterType feeds the adapter one of the
     * four per-tab lists instead.
     */
    private ArrayList<SyncItem> syncList = new ArrayList<SyncItem>();
    /**
     * Replaced wholesale on each load; onResume uses its size to decide whether a first load is
     * still needed.
     */
    private ArrayList<SyncItem> syncFullList = new ArrayList<SyncItem>();
    /**
     * The four per-tab lists are cleared and refilled by the background task on every load.
     */
    private ArrayList<SyncItem> syncMP3sList = new ArrayList<SyncItem>();
    private ArrayList<SyncItem> syncPodcastsList = new ArrayList<SyncItem>();
    private ArrayList<SyncItem> syncPlaylistsList = new ArrayList<SyncItem>();
    private ArrayList<SyncItem> syncAlbumsList = new ArrayList<SyncItem>();

    /**
     * Non-null while a load task is tracked; onPostExecute and unload set it back to null, and
     * onResume will not start a load while it is set.
     */
    private AsyncGetSyncedMedia asyncGetSync = null;
    private FragmentStack stack;
    /**
     * Selects the highlighted label, the list shown, and whether delete and tap act on single
     * items (0, 1) or tag groups (2, 3).
     */
    private int type = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_synced, null);
        // Hosts child fragments in the synced_fragment container; onSyncItem pushes playlist and
        // album detail screens onto it.
        stack = new FragmentStack(getActivity(), getChildFragmentManager(), v, R.id.synced_fragment);

        adapter = new AdapterSync(getActivity(), syncList, this);

        menu_mp3s = v.findViewById(R.id.menu_mp3s);
        txt_menu_mp3s = (TextView) v.findViewById(R.id.txt_menu_mp3s);
        menu_mp3s.setOnClickListener(this);

        menu_podcasts = v.findViewById(R.id.menu_podcasts);
        txt_menu_podcasts = (TextView) v.findViewById(R.id.txt_menu_podcasts);
        menu_podcasts.setOnClickListener(this);

        menu_playlists = v.findViewById(R.id.menu_playlists);
        txt_menu_playlists = (TextView) v.findViewById(R.id.txt_menu_playlists);
        menu_playlists.setOnClickListener(this);

        menu_albums = v.findViewById(R.id.menu_albums);
        txt_menu_albums = (TextView) v.findViewById(R.id.txt_menu_albums);
        menu_albums.setOnClickListener(this);


        syncRefreshListView = (PullToRefreshListView) v.findViewById(R.id.sync_listview);
        // Only pull-from-start is enabled, so the pull-down callback is the one expected; both
        // callbacks reload the whole list anyway.
        syncRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        syncRefreshListView.setAdapter(adapter);
        syncRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                load();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                load();
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are recolored first so they match a `type` kept from before the pause.
        selectTab();
        // Reloads when App.reloadSync is set or nothing is loaded yet, but only if no task is in
        // flight. Example: returning with 12 items loaded and the flag false just re-applies the
        // current tab's list.
        if ((App.reloadSync || syncFullList.size() == 0) && asyncGetSync == null)
            load();
        else
            filterType();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a running load from later touching this fragment's views through
        // onPostExecute.
        unload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // A view other than the four tabs leaves `type` unchanged, but labels and data are still
        // refreshed.
        if (view == menu_mp3s) {
            type = 0;
        } else if (view == menu_podcasts) {
            type = 1;
        } else if (view == menu_playlists) {
            type = 2;
        } else if (view == menu_albums) {
            type = 3;
        }
        selectTab();
        filterType();
    }

    /**
     * Colors the label for the current `type` red and the other three white; a value outside 0–3
     * changes nothing.
     */
    public void selectTab() {
        if (type == 0) {
            txt_menu_mp3s.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            txt_menu_podcasts.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_playlists.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_albums.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        } else if (type == 1) {
            txt_menu_mp3s.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_podcasts.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            txt_menu_playlists.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_albums.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        } else if (type == 2) {
            txt_menu_mp3s.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_podcasts.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_playlists.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            txt_menu_albums.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        } else if (type == 3) {
            txt_menu_mp3s.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_podcasts.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_playlists.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            txt_menu_albums.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
        }
    }

    /**
     * Swaps the adapter's data without hitting storage; a value outside 0–3 leaves the adapter as
     * it is.
     */
    public void filterType() {
        if (type == 0) {
            adapter.updateData(syncMP3sList);
        } else if (type == 1) {
            adapter.updateData(syncPodcastsList);
        } else if (type == 2) {
            adapter.updateData(syncPlaylistsList);
        } else if (type == 3) {
            adapter.updateData(syncAlbumsList);
        }
    }

    /**
     * The row is removed from the adapter at once, then a full reload rebuilds every list from
     * storage, so group rows and counts stay consistent.
     */
    public void removeType(SyncItem item) {
        if (type == 0) {
            adapter.remove(item);
        } else if (type == 1) {
            adapter.remove(item);
        } else if (type == 2) {
            adapter.remove(item);
        } else if (type == 3) {
            adapter.remove(item);
        }
        load();
    }

    private void unload() {
        if (asyncGetSync != null) {
            // The field is cleared so the null check in onResume can allow a new load. A cancelled
            // task gets no onPostExecute, so its loading dialog is closed here.
            asyncGetSync.cancel(true);
            LoadingDialog.dismiss();
            asyncGetSync = null;
        }
    }

    private void load() {
        unload();
        // Assigning inside the call keeps the field pointing at the task that was actually
        // started.
        App.startTask(asyncGetSync = new AsyncGetSyncedMedia());
    }

    @Override
    public void onSyncMenu(final SyncItem item) {
        if (item == null)
            return;

        // The only choice is "Delete", so index 0 is the only one handled.
        final CharSequence[] items = {"Delete"};
        AlertDialog.Builder builder;
        // Uses the Material light alert theme on Lollipop and later, and the default dialog theme
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(item.artist_name);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Single-item tabs delete the item itself. Playlist and album rows are group
                    // rows whose `likes` holds the full sync tag, so the whole group is deleted by
                    // that tag.
                    if (type == 0 || type == 1) {
                        App.deleteSyncItem(item);
                    } else {
                        App.deleteSyncItemGroup(item.likes);
                    }
                    removeType(item);
                }
            }
        });

        builder.show();
    }

    @Override
    public void onSyncItem(SyncItem item) {
        // MP3 and podcast rows open the media directly. A group row opens the playlist list screen
        // with its three tag parts. A tag that does not split into exactly three parts shows a
        // toast, naming Playlist for type 2 and Album otherwise.
        if (type == 0 || type == 1) {
            App.gateCheck(getActivity(), SyncItem.copyMedia(item), false);
        } else {
            String[] parts = item.getSyncTagParts();
            if (parts.length == 3) {
                stack.push(FragmentPlaylistsList.instance(parts[0], parts[1], "MP3", parts[2], "", true));
            } else {
                Utility.toast(getActivity(), String.format("%s not found!", type == 2 ? "Playlist" : "Album"));
            }
        }
    }

    /**
     * An inner class that writes the fragment's lists directly from the background thread, so the
     * adapter must not be fed these lists while it runs.
     */
    public class AsyncGetSyncedMedia extends AsyncTask<Object, Object, Boolean> {


        private CustomProgressDialog dialog;

        public AsyncGetSyncedMedia() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is closed in onPostExecute, or by unload when the task is cancelled.
            LoadingDialog.show(getActivity());
        }

        @Override
        public Boolean doInBackground(Object... params) {

            // Clearing first keeps repeated loads from piling up duplicates across runs.
            syncMP3sList.clear();
            syncAlbumsList.clear();
            syncPlaylistsList.clear();
            syncPodcastsList.clear();
            syncFullList = SyncItem.load();

            for (SyncItem item : syncFullList) {
                // Only items whose tag splits into exactly three parts produce a group row. A
                // third part equal to "album" in any case makes an album group; any other value
                // makes a playlist group.
                String[] parts = item.getSyncTagParts();
                if (parts.length == 3) {
                    String tag = item.getSyncTag();
                    if (parts[2].equalsIgnoreCase("album")) {
                        // Deduplicates by comparing each group's `likes` with the full tag, so the
                        // first item seen for a tag supplies the row's image. For example, five
                        // tracks with the same album tag give one album row with the first track's
                        // image.
                        boolean dup = false;
                        for (SyncItem listed : syncAlbumsList) {
                            if (listed.likes.equals(tag)) {
                                dup = true;
                                break;
                            }
                        }
                        if (!dup) {
                            // The group row keeps tag part 0 in `term`, part 1 in `artist_name`
                            // (used as the menu title), and the full tag in `likes` (used for
                            // group delete).
                            SyncItem group = new SyncItem();
                            group.term = parts[0];
                            group.song_name = "";
                            group.artist_name = parts[1];
                            group.category = "sync_album";
                            group.likes = tag;
                            group.image = item.image;
                            syncAlbumsList.add(group);
                        }
                    } else {
                        boolean dup = false;
                        for (SyncItem listed : syncPlaylistsList) {
                            if (listed.likes.equals(tag)) {
                                dup = true;
                                break;
                            }
                        }
                        if (!dup) {
                            SyncItem group = new SyncItem();
                            group.term = parts[0];
                            group.song_name = "";
                            group.artist_name = parts[1];
                            group.category = "sync_playlist";
                            group.likes = tag;
                            group.image = item.image;
                            syncPlaylistsList.add(group);
                        }
                    }
                }
                // Separately from grouping, an item also goes to the podcast or MP3 list by
                // category, compared case-insensitively and deduplicated by `post`. A tagged MP3
                // therefore appears both in the MP3 tab and inside its group. Other categories
                // show up only through groups.
                if (item.category.equalsIgnoreCase("podcast")) {
                    boolean dup = false;
                    for (SyncItem listed : syncPodcastsList) {
                        if (listed.post.equals(item.post)) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup)
                        syncPodcastsList.add(item);
                } else if (item.category.equalsIgnoreCase("mp3")) {
                    boolean dup = false;
                    for (SyncItem listed : syncMP3sList) {
                        if (listed.post.equals(item.post)) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup)
                        syncMP3sList.add(item);
                }
            }

            return true;
        }


        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Clearing the flag stops the next onResume from reloading again.
            App.reloadSync = false;
            // Releases the in-flight guard so onResume and load can start new tasks.
            asyncGetSync = null;
            // Ends the pull indicator left by a pull-to-refresh gesture.
            syncRefreshListView.onRefreshComplete();
            filterType();
            LoadingDialog.dismiss();
        }
    }
}
