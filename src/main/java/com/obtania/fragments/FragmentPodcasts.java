/*
 * Shows podcast entries in a pull-to-refresh list that is filled one page at a time, using `start`
 * as the offset and `limit` as the page size. Pulling down calls `reload`, which resets the offset
 * and empties the list. Pulling up calls `load` to fetch the next page. Every `load` first calls
 * `unload` to cancel a running request, then starts a new `AsyncGetPodcast`. That task fetches a
 * JSON array in the background, turns it into `Media` items, appends them to the adapter and moves
 * the offset forward. Tapping the search field opens the search tab, and the item menu opens a
 * shared popup.
 */
package com.obtania.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.obtania.adapters.AdapterMedia;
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

public class FragmentPodcasts extends FragmentBase implements View.OnClickListener, AdapterMedia.AdapterMediaListener {

	private EditText podcast_txt_search;
	private PullToRefreshListView podcast_list;

	// init the pull-refresh list
	// start = offset of the data, limit = limit data request to load
	private int start = 0, limit = 10; 
	private AdapterMedia adapter = null;
	private AsyncGetPodcast asyncGetPodcast;
	private ArrayList<Media> podcastList = new ArrayList<Media>();
	
	private ViewGroup layoutPopup;
	private PopupController popController;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_podcasts, null);

		// init adapter
		adapter = new AdapterMedia(getActivity(), this, podcastList, this); 
		
		// init pull refresh
		// podcast song list
		podcast_list = (PullToRefreshListView) view.findViewById(R.id.podcast_list);		
		// BOTH turns on both pull directions, and the listener below maps them to `reload` and
		// `load`.
		podcast_list.setMode(PullToRefreshBase.Mode.BOTH);
		
		podcast_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				load();
			}
		});		
		
		/*
		 * header add
		 */
		View header = getActivity().getLayoutInflater().inflate(R.layout.header_searchbar2, null);
		
		ListView listView = podcast_list.getRefreshableView();
		listView.addHeaderView(header); // add header, in case scroll down, header move away too
		listView.setAdapter(adapter);
		
		/*
		 * init header view
		 */
		// edittext search
		podcast_txt_search = (EditText) view.findViewById(R.id.header_txt_search);
		podcast_txt_search.setTypeface(App.face);
		// Touch does not give the field focus or open the keyboard, so a tap reaches `onClick` and
		// opens the search tab instead.
		podcast_txt_search.setFocusableInTouchMode(false);
		
		/*
		 * event
		 */		
		// edittext click
		podcast_txt_search.setOnClickListener(this);
		
		// popup
		layoutPopup = (ViewGroup) view.findViewById(R.id.layout_three_dots_popup);
		popController = new PopupController(getActivity(), layoutPopup, null);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();		

		// Only an empty list triggers a fetch, so coming back to this screen keeps the pages
		// already loaded and their offset.
		if (adapter.getCount() == 0)
			reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unload();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onMediaMenu(int position) {
		final Media media = adapter.get(position);		
		// A position with no entry in the adapter opens no menu.
		if (media == null) return;
		
		popController.show(media, true, false);

	}


	@Override
	public void onMediaSelect(Media media) {
		App.gateCheck(getActivity(), media, false);
	}

	@Override
	public void onClick(View v) {
		// The search field opens the Search tab.
		App.mainActivity.showSearch();
	}

	public void reload() {
		// reset index
		start = 0;
		adapter.clear();
		load();
	}

	public void load() {
		// Cancels any earlier request first, so only the newest task remains referenced.
		unload();

		if (Utility.isInternetAvailable(getActivity())) {
			asyncGetPodcast = new AsyncGetPodcast();
			App.startTask(asyncGetPodcast);
		} else {
			// With no network no task will run, so the pull indicator would stay up unless it is
			// ended here.
			if (podcast_list.isRefreshing()) podcast_list.onRefreshComplete();
			Utility.showInternetError(getActivity());
		}

	}

	public void unload() {
		if (asyncGetPodcast != null) {
			// Only a running task is cancelled, and its dialog is closed here since onPostExecute
			// will not run. The reference is cleared in every case.
			if (asyncGetPodcast.getStatus() == AsyncTask.Status.RUNNING) {
				asyncGetPodcast.cancel(true);
				asyncGetPodcast.dialog.dismiss();
			}
			asyncGetPodcast = null;
		}
	}

	public class AsyncGetPodcast extends AsyncTask<Object, Object, Object> {
		/**
		 * Package-visible so that `unload` can close the dialog of a cancelled task.
		 */
		CustomProgressDialog dialog;

		public AsyncGetPodcast() {
			// The dialog is built and shown when the task is created, before `App.startTask` runs
			// it.
			dialog = new CustomProgressDialog(getActivity(), R.layout.progressdialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(false);

			// The blocking dialog appears only for the first page; later pages rely on the pull
			// indicator alone.
			if (start == 0) {
				adapter.clear();
				dialog.show();
			}
		}

		@Override
		public Object doInBackground(Object... params) {
			// Offset and page size are sent as strings, for example "0" and "10" for the first
			// page.
			return CaltexApi.getMp3("Podcast", String.valueOf(start), String.valueOf(limit));
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void onPostExecute(Object result) {

			if (result != null) {

				try {

					// Line breaks are removed from the whole response before it is parsed as one
					// JSON array.
					String response = result.toString().replace("\n", "").replace("\r", "");
					JSONArray jsonArr = new JSONArray(response);

					ArrayList<Media> list = new ArrayList<Media>();
					for (int i = 0; i < jsonArr.length(); i++) {
						Media media = Media.copyPodcastJSON(jsonArr.getJSONObject(i));

						// Entries that `copyPodcastJSON` returns as null are skipped but still
						// count toward the page.
						if (media != null) {
							list.add(media);
						}

					}

					// CASE : contain data
					if (jsonArr.length() > 0) {

						// The offset moves by the full page size, however many entries were
						// parsed: a page of 10 with 8 usable entries still moves `start` from 0 to
						// 10. An empty page leaves `start` unchanged, so the next pull-up asks for
						// the same offset again.
						start += limit;
						adapter.addMore(list);

					}

				} catch (Exception e) {
				}

			}
			
			// Runs even when the result is null or parsing fails, so the pull indicator and dialog
			// are always ended.
			adapter.notifyDataSetChanged();
			podcast_list.onRefreshComplete();			

			if (dialog.isShowing())
				dialog.dismiss();
		}
	}

}
