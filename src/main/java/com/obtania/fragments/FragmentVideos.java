/*
 * Lists videos fetched through CaltexApi.getVideo, in pages of `limit` rows. There is a Featured
 * tab and a Popular tab with week, month and all-time ranges. SELECTED_TAB holds the key sent to
 * the API; changing it recolors the tabs and reloads from offset 0. Pull-down reloads from zero,
 * pull-up fetches the page at `start`, and each non-empty page is appended and advances `start` by
 * `limit`. Only one AsyncGetVideo is tracked, and load cancels it before starting another. Tapping
 * a row goes through App.gateCheck, and the row menu opens the popup.
 */
package com.obtania.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.adapters.AdapterMedia;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.PopupController;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

public class FragmentVideos extends FragmentCaltex implements View.OnClickListener, AdapterMedia.AdapterMediaListener {

    private PullToRefreshListView videoListView;
    private AdapterMedia adapter = null;
    private LinearLayout video_tab_featured, video_tab_popular;
    private LinearLayout video_popular_tab_layout, video_tab_popular_this_week, video_tab_popular_this_month, video_tab_popular_all_time;
    private TextView video_tab_featured_txt, video_tab_popular_txt,
            video_tab_popular_this_week_txt, video_tab_popular_this_month_txt, video_tab_popular_all_time_txt;

    private ProgressBar progressBar;
    private ViewGroup layoutPopup;
    private PopupController popupController;

    /**
     * Holds "Featured", "This_Week", "This_Month" or "All_Time". It is sent unchanged as the API's
     * first argument and compared by selectTab.
     */
    private String SELECTED_TAB = "Featured";
    /**
     * Offset of the next page to request. reload resets it to 0, and each non-empty page adds
     * `limit`, so after two full pages it is 30.
     */
    private int start = 0;
    private int limit = 15;
    private AsyncGetVideo asyncGetVideo = null;

    private ArrayList<Media> videoLists = new ArrayList<Media>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_videos, null);

        adapter = new AdapterMedia(getActivity(), this, videoLists, this);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        video_tab_featured = (LinearLayout) v.findViewById(R.id.video_tab_featured);
        video_tab_popular = (LinearLayout) v.findViewById(R.id.video_tab_popular);
        video_tab_featured.setOnClickListener(this);
        video_tab_popular.setOnClickListener(this);

        video_tab_featured_txt = (TextView) v.findViewById(R.id.video_tab_featured_txt);
        video_tab_popular_txt = (TextView) v.findViewById(R.id.video_tab_popular_txt);
        video_tab_featured_txt.setTypeface(App.face);
        video_tab_popular_txt.setTypeface(App.face);

        video_popular_tab_layout = (LinearLayout) v.findViewById(R.id.video_popular_tab_layout);
        video_tab_popular_this_week = (LinearLayout) v.findViewById(R.id.video_tab_popular_this_week);
        video_tab_popular_this_month = (LinearLayout) v.findViewById(R.id.video_tab_popular_this_month);
        video_tab_popular_all_time = (LinearLayout) v.findViewById(R.id.video_tab_popular_all_time);
        video_tab_popular_this_week.setOnClickListener(this);
        video_tab_popular_this_month.setOnClickListener(this);
        video_tab_popular_all_time.setOnClickListener(this);
        video_tab_popular_this_week_txt = (TextView) v.findViewById(R.id.video_tab_popular_this_week_txt);
        video_tab_popular_this_month_txt = (TextView) v.findViewById(R.id.video_tab_popular_this_month_txt);
        video_tab_popular_all_time_txt = (TextView) v.findViewById(R.id.video_tab_popular_all_time_txt);
        video_tab_popular_this_week_txt.setTypeface(App.face);
        video_tab_popular_this_month_txt.setTypeface(App.face);
        video_tab_popular_all_time_txt.setTypeface(App.face);

        video_tab_featured_txt = (TextView) v.findViewById(R.id.video_tab_featured_txt);
        video_tab_popular_txt = (TextView) v.findViewById(R.id.video_tab_popular_txt);
        video_tab_featured_txt.setTypeface(App.face);
        video_tab_popular_txt.setTypeface(App.face);


        videoListView = (PullToRefreshListView) v.findViewById(R.id.video_list);
        // Pull-down restarts from the first page; pull-up appends the next one.
        videoListView.setMode(PullToRefreshBase.Mode.BOTH);
        videoListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                load();
            }
        });
        videoListView.getRefreshableView().setAdapter(adapter);

        layoutPopup = (ViewGroup) v.findViewById(R.id.layout_three_dots_popup);
        // The popup lives in layout_three_dots_popup and is shown by onMediaMenu.
        popupController = new PopupController(getActivity(), layoutPopup, null);
        // Run at creation so the labels and the popular sub-bar match SELECTED_TAB before the
        // first load.
        selectTab();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty, so returning to the fragment keeps rows already paged
        // in and their offset.
        if (adapter.getCount() == 0)
            reload();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running fetch so it does not post results into this fragment after
        // destruction.
        unload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_tab_featured:
                SELECTED_TAB = "Featured";
                break;
            case R.id.video_tab_popular:
                // Choosing the Popular header selects its week range by default.
                SELECTED_TAB = "This_Week";
                break;
            case R.id.video_tab_popular_this_week:
                SELECTED_TAB = "This_Week";
                break;
            case R.id.video_tab_popular_this_month:
                SELECTED_TAB = "This_Month";
                break;
            case R.id.video_tab_popular_all_time:
                SELECTED_TAB = "All_Time";
                break;
            // Any other view keeps the current tab but still triggers a reload.
            default:
                break;
        }
        selectTab();
        reload();
    }

    @Override
    public void onMediaMenu(int position) {
        // A position with no media does nothing.
        Media media = adapter.get(position);
        if (media == null)
            return;

        popupController.show(media, false, false);
    }

    @Override
    public void onMediaSelect(Media media) {

        App.gateCheck(getActivity(), media, false);

    }

    /**
     * Resets every label to white and hides the sub-bar, then re-highlights the header and range
     * for SELECTED_TAB. Only This_Week fades the sub-bar in; month and all-time show it without
     * animation. clearAnimation stops a running fade before the bar is hidden.
     */
    private void selectTab(){
        video_tab_featured_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        video_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        video_tab_popular_this_week_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        video_tab_popular_this_month_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
        video_tab_popular_all_time_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

        video_popular_tab_layout.clearAnimation();
        video_popular_tab_layout.setVisibility(View.GONE);
        if (SELECTED_TAB.equals("Featured")) {
            video_tab_featured_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));

        } else if (SELECTED_TAB.equals("This_Week")) {
            video_popular_tab_layout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            video_popular_tab_layout.setVisibility(View.VISIBLE);
            video_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            video_tab_popular_this_week_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
        } else if (SELECTED_TAB.equals("This_Month")) {
            video_popular_tab_layout.setVisibility(View.VISIBLE);
            video_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            video_tab_popular_this_month_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
        } else if (SELECTED_TAB.equals("All_Time")) {
            video_popular_tab_layout.setVisibility(View.VISIBLE);
            video_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
            video_tab_popular_all_time_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
        }
    }
    public void reload() {
        // Resetting the offset and clearing rows makes the next fetch replace the list rather than
        // append to it.
        start = 0;
        adapter.clear();
        load();
    }

    public void load() {
        unload();

        // The network is checked before any task is created, so no request is made offline.
        if(Utility.isInternetAvailable(getActivity())) {
            App.startTask(asyncGetVideo = new AsyncGetVideo());
        } else {
            // Without network no task will end the pull indicator or a cancelled task's spinner,
            // so they are ended here.
            if (videoListView.isRefreshing()) videoListView.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
            Utility.showInternetError(getActivity());
        }
    }

    public void unload() {
        if (asyncGetVideo != null) {

            // Only a running task is cancelled, but the field is cleared either way so load can
            // track the new one.
            if (asyncGetVideo.getStatus() == AsyncTask.Status.RUNNING)
                asyncGetVideo.cancel(true);
            asyncGetVideo = null;
        }
    }

    public class AsyncGetVideo extends AsyncTask<Object, Object, Object> {


        Media media;

        /**
         * Runs on the caller's thread when load creates the task. It clears rows for a first page,
         * and shows the spinner only when the pull indicator is not already visible, so the two
         * never show together.
         */
        public AsyncGetVideo() {
            if (start == 0)
                adapter.clear();

            progressBar.setVisibility(videoListView.isRefreshing() ? View.GONE : View.VISIBLE);
        }

        @Override
        public Object doInBackground(Object... params) {

            // `start` and `limit` are read when the background work runs and sent as strings.
            return CaltexApi.getVideo(SELECTED_TAB, String.valueOf(start), String.valueOf(limit));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    // This exact reply text, in any case, is treated as an empty result: no rows
                    // are added and `start` stays the same.
                    if (result.toString().equalsIgnoreCase("No category found !!!!") == false) {

                        // Line breaks are stripped before the reply is parsed as a JSON array.
                        String resp = result.toString().replace("\n", "").replace("\r", "");
                        ArrayList<Media> lists = new ArrayList<Media>();
                        JSONArray ary = new JSONArray(resp);
                        for (int i = 0; i < ary.length(); i++) {

                            // Entries that copyVideoJSON turns into null are skipped but still
                            // counted in the array length.
                            Media m = Media.copyVideoJSON(ary.getJSONObject(i));
                            if (m != null)
                                lists.add(m);
                        }
                        // `start` advances whenever the array is non-empty, even if entries were
                        // skipped. For example, 15 entries with 2 unusable add 13 rows, but
                        // `start` still moves from 0 to 15. An empty array leaves `start` alone,
                        // so the next pull-up asks for the same offset.
                        if (ary.length() > 0) {
                            adapter.addMore(lists);
                            start = start + limit;
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            // Reached on every outcome, including a null result, the no-category reply or a parse
            // error, so both indicators always end here.
            videoListView.onRefreshComplete();
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
    }

}
