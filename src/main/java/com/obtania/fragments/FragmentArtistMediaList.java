/*
 * Shows one artist's media in a pull-to-refresh list under a header holding the artist logo, with
 * three tabs that switch between MP3s, videos and albums. The artist name and logo URL arrive as
 * fragment arguments set by instance and are read in onCreateView. A background task fetches the
 * artist's entries as a JSON array, sorts each parsed Media into one of three lists by category,
 * and filterType hands the list for the current tab to the adapter. reload clears everything and
 * starts a new fetch; onResume calls it when the adapter is empty, and a pull gesture calls it
 * through onRefresh. The type field is shared by the tab handler, filterType and the row menu
 * handler, so all three work on the same tab.
 */
package com.obtania.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.adapters.AdapterArtistMedia;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.PopupController;
import com.obtania.customControl.CustomProgressDialog;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The fragment is its own refresh, click and adapter listener, so pull gestures, header and tab
 * taps, and row events all land in the methods below.
 */
public class FragmentArtistMediaList extends FragmentCaltex implements
        PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener,
        AdapterArtistMedia.AdapterArtistMediaListener {

    private PullToRefreshListView artist_song_listview;
    private AdapterArtistMedia adapter = null;

    /**
     * List handed to the adapter when it is built; the tabs later swap in one of the three
     * category lists below through updateData.
     */
    private ArrayList<Media> artistMediaList = new ArrayList<Media>();
    private ArrayList<Media> artistMediaMP3sList = new ArrayList<Media>();
    private ArrayList<Media> artistMediaVideosList = new ArrayList<Media>();
    private ArrayList<Media> artistMediaAlbumsList = new ArrayList<Media>();

    /**
     * Current fetch task, or null when none has been started since the last unload; unload cancels
     * it while it is still running.
     */
    private AsyncGetArtistSongs asyncGetArtistSongs = null;
    /**
     * Progress dialog replaced by each new task's constructor and shown while that task runs;
     * unload and onPostExecute dismiss it.
     */
    private CustomProgressDialog dialog;
    private ImageButton buttonBack;
    private ImageView img_menu_mp3s, img_menu_videos, img_menu_albums;
    private TextView textTitle, txt_menu_mp3s, txt_menu_videos,
            txt_menu_albums;
    private View menu_mp3s, menu_videos, menu_albums;
    private String selected_artist_name, logoUrl;
    /**
     * Selected tab: 0 for MP3s, 1 for videos, 2 for albums. As a field it outlives a rebuilt view,
     * so onCreateView can reselect the same tab.
     */
    private int type = 0;
    private ViewGroup layoutPopup;
    private PopupController popController;

    /**
     * Stores the artist name and logo URL under the "name" and "url" argument keys that
     * onCreateView reads back.
     */
    public static FragmentArtistMediaList instance(String name, String url) {
        FragmentArtistMediaList f = new FragmentArtistMediaList();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_media_list, null);

        Bundle bundle = getArguments();
        selected_artist_name = bundle.getString("name", null);
        logoUrl = bundle.getString("url", "");
        // A missing or empty name blanks both values and shows a toast, so the title stays empty
        // and no logo load starts below.
        if (TextUtils.isEmpty(selected_artist_name)) {
            selected_artist_name = "";
            logoUrl = "";
            Utility.toast(getActivity(), "Artist not found!");
        }

        // Passing the fragment as the adapter's listener routes row taps to onArtistMediaSelect
        // and row menu taps to onArtistMediaMenu.
        adapter = new AdapterArtistMedia(getActivity(), this, artistMediaList, this);

        buttonBack = (ImageButton) view.findViewById(R.id.buttonLeft);
        buttonBack.setOnClickListener(this);
        textTitle = (TextView) view.findViewById(R.id.textTitle);
        textTitle.setText(selected_artist_name);

        artist_song_listview = (PullToRefreshListView) view
                .findViewById(R.id.artist_song_listview);
        // Only a pull down from the top of the list triggers onRefresh.
        artist_song_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        artist_song_listview.setOnRefreshListener(this);
        // The logo layout is inflated with no parent and attached as a header of the inner
        // ListView, so it scrolls with the rows.
        View logoLayout = getActivity().getLayoutInflater().inflate(R.layout.content_artist_logo, null);
        ImageView artistLogo = (ImageView) logoLayout.findViewById(R.id.artist_logo);
        final ProgressBar loader_grid_artist_image = (ProgressBar) logoLayout.findViewById(R.id.item_loader_grid_artist_image);
        ListView lv = artist_song_listview.getRefreshableView();
        // The header is added before setAdapter further down, the order older ListView versions
        // need for header views.
        lv.addHeaderView(logoLayout);

        // The spinner shows only while a logo loads; both callbacks hide it and return false, so
        // Glide still puts the loaded or error image into the ImageView itself.
        if (logoUrl.length() > 0) {
            loader_grid_artist_image.setVisibility(View.VISIBLE);
            Glide.with(getActivity())
                    .load(Utility.fixImageUrl(logoUrl))
                    .apply(App.getProfileRequestOptions())
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e,
                                                    Object model, Target<Drawable> target,
                                                    boolean isFirstResource) {
                            loader_grid_artist_image.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model, Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {

                            loader_grid_artist_image.setVisibility(View.GONE);
                            return false;
                        }

                    }).into(artistLogo);

        }
        menu_mp3s = view.findViewById(R.id.menu_mp3s);
        img_menu_mp3s = (ImageView) view.findViewById(R.id.img_menu_mp3s);
        txt_menu_mp3s = (TextView) view.findViewById(R.id.txt_menu_mp3s);
        menu_mp3s.setOnClickListener(this);

        menu_videos = view.findViewById(R.id.menu_videos);
        img_menu_videos = (ImageView) view.findViewById(R.id.img_menu_videos);
        txt_menu_videos = (TextView) view.findViewById(R.id.txt_menu_videos);
        menu_videos.setOnClickListener(this);

        menu_albums = view.findViewById(R.id.menu_albums);
        img_menu_albums = (ImageView) view.findViewById(R.id.img_menu_albums);
        txt_menu_albums = (TextView) view.findViewById(R.id.txt_menu_albums);
        menu_albums.setOnClickListener(this);

        lv.setAdapter(adapter);

        // The three-dots popup lives in this fragment's layout and is opened by onArtistMediaMenu.
        layoutPopup = (ViewGroup) view.findViewById(R.id.layout_three_dots_popup);
        popController = new PopupController(getActivity(), layoutPopup, null);
        // A rebuilt view marks the kept type's tab.
        onClick(type == 1 ? menu_videos : type == 2 ? menu_albums : menu_mp3s);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter count leaves out the logo header, so a first display or an emptied list
        // fetches, while rows kept from before are reused.
        if (adapter.getCount() == 0)
            reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        reload();
    }

    @Override
    public void onClick(View view) {
        // Back pops this fragment from the shared stack. Each tab branch paints its own icon and
        // label red and the other two white, then stores its index in type and shows that list.
        if (view == buttonBack) {
            stack.pop(this);
        } else if (view == menu_mp3s) {
            img_menu_mp3s.setImageResource(R.drawable.menu_icon_mp3_red);
            txt_menu_mp3s
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));

            img_menu_videos
                    .setImageResource(R.drawable.menu_icon_videos_white);
            txt_menu_videos
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

            img_menu_albums
                    .setImageResource(R.drawable.menu_icon_album_white);
            txt_menu_albums
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            type = 0;
            filterType();
        } else if (view == menu_videos) {

            img_menu_mp3s.setImageResource(R.drawable.menu_icon_mp3_white);
            txt_menu_mp3s
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

            img_menu_videos.setImageResource(R.drawable.menu_icon_videos_red);
            txt_menu_videos
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));

            img_menu_albums
                    .setImageResource(R.drawable.menu_icon_album_white);
            txt_menu_albums
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
            type = 1;
            filterType();
        } else if (view == menu_albums) {

            img_menu_mp3s.setImageResource(R.drawable.menu_icon_mp3_white);
            txt_menu_mp3s
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

            img_menu_videos
                    .setImageResource(R.drawable.menu_icon_videos_white);
            txt_menu_videos
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

            img_menu_albums.setImageResource(R.drawable.menu_icon_album_red);
            txt_menu_albums
                    .setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            type = 2;
            filterType();
        }
    }

    @Override
    public void onArtistMediaSelect(Media media) {
        // Albums open a playlist fragment for the album's post id, pushed on the same stack; any
        // other category goes through App.gateCheck.
        if (media.getCategory().equalsIgnoreCase("album")) {
            stack.push(FragmentPlaylistsList.instance(
                    media.getPostId(),
                    media.getSong_name(), "Mp3", "Album",
                    media.getCover(), false));
        } else {
            App.gateCheck(getActivity(), media, false);
        }
    }

    @Override
    public void onArtistMediaMenu(int position) {
        Media selectedMedia = null;
        boolean hideVideoMenu = true;
        // position indexes the list of the current tab, the one filterType gave the adapter, so it
        // must be read with the same type. Only the videos tab tells the popup not to hide its
        // video menu.
        if (type == 0) {
            selectedMedia = artistMediaMP3sList.get(position);
        } else if (type == 1) {
            selectedMedia = artistMediaVideosList.get(position);
            hideVideoMenu = false;
        } else {
            selectedMedia = artistMediaAlbumsList.get(position);
        }
        popController.show(selectedMedia, hideVideoMenu, false);
    }

    public void reload() {
        // Clearing the adapter and all three category lists before fetching keeps a new result
        // from being appended to old entries.
        adapter.clear();
        artistMediaMP3sList.clear();
        artistMediaVideosList.clear();
        artistMediaAlbumsList.clear();
        load();
    }

    /**
     * A type outside 0 to 2 leaves the adapter unchanged.
     */
    public void filterType() {
        if (type == 0) {
            adapter.updateData(artistMediaMP3sList);
        } else if (type == 1) {
            adapter.updateData(artistMediaVideosList);
        } else if (type == 2) {
            adapter.updateData(artistMediaAlbumsList);
        }
    }

    public void load() {
        // Any earlier task is cancelled first, so one fetch runs at a time. Without a connection a
        // pending pull-to-refresh animation is ended and an error is shown instead of fetching.
        unload();
        if (Utility.isInternetAvailable(getActivity())) {
            asyncGetArtistSongs = new AsyncGetArtistSongs();
            App.startTask(asyncGetArtistSongs);
        } else {
            if (artist_song_listview.isRefreshing()) artist_song_listview.onRefreshComplete();
            Utility.showInternetError(getActivity());
        }
    }

    public void unload() {
        if (asyncGetArtistSongs != null) {
            // Only a running task is cancelled, and its dialog is closed here since onPostExecute
            // will not run. The reference is cleared in every case.
            if (asyncGetArtistSongs.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetArtistSongs.cancel(true);
                dialog.dismiss();
            }
            asyncGetArtistSongs = null;
        }
    }

    /**
     * The API call runs on a background thread, and parsing plus list updates run in onPostExecute
     * on the main thread.
     */
    public class AsyncGetArtistSongs extends AsyncTask<Object, Object, Object> {

        public AsyncGetArtistSongs() {
            // Built by load on the main thread; each task makes a fresh non-cancelable, titleless
            // dialog with a transparent background and stores it in the field, so unload dismisses
            // this task's dialog.
            dialog = new CustomProgressDialog(getActivity(), R.layout.progressdialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
        }

        @Override
        public Object doInBackground(Object... params) {
            // onPostExecute takes the returned value as any object and parses its string form.
            return CaltexApi.getArtistSongs(selected_artist_name);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            // A null or blank result adds nothing. Line breaks are stripped before the string is
            // parsed as a JSON array. Each entry that Media.copyArtistMediaJSON turns into a
            // non-null Media goes to albums for category album, videos for video, and MP3s for
            // every other value, so a category of "Audio" lands in MP3s. A failure partway keeps
            // the entries added before it and skips filterType.
            if (result != null)
                try {
                    if (result.toString().trim().length() > 0) {
                        String json = result.toString().replace("\n", "")
                                .replace("\r", "");
                        JSONArray jsonEntries = new JSONArray(json);
                        for (int i = 0; i < jsonEntries.length(); i++) {
                            Media media = Media.copyArtistMediaJSON(jsonEntries
                                    .getJSONObject(i));
                            if (media != null) {
                                String category = media.getCategory().toLowerCase();
                                if (category.equalsIgnoreCase("album")) {
                                    artistMediaAlbumsList.add(media);
                                } else if (category.equalsIgnoreCase("video")) {
                                    artistMediaVideosList.add(media);
                                } else {
                                    artistMediaMP3sList.add(media);
                                }
                            }
                        }

                        filterType();
                    }
                } catch (Exception e) {

                }

            // The refresh animation and dialog are closed whatever the result was.
            artist_song_listview.onRefreshComplete();
            dialog.dismiss();
        }

        @Override
        public void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
    }
}
