/*
 * Shows a paged list of songs or albums in a pull-to-refresh list, switched by three top tabs and,
 * under Popular, by three period sub-tabs. SELECTED_TAB is the state they share: selectTab reads
 * it to colour the tabs and show the period row, and the background task reads it to pick the API
 * call. Pulling down or tapping a tab calls reload, which resets the offset and clears the list.
 * Pulling up calls load, which fetches the page at the current offset and appends it. A tapped
 * album opens on the child fragment stack, and any other media goes to App.gateCheck.
 */
package com.obtania.fragments;

import android.content.Context;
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
import com.obtania.controllers.FragmentStack;
import com.obtania.controllers.PopupController;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshListView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

public class FragmentMP3 extends FragmentCaltex implements View.OnClickListener, AdapterMedia.AdapterMediaListener {

	//=================================================================
	//
	//  VARIABLES
	//
    //=================================================================

	private Context context;
	PullToRefreshListView mp3ListView;
	private AdapterMedia adapter = null;
	private ArrayList<Media> mediaList = new ArrayList<Media>();
	
	// Page control
	private ProgressBar progressBar;
	/**
	 * Drives both the tab highlight and the request. It holds "Featured", "Albums", "This_Week",
	 * "This_Month" or "All_Time", and any value other than "Albums" is sent to getMp3 as the
	 * category.
	 */
	private String SELECTED_TAB = "Featured";
	/**
	 * Offset of the next page. It moves forward by limit only after a page that held at least one
	 * JSON entry, so with limit 15 the requests go 0, 15, 30. An empty page leaves it unchanged,
	 * and the next pull up asks for the same offset again.
	 */
	private int start = 0;
	private int limit = 15;

	// Tabs
	LinearLayout mp3_tab_featured;
	LinearLayout mp3_tab_popular;
	LinearLayout mp3_tab_albums;
	TextView mp3_tab_featured_txt;
	TextView mp3_tab_popular_txt;
	TextView mp3_tab_albums_txt;

	// Popular All
	LinearLayout mp3_popular_tab_layout;
	LinearLayout mp3_tab_popular_this_week;
	LinearLayout mp3_tab_popular_this_month;
	LinearLayout mp3_tab_popular_all_time;
	TextView mp3_tab_popular_this_week_txt;
	TextView mp3_tab_popular_this_month_txt;
	TextView mp3_tab_popular_all_time_txt;

	ViewGroup layoutPopup;
	private PopupController popController;
	
	// Async
	private AsyncGetMp3 asyncGetMp3 = null;

	
    //=================================================================
	//
	//  FRAGMENT METHODS
	//
    //=================================================================

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mp3, null);
		
		adapter = new AdapterMedia(getActivity(), this, mediaList, this);
		context = getActivity();
		
		// Control
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);

		// Tabs
		mp3_tab_featured = (LinearLayout)v.findViewById(R.id.mp3_tab_featured);
		mp3_tab_popular = (LinearLayout)v.findViewById(R.id.mp3_tab_popular);
		mp3_tab_albums = (LinearLayout)v.findViewById(R.id.mp3_tab_albums);
		mp3_tab_featured.setOnClickListener(this);
		mp3_tab_popular.setOnClickListener(this);
		mp3_tab_albums.setOnClickListener(this);
		
		// Popular All 
		mp3_popular_tab_layout = (LinearLayout)v.findViewById(R.id.mp3_popular_tab_layout);
		mp3_tab_popular_this_week = (LinearLayout)v.findViewById(R.id.mp3_tab_popular_this_week);
		mp3_tab_popular_this_month = (LinearLayout)v.findViewById(R.id.mp3_tab_popular_this_month);
		mp3_tab_popular_all_time = (LinearLayout)v.findViewById(R.id.mp3_tab_popular_all_time);
		mp3_tab_popular_this_week.setOnClickListener(this);
		mp3_tab_popular_this_month.setOnClickListener(this);
		mp3_tab_popular_all_time.setOnClickListener(this);

		mp3_tab_popular_this_week_txt =  (TextView)v.findViewById(R.id.mp3_tab_popular_this_week_txt);
		mp3_tab_popular_this_month_txt =  (TextView)v.findViewById(R.id.mp3_tab_popular_this_month_txt);
		mp3_tab_popular_all_time_txt =  (TextView)v.findViewById(R.id.mp3_tab_popular_all_time_txt);
		mp3_tab_popular_this_week_txt.setTypeface(App.face);
		mp3_tab_popular_this_month_txt.setTypeface(App.face);
		mp3_tab_popular_all_time_txt.setTypeface(App.face);
		
		mp3_tab_featured_txt = (TextView) v.findViewById(R.id.mp3_tab_featured_txt);
		mp3_tab_popular_txt = (TextView) v.findViewById(R.id.mp3_tab_popular_txt);
		mp3_tab_albums_txt = (TextView) v.findViewById(R.id.mp3_tab_albums_txt);
		mp3_tab_featured_txt.setTypeface(App.face);
		mp3_tab_popular_txt.setTypeface(App.face);
		mp3_tab_albums_txt.setTypeface(App.face);
		
		
		
		//XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX
		// Pull to refresh list
		//XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX
		mp3ListView = (PullToRefreshListView)v.findViewById(R.id.mp3_list);
		// BOTH enables pull down and pull up. Pull down restarts from offset 0, and pull up
		// fetches the page at the current offset and appends it.
		mp3ListView.setMode(PullToRefreshBase.Mode.BOTH);
		mp3ListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				load();
			}
		});
		mp3ListView.getRefreshableView().setAdapter(adapter);
		
		// Popup menu
		layoutPopup = (ViewGroup)v.findViewById(R.id.layout_three_dots_popup);
		popController = new PopupController(getActivity(), layoutPopup, null);

		// Default
		selectTab();
		
		// Stack
		stack = new FragmentStack(getActivity(), getChildFragmentManager(), v, R.id.songs_fragment);
		return v;
	}

	@Override public void onResume() {
		super.onResume();
		// Loads only when nothing is shown, so coming back to this fragment keeps the pages
		// already fetched instead of fetching them again.
		if (adapter.getCount() == 0) reload();

	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Cancels a fetch that is still running. A cancelled AsyncTask never reaches
		// onPostExecute, so it does not update this fragment's views afterwards.
		unload();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    //=================================================================
	//
	//  MAIN ACTIONS
	//
    //=================================================================

	@Override public void onClick(View v) {
		// The Popular tab and its This Week sub-tab both map to "This_Week", so opening Popular
		// lands on the weekly list. Every click, even on the tab already selected, recolours the
		// tabs and reloads from offset 0.
		switch (v.getId()) {
			case R.id.mp3_tab_featured: SELECTED_TAB = "Featured"; break;
			case R.id.mp3_tab_popular: SELECTED_TAB = "This_Week"; break;
			case R.id.mp3_tab_albums: SELECTED_TAB = "Albums"; break;
			case R.id.mp3_tab_popular_this_week: SELECTED_TAB = "This_Week"; break;
			case R.id.mp3_tab_popular_this_month: SELECTED_TAB = "This_Month"; break;
			case R.id.mp3_tab_popular_all_time: SELECTED_TAB = "All_Time"; break;

		}
		selectTab();
		reload();
	}

	@Override public void onMediaMenu(int position) {
		// A null from get is ignored, and then no menu opens.
		Media media = adapter.get(position);
		if (media == null) return;
		popController.show(media, true, false);
	}

	@Override public void onMediaSelect(Media media) {
		// Albums are told apart by category, ignoring case. They open as a track list on the child
		// stack with "Album" as the type, and anything else is passed to App.gateCheck.
		if (media.getCategory().equalsIgnoreCase("album")) {
			stack.push(FragmentPlaylistsList.instance(media.getPostId(), media.getSong_name(), "Mp3", "Album", media.getCover(), false));
		} else {
			App.gateCheck(getActivity(), media, false);	
		}
	}

    //=================================================================
	//
	//  GUI METHODS
	//
    //=================================================================

	private void selectTab() {
		// Every tab text is reset to white and the period row is hidden first, so the single
		// matching branch below only has to colour the current choice red. For a Popular period,
		// both the Popular tab and its sub-tab turn red.
		mp3_tab_featured_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
		mp3_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
		mp3_tab_albums_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

		mp3_tab_popular_this_week_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
		mp3_tab_popular_this_month_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
		mp3_tab_popular_all_time_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));

		// Stops any running fade so the row hides at once.
		mp3_popular_tab_layout.clearAnimation();
		mp3_popular_tab_layout.setVisibility(View.GONE);

		if (SELECTED_TAB.equals("Featured")) {
			mp3_tab_featured_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
		} else
		if (SELECTED_TAB.equals("Albums")) {
			mp3_tab_albums_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
		} else
		if (SELECTED_TAB.equals("This_Week")) {
			// Only This_Week fades the period row in, which is the case reached when Popular is
			// first tapped. Switching between periods shows the row without animation.
			mp3_popular_tab_layout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			mp3_popular_tab_layout.setVisibility(View.VISIBLE);
			mp3_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
			mp3_tab_popular_this_week_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
		} else
		if (SELECTED_TAB.equals("This_Month")) {
			mp3_popular_tab_layout.setVisibility(View.VISIBLE);
			mp3_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
			mp3_tab_popular_this_month_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
		} else
		if (SELECTED_TAB.equals("All_Time")) {
			mp3_popular_tab_layout.setVisibility(View.VISIBLE);
			mp3_tab_popular_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
			mp3_tab_popular_all_time_txt.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
		}
	}
	
    //=================================================================
	//
	//  API
	//
    //=================================================================

	public void reload() {
		// Resetting start before load makes the task ask for the first page.
		start = 0;
		adapter.clear();
		load();
	}
	
	public void load() {
		// Cancels a previous task that is still running, so its result is not appended after the
		// tab or offset has changed.
		unload();
		if (Utility.isInternetAvailable(getActivity())) {
			asyncGetMp3 = new AsyncGetMp3();
			App.startTask(asyncGetMp3);
		} else {
			// Without network no task will end the pull indicator or a cancelled task's progress
			// bar, so they are ended here.
			if (mp3ListView.isRefreshing()) mp3ListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
			Utility.showInternetError(getActivity());
		}
	}
	
	public void unload() {
		if (asyncGetMp3 != null) {
			// Only a running task is cancelled, but the reference is cleared in every case, so
			// load always builds a new task.
			if (asyncGetMp3.getStatus() == AsyncTask.Status.RUNNING) {
				asyncGetMp3.cancel(true);
			}
			asyncGetMp3 = null;
		}
	}
	
    //=================================================================
	//
	//  ASYNC METHODS
	//
    //=================================================================

	public class AsyncGetMp3 extends AsyncTask<Object, Object, Object> {

		public AsyncGetMp3() {
			// Runs on the caller's thread when load builds the task. It clears the list whenever
			// the first page is requested, whichever path led here. The progress bar stays hidden
			// while the pull indicator is already showing, so only one indicator appears.
			if (start == 0)	adapter.clear();
			progressBar.setVisibility(mp3ListView.isRefreshing() ? View.GONE : View.VISIBLE);
		}
		
		@Override public Object doInBackground(Object... params) {
			try {
				// Albums use their own endpoint with no category, and every other tab passes
				// SELECTED_TAB to getMp3. Any exception returns null, which onPostExecute treats
				// as an empty page.
				if (SELECTED_TAB.equals("Albums")) {  // Albums
					return CaltexApi.getAlbums(String.valueOf(start), String.valueOf(limit));
				} else {  // Default
					return CaltexApi.getMp3(SELECTED_TAB, String.valueOf(start), String.valueOf(limit));
				}
			} catch (Exception e) {
				return null;
			}
		}
		
		@Override public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override public void onPostExecute(Object result) {
			super.onPostExecute(result);
			ArrayList<Media> list = new ArrayList<Media>();
			if (result != null) {
				try {
					// This text response stands for no entries and is handled as an empty page
					// instead of being parsed as JSON.
					if (!result.toString().equalsIgnoreCase("No category found !!!!")) {
						JSONArray jarray = new JSONArray(result.toString());
						for (int i = 0; i < jarray.length(); i++) {
							// Entries that copyMP3MediaJSON returns as null are skipped, but they
							// still count toward the page length that decides whether start
							// advances.
							Media media = Media.copyMP3MediaJSON(jarray.getJSONObject(i), SELECTED_TAB);
							if (media != null) list.add(media);
						}
						// If parsing throws partway, the exception is swallowed. Entries parsed
						// before it are still appended below, but start is not advanced.
						if (jarray.length() > 0) start += limit;
					}
				} catch (Exception ex) {}
			}
			// Runs for every outcome, including null or unparsable results, so the pull indicator
			// and progress bar end after each fetch.
			adapter.addMore(list);
			mp3ListView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
		}
	}
	
}
