/*
 * Shows radio stations in a pull-to-refresh grid that is paged by `index` (the offset) and `size`
 * (the page size), optionally filtered by `query`. Typing in the search box starts a search after
 * a 500 ms pause, using a `Timer` that posts back through `handler`. The keyboard's search action
 * starts the search at once. `search`, `reload` and pull-up all go through `load`, which cancels
 * the previous `AsyncGetRadioList` before starting a new one. That task clears the grid when the
 * offset is 0, parses the "data" array and appends the stations. It also clears `asyncRadioList`
 * when done, which `onResume` uses to tell whether a request is in flight. When ads are enabled,
 * an interstitial may be shown on opening, and a banner appears only once it loads.
 */
package com.obtania.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.adapters.AdapterRadioListing;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentRadioListing extends FragmentCaltex implements View.OnClickListener, AdapterRadioListing.AdapterRadioListingListener, TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener {

	private static final String TAG = FragmentRadioListing.class.getSimpleName();

	private AdapterRadioListing adapter = null;
	/**
	 * `index` is the server offset of the next page, and `size` is the number of stations asked
	 * for per page.
	 */
	private int index = 0, size = 40;
	/**
	 * Sent with every page request; the empty string is the starting value.
	 */
	private String query = "";
	private ArrayList<Media> radioList = new ArrayList<Media>();

	private PullToRefreshGridView refreshGridView;
	private ImageButton buttonBack;
	private EditText editSearch;
	private TextView textCancel;
	private AdView adView;
	private ProgressBar progressBar;

	private AsyncGetRadioList asyncRadioList = null;
	private Context context;

	private Timer searchTimer = null;
	/**
	 * The no-argument constructor ties this handler to the looper of the thread that creates the
	 * fragment, so debounced searches run there rather than on the timer's thread.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View mainView = inflater.inflate(R.layout.fragment_radio_listing, null);

		// View
		adapter = new AdapterRadioListing(getActivity(), radioList, this);
		context = getActivity();
		progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
		buttonBack = (ImageButton) mainView.findViewById(R.id.buttonLeft);
		buttonBack.setOnClickListener(this);
		textCancel = (TextView) mainView.findViewById(R.id.textCancel);
		textCancel.setOnClickListener(this);
		adView = (AdView) mainView.findViewById(R.id.adView);
		// Kept hidden until the banner listener reports a loaded ad.
		adView.setVisibility(View.GONE);

		// contain search results
		editSearch = (EditText) mainView.findViewById(R.id.editSearch);
		editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editSearch.setOnEditorActionListener(this);
		editSearch.addTextChangedListener(this);
		editSearch.setOnFocusChangeListener(this);
		
		// init the pull-refresh grid
		refreshGridView = (PullToRefreshGridView) mainView.findViewById(R.id.radioList);
		refreshGridView.setAdapter(adapter);
		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				reload();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				load();
			}
		});

		Log.e(TAG, String.valueOf(App.isAdShownRadioListing));

		// init the ads (interstitial)
		if ((!App.isAdShownRadioListing) && App.isAdMob) {
			InterstitialAd.load(
					getActivity(),
					getString(R.string.interstitial_ad_unit_id),
					new AdRequest.Builder().build(),
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd ad) {
							super.onAdLoaded(ad);
							ad.show(getActivity());
							App.isAdShownRadioListing = true;
						}
					}
			);
		}
		
		// init the ads (admob)
		if (App.isAdMob) {
			loadGoogleAds();
		}
		
		return mainView;
	}
	
	// load-initialize ads
	private void loadGoogleAds() {
		adView.loadAd(App.requestAd());
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				super.onAdFailedToLoad(error);
				adView.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Fetches only when the grid is empty and no request is pending; otherwise it just redraws
		// the rows it already has.
		if (adapter.getCount() == 0 && asyncRadioList == null) {
			reload();
		} else {
			adapter.notifyDataSetChanged();
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		Utility.hideKeyboard(getActivity(), editSearch);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending debounced search so it cannot run after the fragment is destroyed.
		unsearchTimer();
		unload();
		Utility.hideKeyboard(getActivity(), editSearch);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			textCancel.setVisibility(View.VISIBLE);
		} else {
			textCancel.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			final String q = editSearch.getText().toString();
			// An empty box starts no search, but the action is still consumed by returning true.
			if (q.length() >= 1) {
				Utility.hideKeyboard(context, editSearch);
				unsearchTimer();
				search(q);
			}

			return true;
		}
		return false;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		final String text = s.toString().trim();
		// Compared without case after trimming: after a search for "jazz", typing "Jazz " starts
		// no new search.
		if (query.equalsIgnoreCase(text)) return;
		
		// debounce: search only after typing pauses
		unsearchTimer();
		// Each edit cancels the previous timer, so typing "r", "o", "c", "k" with gaps under 500
		// ms leads to a single search for "rock".
		searchTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The timer fires on its own thread, and `search` changes views, so the call is
				// moved onto the handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						search(text);
					}
				});
			}
		};
		
		searchTimer.schedule(task, 500);
	}

	@Override
	public void onClick(View v) {
		if (v == buttonBack) {
			// The back button removes this fragment from the `stack` inherited from the parent
			// class.
			stack.pop(this);
		} else if (v == textCancel) {
			textCancel.setVisibility(View.GONE);
			editSearch.clearFocus();
			// Cancel drops any in-flight request but keeps the current query and list. The dropped
			// request gets no onPostExecute, so its spinner and pull indicator are ended here.
			unload();
			refreshGridView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
			unsearchTimer();
			Utility.hideKeyboard(getActivity(), editSearch);
		}
	}

	@Override
	public void onRadio(Media media) {
		// The category is set to "Radio" before the station is handed to `App.openRadio`.
		media.setCategory("Radio");
		App.openRadio(getActivity(), media);
	}
	
	private void unsearchTimer() {
		if (searchTimer != null) {
			try {
				searchTimer.cancel();
				searchTimer.purge();
			} catch (Exception e) {}
			searchTimer = null;
		}
	}

	public void search(String query) {
		// A new query resets the offset to 0, so the task's `onPreExecute` clears the grid before
		// the new results arrive.
		this.query = query;
		index = 0;
		load();
	}

	private void reload() {
		index = 0;
		// Keeps the current query; it only drops a pending debounced search and restarts from
		// offset 0.
		unsearchTimer();
		load();
	}

	private void load() {
		unload();
		
		if (Utility.isInternetAvailable(context)) {
			asyncRadioList = new AsyncGetRadioList();
			App.startTask(asyncRadioList);
		} else {
			// Without network no task will end the pull indicator or a cancelled task's spinner,
			// so they are ended here.
			if (refreshGridView.isRefreshing()) refreshGridView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);
			Utility.showInternetError(getActivity());
		}
	}
	
	private void unload() {
		if (asyncRadioList != null) {
			// A cancelled task does not reach `onPostExecute` to clear the field, so it is cleared
			// here.
			asyncRadioList.cancel(true);
			asyncRadioList = null;
		}
	}
	
	public class AsyncGetRadioList extends AsyncTask<Object, Object, Object> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// clear list if index reset to 0
			if (index == 0) {
				adapter.clear();
			}

			// The spinner is shown only when the pull indicator is not already visible, so the two
			// never appear together.
			progressBar.setVisibility(refreshGridView.isRefreshing() ? View.GONE : View.VISIBLE);
		}

		@Override
		public Object doInBackground(Object... params) {
			return CaltexApi.getRadioListing(index, size, query);
		}

		@Override
		public void onPostExecute(Object objResponse) {
			super.onPostExecute(objResponse);

			ArrayList<Media> newList = new ArrayList<Media>();
			int count = 0;

			if (objResponse != null) {
				try {
					JSONObject jsonObj = new JSONObject(objResponse.toString());		
					// A missing "data" key gives null, which leaves `count` at 0 and the list
					// empty.
					JSONArray jsonArr = jsonObj.optJSONArray("data");
					if (jsonArr != null) {
						count = jsonArr.length();
						for (int i = 0; i < jsonArr.length(); i++) {
							Media radio = Media.copyRadio(jsonArr.getJSONObject(i));
							if (radio != null) {
								newList.add(radio);
							}
						}
					}
				} catch (Exception e) {
					Log.i("tag", "e: " + e.getMessage());
				}
			}

			// dismiss pulltorefresh view
			refreshGridView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);

			// An empty page leaves `index` unchanged, so the next pull-up requests the same offset
			// again.
			if (newList.size() > 0) {
				adapter.addMoreMedia(newList);
				// The server's offset counts every station sent, so a page of 40 with 37 valid
				// stations moves index from 0 to 40.
				index += count;
			}
			// Clearing the reference tells `onResume` that no request is pending.
			asyncRadioList = null;
		}
	}

}
