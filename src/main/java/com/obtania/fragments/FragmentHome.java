/*
 * Runs the home screen: it fetches pages of media from the API in a background task and shows them
 * in a pull-to-refresh grid topped by header rows. A load starts in onResume or from a pull
 * gesture, goes through reload or exclusive, and runs as AsyncGetHome. Its onPostExecute either
 * rebuilds every header row through showList (first page) or appends cells to the adapter (later
 * pages). The fragment and the task share the page offset start, the accumulated
 * tempExclusiveList, trendingList and the in-flight task reference asyncGetHome. An interstitial
 * ad may also be shown when the view is created.
 */
package com.obtania.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.adapters.AdapterHome;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ActivitySignin;
import com.obtania.controllers.FragmentStack;
import com.obtania.customControl.HeaderGridView;
import com.obtania.customControl.SquareImageView;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;
import com.obtania.objects.Media;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

import org.json.JSONArray;

public class FragmentHome extends FragmentCaltex implements View.OnClickListener {
    private final static String TAG = "FragmentHome";
    /**
     * Backs the grid cells below the header rows; showList replaces its list with gridList, and
     * later pages are appended through addMoreMedia.
     */
    private AdapterHome adapter = null;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Offset of the next page to request. reload sets it to 0, and each non-empty page advances it
     * by limit, giving requests at 0, 40, 80 and so on.
     */
    private int start = 0;
    private int limit = 40;

    private ArrayList<Media> exclusiveList = new ArrayList<>();
    /**
     * Holds every item loaded since the last first-page load, across pages, so onResume can
     * rebuild the header rows and grid without fetching again.
     */
    private ArrayList<Media> tempExclusiveList = new ArrayList<>();
    /**
     * Filled by getTrending on a first-page load only and read by getTrendingView; later pages
     * leave it as it is.
     */
    private ArrayList<Media> trendingList = new ArrayList<>();

    /**
     * Both lists are recreated on every showList call: tempPlayList takes up to two playlists and
     * gridList takes everything else.
     */
    ArrayList<Media> tempPlayList = new ArrayList<>();
    ArrayList<Media> gridList = new ArrayList<>();
    

    private PullToRefreshGridView refreshGridView;
    private HeaderGridView gridView;
    private ProgressBar progressBar;

    /**
     * Non-null while a fetch is in flight; set back to null by onPostExecute or unexclusive.
     * onResume checks it so it does not start a second load over a running one.
     */
    private AsyncGetHome asyncGetHome = null;

    /**
     * Header rows are kept in fields so showList can remove the previous set before adding new
     * ones; without this each rebuild would stack another copy of every row.
     */
    private View radioRowView, firstRowView, secondRowView, trendingView, adsView;

    /**
     * Passed unchanged to FragmentPlaylistsList when a playlist row is opened.
     */
    private String type = "Mp3";

    private AdView adView;
    private ImageView imageLogo;

    /**
     * Builds the grid and wires the pull gestures: pulling down restarts from offset 0 through
     * reload, and pulling up requests the next page at the current start.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, null);
        context = getActivity();
        this.inflater = inflater;

        adapter = new AdapterHome(getActivity(), exclusiveList);

        progressBar = view.findViewById(R.id.progressBar);

        refreshGridView = view.findViewById(R.id.grid_exclusive_media);
        gridView = (HeaderGridView) refreshGridView.getRefreshableView();
        // This header is added once here and showList never removes it, so it always stays above
        // the rows that showList adds.
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.content_empty, null);
        gridView.addHeaderView(emptyView);

        refreshGridView.setAdapter(adapter);
        refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                exclusive();
            }
        });

        // Clicks on rows and buttons push child fragments through this stack into the
        // home_fragment container.
        stack = new FragmentStack(getActivity(), getChildFragmentManager(), view, R.id.home_fragment);

        // App.isAdShownHome is set only once an interstitial has loaded and been shown, so after
        // that no further load is requested; if loading never succeeds, a later onCreateView tries
        // again.
        if (!App.isAdShownHome && App.isAdMob) {
            InterstitialAd.load(getContext(), getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    interstitialAd.show(getActivity());
                    App.isAdShownHome = true;
                }
            });
        }

        imageLogo = view.findViewById(R.id.imageLogo);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When there is no data and no fetch running, a fresh first page is loaded. Otherwise the
        // headers and grid are rebuilt from every item loaded so far.
        if (adapter.getCount() == 0 && asyncGetHome == null) {
            reload();
        } else showList(tempExclusiveList);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Builds the header row with two buttons: one pushes the radio listing into this fragment's
     * stack, the other hands off to App.openTV.
     */
    @SuppressLint("InflateParams")
    public View getRadioView() {
        View view = inflater.inflate(R.layout.content_radio, null);
        LinearLayout linearRadio = view.findViewById(R.id.radioButton);
        linearRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stack.push(new FragmentRadioListing());
            }
        });
        LinearLayout linearTvButton = view.findViewById(R.id.tvButton);
        linearTvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.openTV(getActivity());
            }
        });
        return view;
    }

    /**
     * Returns null when the fragment is detached. The AdMob banner starts hidden, and
     * loadGoogleAds makes it visible once an ad arrives.
     */
    @SuppressLint("InflateParams")
    private View getAdsView() {
        if (getActivity() != null) {
            View view;
            if (App.isAdMob) {
                view = getActivity().getLayoutInflater().inflate(R.layout.ads_google_standard_banner, null);
                adView = view.findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.ads_standard_banner, null);
            }
            return view;
        }
        return null;
    }

    /**
     * Needs adView to have been set by the AdMob branch of getAdsView. A loaded ad reveals the
     * banner and notifies the adapter so the grid lays out again; a failed load keeps it hidden.
     */
    private void loadGoogleAds() {
        adView.loadAd(App.requestAd());
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                adView.setVisibility(View.GONE);
                Log.d("ads error", adError.getMessage());
            }
        });
    }

    /**
     * Builds the horizontal trending strip from trendingList. The strip is hidden when the list is
     * empty, and null is returned when no activity is attached.
     */
    @SuppressLint("InflateParams")
    private View getTrendingView() {
        if (getActivity() != null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.home_top_horizon_scrollview, null);
            LinearLayout layoutTrending = view.findViewById(R.id.layoutTrending);
            if (trendingList.size() > 0) {
                layoutTrending.setVisibility(View.VISIBLE);
                LinearLayout horizontalView = view.findViewById(R.id.home_trending_gallery);

                // Caps the strip at 20 tiles; for example, 25 trending items give 20 tiles and 7
                // give 7.
                int size = Math.min(20, trendingList.size());
                for (int i = 0; i < size; i++) {
                    try {
                        final Media media = trendingList.get(i);
                        View tileView = inflater.inflate(R.layout.item_horizon_radio, null);
                        // Each tile is a square a third of the device width wide; for example, a
                        // width of 1080 gives 360 by 360.
                        tileView.setLayoutParams(new ViewGroup.LayoutParams(Utility.getDeviceWidth(getActivity()) / 3, Utility.getDeviceWidth(getActivity()) / 3));
                        ImageView item_bottom_img_list_artist_image = tileView.findViewById(R.id.item_bottom_img_list_artist_image);
                        ProgressBar item_bottom_loader_list_artist_image = tileView.findViewById(R.id.item_bottom_loader_list_artist_image);
                        TextView item_bottom_txt_list_artist_name = tileView.findViewById(R.id.item_bottom_txt_list_artist_name);

                        TextView albumName = tileView.findViewById(R.id.item_bottom_txt_list_artist_album_name);
                        TextView albumDetail = tileView.findViewById(R.id.item_bottom_txt_list_artist_album_detail);

                        item_bottom_txt_list_artist_name.setText(trendingList.get(i).getArtist_name());
                        // A song name equal to the literal text "null", in any case, is shown as
                        // blank.
                        if (!trendingList.get(i).getSong_name().equalsIgnoreCase("null"))
                            albumName.setText(trendingList.get(i).getSong_name());
                        else albumName.setText("");

                        albumDetail.setText(" " + trendingList.get(i).getPlays());

                        String image = trendingList.get(i).getImage();
                        // An empty image string starts no Glide load for the tile. Otherwise both
                        // Glide callbacks hide the tile's spinner and return false so Glide still
                        // sets or handles the result.
                        if (image.length() > 0) {
                            Glide.with(getActivity()).load(Utility.fixImageUrl(image)).apply(App.getProfileRequestOptions())
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            item_bottom_loader_list_artist_image.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            item_bottom_loader_list_artist_image.setVisibility(View.GONE);
                                            return false;
                                        }
                                    })
                                    .into(item_bottom_img_list_artist_image);
                        }
                        tileView.setTag(i);
                        tileView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.gateCheck(getActivity(), media, false);
                            }
                        });
                        horizontalView.addView(tileView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else layoutTrending.setVisibility(View.GONE);
            return view;
        }
        return null;
    }

    /**
     * Builds one full-width top row for a media item. Playlists show their post title, other items
     * show the artist and song name, and the icon is picked by whether the category is "video".
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    private View getTopView(final Media media) {
        View item = inflater.inflate(R.layout.item_list_home, null);
        SquareImageView gridImageView = item.findViewById(R.id.item_img_grid_artist_image);
        final TextView gridTextName = item.findViewById(R.id.item_txt_grid_artist_name);
        final TextView gridTextSongName = item.findViewById(R.id.item_txt_grid_artist_song_name);

        final ImageView imageMediaType = item.findViewById(R.id.item_img_grid_media_type);
        final ProgressBar item_loader_grid_artist_image = item.findViewById(R.id.item_loader_grid_artist_image);

        if (media.getPost_type().equalsIgnoreCase("playlist")) {
            if (media.getPost_title() != null)
                if (media.getPost_title().length() > 0)
                    gridTextName.setText(media.getPost_title());
        } else {
            if (media.getArtist_name() != null)
                if (media.getArtist_name().length() > 0)
                    gridTextName.setText(media.getArtist_name());

            if (media.getSong_name() != null) {
                if (media.getSong_name().length() > 0)
                    gridTextSongName.setText(media.getSong_name());
            }
        }

        if (media.getCategory().equalsIgnoreCase("video")) {
            imageMediaType.setBackgroundResource(R.drawable.home_video_singer_icon);
        } else {
            imageMediaType.setBackgroundResource(R.drawable.home_music_singer_icon);
        }

        String image = media.getImage();
        item_loader_grid_artist_image.setVisibility(View.VISIBLE);
        // The image load is started only while an activity is attached; the spinner shown above is
        // hidden by either Glide callback.
        if (getActivity() != null) {
            Glide.with(getActivity()).load(Utility.fixImageUrl(image)).apply(App.getProfileRequestOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            item_loader_grid_artist_image.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            item_loader_grid_artist_image.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(gridImageView);
        }

        gridImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        gridImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The cover and thumb are swapped on mediaCopy before it is opened. old_cover
                    // keeps the original cover and is passed to the playlist screen.
                    Media mediaCopy = Media.getJSON(Media.toJSON(media));
                    String old_cover = mediaCopy.getCover();
                    mediaCopy.setCover(mediaCopy.getThumb());
                    mediaCopy.setThumb(old_cover);
                    // Playlists open at once for a user with an account and access. Otherwise a
                    // stored guest flag grants a single opening, since it is cleared and
                    // PREF_SONG_START is set. Without that flag the sign-in screen opens with
                    // showback false.
                    if (mediaCopy.getPost_type().equalsIgnoreCase("playlist")) {
                        if (Prefs.hasAccount(getContext()) && Prefs.hasAccessed(getContext())){
                            stack.push(FragmentPlaylistsList.instance(mediaCopy.getPostId(), mediaCopy.getSong_name(), type, mediaCopy.getCategory(), old_cover, false));
                        }else {
                            if (Prefs.getBoolean(getContext().getApplicationContext(), "PREF_GUEST_LOGIN")){
                                Prefs.putBoolean(getContext(), "PREF_GUEST_LOGIN", false);
                                Prefs.putBoolean(getContext(), "PREF_SONG_START", true);
                                stack.push(FragmentPlaylistsList.instance(mediaCopy.getPostId(), mediaCopy.getSong_name(), type, mediaCopy.getCategory(), old_cover, false));
                            }else {
                                Intent intent = new Intent(getContext(), ActivitySignin.class);
                                intent.putExtra("showback", false);
                                startActivity(intent);
                            }
                        }
                    } else
                        App.gateCheck(getActivity(), mediaCopy, false);
                } catch (Exception e) {
                }
            }
        });
        // Row height is 10/22 of the device width in integer math; for example, a width of 1080
        // gives 10800 / 22 = 490 pixels.
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (Utility.getDeviceWidth(getActivity()) * 10 / 22)));
        return item;
    }

    /**
     * Restarting from offset 0 makes the next fetch count as a first page, so the headers and
     * trending strip are rebuilt and the accumulated list is reset.
     */
    private void reload() {
        start = 0;
        exclusive();
    }

    private void exclusive() {
        // Any running fetch is cancelled first, so that at most one task can post results into the
        // shared fields.
        unexclusive();
        if (Utility.isInternetAvailable(context)) {
            asyncGetHome = new AsyncGetHome();
            App.startTask(asyncGetHome);
        } else {
            // Without network no task will end the pull indicator or a cancelled task's spinner,
            // so they are ended here.
            if (refreshGridView.isRefreshing()) refreshGridView.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            Utility.showInternetError(getActivity());
        }
    }

    private void unexclusive() {
        if (asyncGetHome != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the dropped task's page never
            // reaches the views or advances start.
            asyncGetHome.cancel(true);
            asyncGetHome = null;
        }
    }

    /**
     * Rebuilds every header row from a full item list and gives the remaining items to the
     * adapter. It runs for a first-page load and on each resume that has data.
     */
    private void showList(ArrayList<Media> list) {
        gridView.removeHeaderView(firstRowView);
        gridView.removeHeaderView(secondRowView);
        gridView.removeHeaderView(radioRowView);
        gridView.removeHeaderView(trendingView);
        gridView.removeHeaderView(adsView);

        tempPlayList = new ArrayList<>();
        gridList = new ArrayList<>();

        // Up to two playlists go to the top rows, everything else to the grid
        for (int i = 0; i < list.size(); i++) {
            // Items with no post type always go to the grid.
            if (list.get(i).getPost_type() != null) {
                if (list.get(i).getPost_type().equalsIgnoreCase("playlist") && tempPlayList.size() < 2) {
                    tempPlayList.add(list.get(i));
                    Log.e("List--", "Temp Play Type --" + tempPlayList.size());
                } else {
                    gridList.add(list.get(i));
                }
            } else {
                gridList.add(list.get(i));
            }
        }

        // The two top rows are filled with two playlists, or one playlist plus the first grid
        // item, or the first two grid items. Items used here are removed from gridList so they do
        // not also appear in the grid. For example, 5 items with no playlist give 2 top rows and 3
        // grid cells.
        if (tempPlayList.size() > 1) {
            firstRowView = getTopView(tempPlayList.get(0));
            gridView.addHeaderView(firstRowView);

            secondRowView = getTopView(tempPlayList.get(1));
            gridView.addHeaderView(secondRowView);

        }else if (tempPlayList.size() > 0){
            firstRowView = getTopView(tempPlayList.get(0));
            gridView.addHeaderView(firstRowView);

            // When there are no grid items left, the second top row is not added.
            if (gridList.size() >= 1) {
                secondRowView = getTopView(gridList.get(0));
                gridView.addHeaderView(secondRowView);
                gridList.remove(0);
            }
        } else {
            if (gridList.size() >= 1) {
                firstRowView = getTopView(gridList.get(0));
                gridView.addHeaderView(firstRowView);
                gridList.remove(0);
            }
            if (gridList.size() >= 1) {
                secondRowView = getTopView(gridList.get(0));
                gridView.addHeaderView(secondRowView);
                gridList.remove(0);
            }
        }

        // Below the top rows the headers follow a fixed order: radio buttons, the ad banner, then
        // the trending strip.
        radioRowView = getRadioView();
        gridView.addHeaderView(radioRowView);

        adsView = getAdsView();
        gridView.addHeaderView(adsView);

        trendingView = getTrendingView();
        gridView.addHeaderView(trendingView);

        Log.e("Home Adapter Song", "Count--- "+gridList.size());
        // The adapter receives only the items not used in the top rows.
        adapter.setList(gridList);
    }

    /**
     * Fetches one page, plus trending data on a first page. The network calls run in
     * doInBackground, and all parsing and view updates happen in onPostExecute on the main thread.
     */
    public class AsyncGetHome extends AsyncTask<Object, Object, Object> {

        private String exclusive, trending;

        /**
         * Taken from start in onPreExecute, before any later change to start, and decides both
         * whether trending is fetched and how results are shown.
         */
        private boolean first = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            first = start == 0;
            // The central spinner is shown only when no pull indicator is already on screen, so
            // the two never appear together.
            progressBar.setVisibility(refreshGridView.isRefreshing() ? View.GONE : View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params) {
            exclusive = CaltexApi.getExclusive(String.valueOf(start), String.valueOf(limit));
            if (first) {
                // Trending is requested with offset 0 and 20 items, the same count the strip
                // shows.
                trending = CaltexApi.getMp3("This_Month", "0", "20");
            }
            // The return value is unused; the responses are passed to onPostExecute through the
            // exclusive and trending fields.
            return "";
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            ArrayList<Media> pageList = new ArrayList<>();
            Activity activity = getActivity();
            // If the activity is gone or destroyed, nothing is parsed or shown.
            if (activity == null || activity.isDestroyed()) return;
            // Only the first page fetches trending; later pages keep its list for showList.
            if (first) getTrending();
            try {
                if (exclusive != null) {
                    JSONArray jsonArray = new JSONArray(exclusive);
                    Log.e("Response--->", jsonArray.toString());
                    String thumbs = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries for which copyMP3 returns null are skipped. If parsing throws
                        // partway, the items parsed before the failure are still shown.
                        Media media = Media.copyMP3(jsonArray.getJSONObject(i));
                        if (media != null) {
                            thumbs += (thumbs.length() > 0 ? "," : "") + media.getThumb();
                            pageList.add(media);
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("tag", "e: " + e.getMessage());
            }
            refreshGridView.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            // The first page starts this list and later pages add to it, so it holds every page
            // loaded. onResume rebuilds the headers and grid from it.
            // The first page rebuilds all header rows and replaces the grid. Later pages only
            // append to the adapter. The cast requires the host activity to be ActivityMain.
            if (first) {
                tempExclusiveList = new ArrayList<>();
                tempExclusiveList.addAll(pageList);
                showList(pageList);
                ((ActivityMain) activity).initPerms();
            } else {
                tempExclusiveList.addAll(pageList);
                adapter.addMoreMedia(pageList);
            }

            // An empty page leaves start unchanged, so the next pull-up asks for the same offset
            // again; a page of, say, 12 items still advances it by the full 40.
            if (pageList.size() > 0)
                start += limit;
            // Clearing the reference tells onResume and unexclusive that no fetch is running.
            asyncGetHome = null;
        }

        /**
         * Clears trendingList and refills it from the trending response. The "No category found
         * !!!!" reply leaves it empty. Items are collected in a temporary list first, so a parse
         * failure leaves the strip empty rather than partly filled.
         */
        private void getTrending() {
            trendingList.clear();
            try {
                if (trending != null) {
                    if (trending.equalsIgnoreCase("No category found !!!!")) {

                    } else {
                        JSONArray jsonArray = new JSONArray(trending);
                        ArrayList<Media> tempList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Media media = Media.copyMP3(jsonArray.getJSONObject(i));
                            if (media != null) {
                                tempList.add(media);
                            }
                        }
                        trendingList.addAll(tempList);
                    }
                }
            } catch (Exception e) {
                Log.i("tag", "e: " + e.getMessage());
            }
        }
    }
}
