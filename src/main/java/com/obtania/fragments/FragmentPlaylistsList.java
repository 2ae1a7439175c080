/*
 * Shows the songs of one playlist, either from the server or from songs stored on the device, and
 * lets the user play, shuffle, sync, share or delete it, or remove single songs. instance() packs
 * the playlist's identity into arguments. onCreateView unpacks them and builds the header views
 * and the pull-to-refresh list. When the adapter is empty, onResume calls reload(), which resets
 * paging and runs AsyncGetFullPlaylist to fill fullPlayList, the list the adapter is built over.
 * The delete, remove and sync tasks and the sync callbacks then change the adapter and the
 * controls, and the load, delete and remove tasks are cancelled before being replaced or when the
 * fragment is destroyed.
 */
package com.obtania.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.adapters.AdapterPlaylistMedia;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.PopupController;
import com.obtania.customControl.LoadingDialog;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase.Mode;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;
import com.obtania.database.SyncItem;
import com.obtania.listeners.ImageListener;
import com.obtania.objects.Media;
import com.obtania.tasks.AsyncImageBlur;
import com.obtania.tasks.AsyncSyncList;
import com.obtania.util.Utility;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPlaylistsList extends FragmentCaltex implements View.OnClickListener, AdapterPlaylistMedia.AdapterPlaylistMediaListener, PopupController.PopupControllerListener, AsyncSyncList.AsyncSyncListListener {

    /**
     * Identity of the playlist, read from the arguments in onCreateView. playlistType has its
     * spaces turned into underscores, so "Top Hits" becomes "Top_Hits", and it picks both the
     * fetch call and which controls are shown.
     */
    private String playlistId, playlistName, playlistCategory, playlistType, playlistCover;
    /**
     * Paging state for user playlists. start is the offset of the next page sent to the server and
     * limit is the page size, so full pages are requested at 0, 15, 30 and so on.
     */
    private int start = 0, limit = 15;
    private boolean playlistLocal = false;
    private AdapterPlaylistMedia adapter = null;
    /**
     * The working list of songs, given to the adapter at construction. The parse methods add to it
     * or clear it, then call notifyDataSetChanged so the rows are redrawn.
     */
    private ArrayList<Media> fullPlayList = new ArrayList<>();
    /**
     * Filled from the SHARE_LINK object of a featured playlist response; while it is empty,
     * sharing falls back to the playlist id.
     */
    private String shareLink = null;

    private ImageButton buttonBack;
    private TextView textTitle;
    private LinearLayout layoutSync;
    /**
     * imageSync stays null unless the mp3 controls header is built, which is why the parse methods
     * check it before use.
     */
    private ImageView imageSync = null, imageMain;
    private View layoutPlay, layoutShuffle, layoutShare, layoutDelete;

    private ViewGroup layoutPopup;
    private PopupController popController;

    private PullToRefreshListView playlistRefreshListView;
    private ListView playlistListView;

    /**
     * Each task is kept so the next start or onDestroy can find a running one and cancel it.
     */
    private AsyncGetFullPlaylist asyncGetFullPlaylist = null;
    private AsyncPlaylistDelete asyncDelete = null;
    private AsyncPlaylistUnadd asyncRemove = null;
    private AsyncSyncList asyncSyncList = null;

    /**
     * The pull mode saved while a sync runs: onSyncListStart disables pulling and stores the
     * previous mode here, and onSyncListDone puts it back.
     */
    private Mode mode = Mode.PULL_FROM_START;

    /**
     * Builds the fragment with its playlist identity in the argument bundle; the keys used here
     * must match the ones read in onCreateView.
     */
    public static FragmentPlaylistsList instance(String playlistId, String playlistName, String playlistCategory, String playlistType, String playlistCover, boolean playlistLocal) {
        FragmentPlaylistsList fullplaylistFragment = new FragmentPlaylistsList();
        Bundle bundle = new Bundle();
        bundle.putString("id", playlistId);
        bundle.putString("name", playlistName);
        bundle.putString("category", playlistCategory);
        bundle.putString("type", playlistType);
        bundle.putString("cover", playlistCover);
        bundle.putBoolean("local", playlistLocal);
        fullplaylistFragment.setArguments(bundle);
        return fullplaylistFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fullplaylists, null);

        // Reset for each view, so a link from an earlier view isn't shared before a new fetch sets
        // one.
        shareLink = "";

        Bundle bundle = getArguments();
        playlistId = bundle.getString("id", null);
        playlistName = bundle.getString("name", "");
        playlistCategory = bundle.getString("category", "");
        // Spaces become underscores so the type compares equal to "MY_PLAYLIST" and forms a tag
        // without spaces in playlistSync.
        playlistType = bundle.getString("type", "").replace(" ", "_");
        playlistCover = bundle.getString("cover", "");
        playlistLocal = bundle.getBoolean("local", false);

        // A missing id only shows a warning; the view is still built and the fetch still runs with
        // it.
        if (TextUtils.isEmpty(playlistId)) {
            Utility.toast(getActivity(), "Playlist ID not found!");
        }

        adapter = new AdapterPlaylistMedia(getActivity(), this, fullPlayList, playlistName, this);

        buttonBack = (ImageButton) view.findViewById(R.id.buttonLeft);
        buttonBack.setOnClickListener(this);

        textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(playlistName);

        imageMain = (ImageView) view.findViewById(R.id.imageMain);

        playlistRefreshListView = (PullToRefreshListView) view.findViewById(R.id.fullplaylist_list);
        // PULL_FROM_END means pulling at the bottom asks for the next page through load().
        playlistRefreshListView.setMode(Mode.PULL_FROM_END);
        playlistListView = playlistRefreshListView.getRefreshableView();
        playlistListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Only remote user playlists are paged; everything else refreshes from the top
        if (playlistType.equalsIgnoreCase("MY_PLAYLIST") && !playlistLocal)
        {
        }
        else
        {
            playlistRefreshListView.setMode(Mode.PULL_FROM_START);
        }

        // The cover header is added only when a cover URL exists; album covers use a different
        // header layout from other types.
        if (!TextUtils.isEmpty(playlistCover))
        {
            ImageView imageCover;
            ProgressBar progressCover;

            if (playlistType.equalsIgnoreCase("album"))
            {
                View header = getActivity().getLayoutInflater().inflate(R.layout.playlist_header, null);
                imageCover = (ImageView) header.findViewById(R.id.imageCover);
                progressCover = (ProgressBar) header.findViewById(R.id.progressCover);

                playlistListView.addHeaderView(header);
            }
            else
            {
                View header = getActivity().getLayoutInflater().inflate(R.layout.playlist_header_match, null);
                imageCover = (ImageView) header.findViewById(R.id.imageCover);
                progressCover = (ProgressBar) header.findViewById(R.id.progressCover);

                playlistListView.addHeaderView(header);
            }

            // Once the cover bitmap arrives, a blurred copy is drawn into imageMain behind the
            // list; a null bitmap leaves imageMain untouched.
            App.loadImageAware(playlistCover, imageCover, progressCover, new ImageListener() {
                @Override
                public void onImageStarted() {

                }

                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    if (bitmap == null)
                    {
                        return;
                    }

                    App.startTask(new AsyncImageBlur(getActivity(), 25, imageMain, bitmap));
                }
            });
        }

        // Play, shuffle, sync, share and delete controls exist only for mp3 playlists; for other
        // categories these fields stay null.
        if (playlistCategory.equalsIgnoreCase("mp3")) {
            View header = getActivity().getLayoutInflater().inflate(R.layout.content_controls, null);

            layoutPlay = header.findViewById(R.id.layoutPlay);
            layoutShuffle = header.findViewById(R.id.layoutShuffle);
            layoutSync = (LinearLayout) header.findViewById(R.id.layoutSync);
            imageSync = (ImageView) header.findViewById(R.id.imageSync);
            layoutShare = header.findViewById(R.id.layoutShare);
            layoutDelete = header.findViewById(R.id.layoutDelete);

            layoutPlay.setOnClickListener(this);
            layoutShuffle.setOnClickListener(this);
            layoutSync.setOnClickListener(this);
            layoutShare.setOnClickListener(this);
            layoutDelete.setOnClickListener(this);

            // Share is shown only for remote playlists that aren't the user's own, and delete only
            // for the user's own or local ones, so exactly one of the two is visible.
            layoutShare.setVisibility(isUserPlaylist() || playlistLocal ? View.GONE : View.VISIBLE);
            layoutDelete.setVisibility(isUserPlaylist() || playlistLocal ? View.VISIBLE : View.GONE);

            playlistListView.addHeaderView(header);
        }

        // Pulling down starts over from the first page; pulling up appends the next page to the
        // songs already shown.
        playlistRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                load();
            }
        });

        playlistRefreshListView.setAdapter(adapter);

        layoutPopup = (ViewGroup) view.findViewById(R.id.layout_three_dots_popup);
        popController = new PopupController(getActivity(), layoutPopup, this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty adapter means nothing has loaded yet or the last load found nothing, so a fresh
        // load runs; otherwise the rows are only redrawn.
        if (adapter.getCount() == 0)
        {
            reload();
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fetch, delete and remove tasks are cancelled here; the sync task is not touched, so
        // it keeps running and stays in App.syncMap.
        unload();

        undelete();
        unremove();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPlaylistMediaMenu(Media media) {
        if (media == null) {
            return;
        }

        // Local playlists skip the popup and go straight to the remove confirmation; remote ones
        // open the popup, told whether this is the user's own playlist.
        if (playlistLocal)
        {
            onDeleteItem(media);
        }
        else {
            popController.show(media, true, isUserPlaylist());
        }
    }

    @Override
    public void onPlaylistMediaItem(Media media) {
        // The whole playlist becomes the player's queue, with the index pointing at the tapped
        // song, so playback can continue through the following songs.
        App.songPlaylist.clear();
        App.songPlaylist.addAll(fullPlayList);
        App.songIndex = fullPlayList.indexOf(media);

        App.gateCheck(getActivity(), media, true);
    }

    @Override
    public void onDeleteItem(final Media media) {
        // The song is removed only after the user confirms; cancelling does nothing.
        Utility.confirm(getActivity(), App.appName, "Are you sure you want to remove this song from the playlist?", new Runnable() {
            @Override
            public void run() {
                remove(media);
            }
        }, null);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonBack) {
            stack.pop(this);
        } else if (v == layoutPlay) {
            playlistPlay();
        } else if (v == layoutShuffle) {
            playlistShuffle();
        } else if (v == layoutSync) {
            playlistSync();
        } else if (v == layoutShare) {
            playlistShare();
        } else if (v == layoutDelete) {
            playlistDelete();
        }
    }

    private void playlistPlay() {
        if (fullPlayList.size() == 0) {
            return;
        }

        App.songPlaylist.clear();
        App.songPlaylist.addAll(fullPlayList);
        App.songIndex = 0;

        App.gateCheck(getActivity(), fullPlayList.get(0), true);
    }

    private void playlistShuffle() {
        if (fullPlayList.size() == 0) {
            return;
        }

        // The shuffle works on a copy, so the order shown in the list is kept; the queue starts at
        // the first song of the shuffled copy.
        ArrayList<Media> shufflePlayList = new ArrayList<>(fullPlayList);

        Collections.shuffle(shufflePlayList);

        App.songPlaylist.clear();
        App.songPlaylist.addAll(shufflePlayList);
        App.songIndex = 0;

        App.gateCheck(getActivity(), shufflePlayList.get(0), true);
    }

    private void playlistSync() {
        // The tag joins type and id with an underscore, so "MY_PLAYLIST" and "42" give
        // "MY_PLAYLIST_42". App.syncMap keys running syncs by this tag, so a reopened playlist
        // finds its sync.
        String tag = playlistType + "_" + playlistId;
        asyncSyncList = (AsyncSyncList) App.syncMap.get(tag);

        if (asyncSyncList == null) {
            // The new task gets fullPlayList and this fragment as its listener, and is registered
            // under the tag so a later call reattaches to it.
            App.startTask(asyncSyncList = new AsyncSyncList(getActivity(), playlistId, playlistName, playlistType, tag, fullPlayList, this));
            App.syncMap.put(tag, asyncSyncList);
        }
        else {
            // A sync for this playlist is already running; reattach to it
            onSyncListStart();

            asyncSyncList.reshow(getActivity());
        }
    }

    private void playlistShare() {
        // shareLink is only set from a featured playlist response; otherwise the playlist id is
        // shared through App.shareID.
        if (!TextUtils.isEmpty(shareLink)) {
            App.shareText(getActivity(), shareLink);
        } else {
            App.shareID(getActivity(), playlistId);
        }
    }

    private void playlistDelete() {
        Utility.confirm(getActivity(), App.appName, "Are you sure you want to delete this playlist?", new Runnable() {
            @Override
            public void run() {
                delete();
            }
        }, null);
    }

    private boolean isUserPlaylist()
    {
        return playlistType.equalsIgnoreCase("MY_PLAYLIST");
    }

    /**
     * Resets paging to the first page and empties the adapter before fetching, so rows from the
     * previous load aren't kept.
     */
    public void reload() {
        start = 0;

        adapter.clear();

        load();
    }

    public void load() {
        // Any running fetch is cancelled first, so only the newest fetch delivers its result to
        // the list.
        unload();

        // Local playlists load from the device store, so they need no network connection.
        if (playlistLocal || Utility.isInternetAvailable(getActivity())) {
            App.startTask(asyncGetFullPlaylist = new AsyncGetFullPlaylist());
        } else {
            // When offline, the refresh indicator is stopped here, because no task will call
            // onRefreshComplete.
            if (playlistRefreshListView.isRefreshing()) {
                playlistRefreshListView.onRefreshComplete();
            }

            Utility.showInternetError(getActivity());
        }
    }

    public void unload() {
        // Only a RUNNING task is cancelled, and its loading dialog is closed here since
        // onPostExecute will not run; the reference is dropped in every case, so the next call
        // starts fresh.
        if (asyncGetFullPlaylist != null) {
            if (asyncGetFullPlaylist.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetFullPlaylist.cancel(true);
                LoadingDialog.dismiss();
            }

            asyncGetFullPlaylist = null;
        }
    }

    public void delete() {
        undelete();

        // A local playlist is deleted at once by removing its stored group under the sync tag, and
        // the screen closes only if that succeeds. A remote one is deleted by AsyncPlaylistDelete,
        // which closes the screen on success.
        if (playlistLocal) {
            if (App.deleteSyncItemGroup(App.getSyncTag(playlistId, playlistName, playlistType))) {
                stack.pop(this);
            } else {
                Utility.toast(getActivity(), "Unable to delete playlist!");
            }
        } else {
            if (Utility.isInternetAvailable(getActivity())) {
                App.startTask(asyncDelete = new AsyncPlaylistDelete(getActivity(), playlistName, playlistCategory));
            } else {
                Utility.showInternetError(getActivity());
            }
        }
    }

    /**
     * Cancels only a running task and then drops the reference; unlike unload, it does not dismiss
     * the loading dialog.
     */
    public void undelete() {
        if (asyncDelete != null) {
            if (asyncDelete.getStatus() == AsyncTask.Status.RUNNING) {
                asyncDelete.cancel(true);
            }

            asyncDelete = null;
        }
    }

    public void remove(Media media) {
        unremove();

        if (playlistLocal) {
            // The stored copy is deleted first; the row disappears only if that succeeds. The copy
            // has no row id, so it carries this playlist's tag to be found by post and tag.
            SyncItem item = SyncItem.copyMedia(media);
            item.setSyncTag(playlistId, playlistName, playlistType);
            if (App.deleteSyncItem(item)) {
                adapter.remove(media);
            } else {
                Utility.toast(getActivity(), "Unable to remove song!");
            }
        } else {
            // Remote songs are removed by AsyncPlaylistUnadd, which changes the list only after
            // the server confirms.
            if (Utility.isInternetAvailable(getActivity())) {
                App.startTask(asyncRemove = new AsyncPlaylistUnadd(getActivity(), media, playlistName, playlistCategory));
            } else {
                Utility.showInternetError(getActivity());
            }
        }
    }

    public void unremove() {
        if (asyncRemove != null) {
            if (asyncRemove.getStatus() == AsyncTask.Status.RUNNING) {
                asyncRemove.cancel(true);
            }

            asyncRemove = null;
        }
    }

    @Override
    public void onSyncListStart() {
        // Also called by playlistSync when it reattaches to a running sync. Sync and delete stay
        // disabled and pulling stays off until onSyncListDone restores the saved mode.
        imageSync.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
        layoutSync.setEnabled(false);
        layoutDelete.setEnabled(false);

        mode = playlistRefreshListView.getMode();
        playlistRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter.startSync();
    }

    @Override
    public void onSyncListItemProgress(int index, int progress) {
        // Progress for one item reaches the adapter by its index; onSyncListItemDone reports the
        // same index at 100.
        adapter.updateSync(index, progress);
    }

    @Override
    public void onSyncListItemDone(int index) {
        adapter.updateSync(index, 100);
    }

    @Override
    public void onSyncListDone(boolean success) {
        imageSync.clearAnimation();
        // A successful sync shows the synced (red) icon; a failed one shows the plain icon.
        imageSync.setImageResource(success ? R.drawable.control_sync_red : R.drawable.control_sync);
        layoutSync.setEnabled(true);
        layoutDelete.setEnabled(true);

        playlistRefreshListView.setMode(mode);
        adapter.stopSync();
    }

    /**
     * Removes one song from a remote playlist on the server, with the loading dialog shown from
     * onPreExecute until onPostExecute.
     */
    public class AsyncPlaylistUnadd extends AsyncTask<Object, Object, Object> {

        private Context context;
        private Media media;
        private String name, category;

        public AsyncPlaylistUnadd(Context context, Media media, String name, String category) {
            this.context = context;
            this.media = media;
            this.name = name;
            this.category = category;
        }

        @Override
        public Object doInBackground(Object... params) {
            // The song is identified by its post id, together with the playlist name and category.
            return CaltexApi.removePlaylistSong(context, media.getPostId(), name, category, App.getTag(context));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            LoadingDialog.show(context);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            boolean success = false;

            try {
                // Success only when the reply equals this exact text. Any other reply, or null,
                // leaves the list unchanged, and the dialog is still dismissed.
                success = result != null && result.equals("Successfully Removed");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (success) {
                // If the adapter can't remove the song locally, the whole playlist is fetched
                // again so the list matches the server.
                if (adapter.remove(media)) {
                    // The last song was removed, so the playlist is gone as well
                    if (adapter.getCount() == 0) {
                        App.reloadPlaylistHome = true;
                        stack.pop(FragmentPlaylistsList.this);

                        App.removePlaylist(context, name, playlistCategory);
                    }
                } else {
                    reload();
                }
            }

            LoadingDialog.dismiss();
        }
    }

    /**
     * Deletes the whole remote playlist on the server. On success it flags the home playlists for
     * reload, closes this screen and calls App.removePlaylist with the name and category.
     */
    public class AsyncPlaylistDelete extends AsyncTask<Object, Object, Object> {

        private Context context;
        private String name, category;

        public AsyncPlaylistDelete(Context context, String name, String category) {
            this.context = context;
            this.name = name;
            this.category = category;
        }

        @Override
        public Object doInBackground(Object... params) {
            return CaltexApi.removePlaylist(context, name, category, App.getTag(context));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            LoadingDialog.show(context);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            boolean success = false;

            try {
                success = result != null && result.equals("Successfully Removed");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (success) {
                App.reloadPlaylistHome = true;
                stack.pop(FragmentPlaylistsList.this);

                App.removePlaylist(getActivity(), name, category);
            }

            LoadingDialog.dismiss();
        }
    }

    /**
     * Fetches songs on a worker thread and applies them on the main thread. The source and parser
     * depend on playlistLocal and playlistType, which are checked the same way in both methods.
     */
    public class AsyncGetFullPlaylist extends AsyncTask<Object, Object, Object> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Only the first page shows the blocking dialog; later pages rely on the pull
            // indicator.
            if (start == 0) {
                LoadingDialog.show(getActivity());
            }
        }

        @Override
        public Object doInBackground(Object... params) {
            if (playlistLocal) {
                // Local playlists return an empty, non-null marker here, so onPostExecute goes on
                // to read the device store on the main thread.
                return "";
            } else {
                if (playlistType.equalsIgnoreCase("MY_PLAYLIST")) {
                    // User playlists are paged with start and limit; featured ones come back whole
                    // by id.
                    return CaltexApi.getFullPlayList(playlistName, playlistCategory, String.valueOf(start), String.valueOf(limit), playlistId);
                } else {
                    return CaltexApi.getFeaturedPlayList(playlistId);
                }
            }
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // A null result skips parsing, but the refresh indicator and the dialog are still
            // cleared.
            if (result != null) {
                if (playlistLocal) {
                    getPlaylistLocal();
                } else {
                    if (playlistType.equalsIgnoreCase("MY_PLAYLIST")) {
                        getPlaylistUser(result);
                    } else {
                        getPlaylist(result);
                    }
                }
            }

            playlistRefreshListView.onRefreshComplete();

            LoadingDialog.dismiss();
        }

        private void getPlaylistLocal() {
            // Stored songs are found by the playlist's sync tag; items that can't be turned into
            // Media are skipped.
            ArrayList<SyncItem> items = SyncItem.loadBy(App.getSyncTag(playlistId, playlistName, playlistType));
            Media item;

            for (SyncItem syncItem : items) {
                item = SyncItem.copyMedia(syncItem);

                if (item == null) {
                    continue;
                }

                fullPlayList.add(item);
            }

            // Every song here comes from the device store, so the sync icon is set to synced.
            imageSync.setImageResource(R.drawable.control_sync_red);

            adapter.notifyDataSetChanged();
        }

        private void getPlaylist(Object result) {
            JSONObject jsonObject;
            JSONObject jsonShareLink;
            JSONArray jsonPlaylist;
            Media playlistItem;
            int syncCount = 0;

            // The list is replaced on each call rather than appended to, because featured
            // playlists aren't paged.
            fullPlayList.clear();

            try {
                jsonObject = new JSONObject(result.toString());

                // A missing SHARE_LINK leaves the share link as it was; the song list is read
                // either way.
                jsonShareLink = jsonObject.optJSONObject("SHARE_LINK");

                if (jsonShareLink != null) {
                    shareLink = jsonShareLink.optString("link", "");
                }

                // getJSONArray throws when SONG_LIST is missing. Songs are gathered in a separate
                // list and added only after the whole array parses, so a missing key or any
                // failing entry is swallowed and the cleared list stays empty.
                jsonPlaylist = jsonObject.getJSONArray("SONG_LIST");

                if (jsonPlaylist != null) {
                    ArrayList<Media> playList = new ArrayList<>();

                    for (int i = 0; i < jsonPlaylist.length(); i++) {
                        playlistItem = Media.copyPlaylistMP3JSON(jsonPlaylist.getJSONObject(i));

                        if (playlistItem != null) {
                            // Each song already stored on the device counts toward syncCount.
                            SyncItem syncItem = SyncItem.getByPost(playlistItem.getPostId());

                            if (syncItem != null) {
                                ++syncCount;
                            }

                            playList.add(playlistItem);
                        }
                    }

                    if (jsonPlaylist.length() > 0) {
                        fullPlayList.addAll(playList);
                    }
                }
            } catch (Exception e) {
            }

            if (imageSync != null) {
                // The synced icon is shown only when every parsed song is stored: 12 songs with 12
                // stored show red, while 12 with 11 stored, or an empty list, show the plain icon.
                if (fullPlayList.size() > 0 && fullPlayList.size() == syncCount && playlistCategory.equalsIgnoreCase("mp3")) {
                    imageSync.setImageResource(R.drawable.control_sync_red);
                } else {
                    imageSync.setImageResource(R.drawable.control_sync);
                }
            }

            adapter.notifyDataSetChanged();
        }

        private void getPlaylistUser(Object result) {
            JSONArray jsonPlaylist;
            Media playlistItem;
            int syncCount = 0;

            try {
                // The user playlist response is a bare JSON array, unlike the featured response,
                // which is an object with SHARE_LINK and SONG_LIST.
                jsonPlaylist = new JSONArray(result.toString());

                if (jsonPlaylist != null) {
                    ArrayList<Media> playList = new ArrayList<>();

                    for (int i = 0; i < jsonPlaylist.length(); i++) {
                        playlistItem = Media.copyPlaylistItemJSON(jsonPlaylist.getJSONObject(i));

                        if (playlistItem != null) {
                            SyncItem syncItem = SyncItem.getByPost(playlistItem.getPostId());

                            if (syncItem != null) {
                                ++syncCount;
                            }

                            playList.add(playlistItem);
                        }
                    }

                    if (jsonPlaylist.length() > 0) {
                        // A non-empty first page moves start from 0 to 15, so the next pull-up
                        // asks from offset 15. An empty page leaves start unchanged, so the same
                        // offset is requested again.
                        start += limit;

                        fullPlayList.addAll(playList);
                    }
                }
            } catch (Exception e) {
            }

            // The sync icon is only updated after the first page
            if (imageSync != null && start == limit) {
                // syncCount counts stored songs on this page only, and it is compared with the
                // full size of fullPlayList.
                if (fullPlayList.size() > 0 && fullPlayList.size() == syncCount && playlistCategory.equalsIgnoreCase("mp3")) {
                    imageSync.setImageResource(R.drawable.control_sync_red);
                } else {
                    imageSync.setImageResource(R.drawable.control_sync);
                }
            }

            adapter.notifyDataSetChanged();
        }
    }
}
