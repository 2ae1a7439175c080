/*
 * Searches media as the user types or presses the keyboard's search key, and shows the results in
 * four tabs: artists, MP3s, videos and albums. Text changes are debounced through a Timer whose
 * task posts search onto the main-thread handler. search drops any earlier AsyncGetSearch and
 * starts a new one, whose constructor clears the five shared result lists. When the response
 * arrives, onPostExecute parses each JSON category into its list, picks the first non-empty tab in
 * that order and calls selectTab, which hands that list to the adapter. Tapping a result either
 * pushes a child fragment on the inherited stack or passes the item to App.gateCheck.
 */
package com.obtania.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.adapters.AdapterSearch;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.FragmentStack;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearch extends FragmentCaltex implements View.OnClickListener, TextView.OnEditorActionListener, AdapterSearch.AdapterSearchListener, TextWatcher
{
	private Context context = null;
	private Handler handler = null;
	/**
	 * Created over searchList, but selectTab swaps in one of the four per-category lists through
	 * updateData, so the list on screen belongs to whichever tab was last selected.
	 */
	private AdapterSearch adapter = null;
	private TextView buttonCancel = null;
	private ListView searchListView = null;
	private ProgressBar progressBar = null;

	private LinearLayout layoutMenu = null;

	private View menu_artists = null;
	private View menu_mp3s = null;
	private View menu_videos = null;
	private View menu_albums = null;

	private TextView txt_menu_artists = null;
	private TextView txt_menu_mp3s = null;
	private TextView txt_menu_videos = null;
	private TextView txt_menu_albums = null;

	/**
	 * Index of the selected tab, from 0 for artists to 3 for albums. onPostExecute overwrites it
	 * only when some category has results; otherwise the previous tab is selected again.
	 */
	private int type = 0;

	private EditText editSearch = null;
	private AsyncGetSearch asyncGetSearch = null;

	/**
	 * Cleared with the other lists on each new search but never filled here, so it only seeds the
	 * adapter until the first selectTab.
	 */
	private ArrayList<Media> searchList = new ArrayList<Media>();
	private ArrayList<Media> searchListMP3s = new ArrayList<Media>();
	private ArrayList<Media> searchListVideos = new ArrayList<Media>();
	private ArrayList<Media> searchListAlbums = new ArrayList<Media>();
	private ArrayList<Media> searchListArtist = new ArrayList<Media>();

	/**
	 * Last phrase passed to search. afterTextChanged compares against it case-insensitively, so if
	 * "abc" was searched, an edit that ends on "Abc" starts nothing.
	 */
	private String mQuery = "";
	/**
	 * Pending debounce timer, or null; unsearchTimer cancels it and clears the field.
	 */
	private Timer searchTimer = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_search, null);
		handler = new Handler();
		context = getActivity();

		adapter = new AdapterSearch(getActivity(), searchList, this);

		buttonCancel = (TextView) view.findViewById(R.id.btn_cancel);
		buttonCancel.setOnClickListener(this);

		editSearch = (EditText) view.findViewById(R.id.txt_search);
		editSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editSearch.setOnEditorActionListener(this);
		editSearch.addTextChangedListener(this);

		layoutMenu = (LinearLayout) view.findViewById(R.id.layoutMenu);
		layoutMenu.setVisibility(View.GONE);

		menu_artists = view.findViewById(R.id.menu_artists);
		txt_menu_artists = (TextView) view.findViewById(R.id.txt_menu_artists);
		menu_artists.setOnClickListener(this);

		menu_mp3s = view.findViewById(R.id.menu_mp3s);
		txt_menu_mp3s = (TextView) view.findViewById(R.id.txt_menu_mp3s);
		menu_mp3s.setOnClickListener(this);

		menu_videos = view.findViewById(R.id.menu_videos);
		txt_menu_videos = (TextView) view.findViewById(R.id.txt_menu_videos);
		menu_videos.setOnClickListener(this);

		menu_albums = view.findViewById(R.id.menu_albums);
		txt_menu_albums = (TextView) view.findViewById(R.id.txt_menu_albums);
		menu_albums.setOnClickListener(this);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		searchListView = (ListView) view.findViewById(R.id.search_listview);
		searchListView.setAdapter(adapter);

		// Forces the soft keyboard open as the screen appears; onPause, onDestroy, search
		// submission and the tab and cancel taps hide it again.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	    // The inherited stack hosts child fragments in R.id.search_fragment; onSearchItem pushes
	    // artist and album screens onto it.
	    stack = new FragmentStack(getActivity(), getChildFragmentManager(), view, R.id.search_fragment);

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Utility.hideKeyboard(getActivity(), editSearch);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The timer is cancelled before the task so that a pending debounce cannot post a new
		// search after the running one is dropped.
		unsearchTimer();
		unsearch();
		Utility.hideKeyboard(getActivity(), editSearch);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Handles only the keyboard's search action. It returns true even for empty text, so the
		// key is consumed; every other action returns false.
		if(actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			String value = editSearch.getText().toString();
			// Unlike afterTextChanged, this text is not trimmed, so a lone space still starts a
			// search.
			if(value.length() >= 1)
			{
				Utility.hideKeyboard(context, editSearch);

				// Drops any pending debounce so the same phrase is not searched again 500 ms
				// later.
				unsearchTimer();

				search(value);
			}
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable query)
	{
		final String phrase = query.toString().trim();
		 
		if(phrase.length() == 0 || mQuery.equalsIgnoreCase(phrase)) return;

		unsearchTimer();

		// A fresh Timer is made for each change once the old one is cancelled, so typing "ab" then
		// "abc" within 500 ms leaves only the "abc" search to fire.
		searchTimer = new Timer();
		searchTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// The TimerTask runs on the Timer's own thread, so the search is posted to the
				// handler made in onCreateView, which runs it on the main thread where views may
				// be touched.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						search(phrase);
					}
				});
			}
		}, 500);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	@Override
	public void onClick(View view)
	{
		if(view == buttonCancel)
		{
			unsearch();
			// The dropped search gets no onPostExecute, so its spinner is hidden here.
			progressBar.setVisibility(View.GONE);
			unsearchTimer();
			Utility.hideKeyboard(getActivity(), editSearch);
		}
		else if(view == menu_artists)
		{
			selectTab(0);
			Utility.hideKeyboard(getActivity(), editSearch);
		}
		else if(view == menu_mp3s)
		{
			selectTab(1);
			Utility.hideKeyboard(getActivity(), editSearch);
		}
		else if(view == menu_videos)
		{
			selectTab(2);
			Utility.hideKeyboard(getActivity(), editSearch);
		}
		else if(view == menu_albums)
		{
			selectTab(3);
			Utility.hideKeyboard(getActivity(), editSearch);
		}
	}

	/**
	 * Colours the chosen tab label Red and the other three White, then points the adapter at that
	 * tab's list and records tabId in type. A tabId outside 0 to 3 changes only type.
	 */
	private void selectTab(int tabId)
	{
		switch(tabId)
		{
			case 0: // artists
			{
				txt_menu_artists.setTextColor(Utility.getCustomColor(context, R.color.Red));
				txt_menu_mp3s.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_videos.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_albums.setTextColor(Utility.getCustomColor(context, R.color.White));
				adapter.updateData(searchListArtist);
				break;
			}

			case 1: // mp3s
			{
				txt_menu_artists.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_mp3s.setTextColor(Utility.getCustomColor(context, R.color.Red));
				txt_menu_videos.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_albums.setTextColor(Utility.getCustomColor(context, R.color.White));
				adapter.updateData(searchListMP3s);
				break;
			}

			case 2: // videos
			{
				txt_menu_artists.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_mp3s.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_videos.setTextColor(Utility.getCustomColor(context, R.color.Red));
				txt_menu_albums.setTextColor(Utility.getCustomColor(context, R.color.White));
				adapter.updateData(searchListVideos);
				break;
			}

			case 3: // albums
			{
				txt_menu_artists.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_mp3s.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_videos.setTextColor(Utility.getCustomColor(context, R.color.White));
				txt_menu_albums.setTextColor(Utility.getCustomColor(context, R.color.Red));
				adapter.updateData(searchListAlbums);
				break;
			}
		}
		
		type = tabId;
	}

	private void unsearchTimer()
	{
		if(searchTimer != null)
		{
			// Exceptions from cancel and purge are ignored, and the field is nulled either way, so
			// a second call does nothing.
			try
			{
				searchTimer.cancel();
				searchTimer.purge();
			}
			catch(Exception e)
			{
				// no action
			}
			searchTimer = null;
		}
	}

	/**
	 * Records the phrase and drops any earlier task. It then starts a new AsyncGetSearch through
	 * App.startTask, but only when Utility.isInternetAvailable reports a connection.
	 */
	public void search(String phrase)
	{
		mQuery = phrase;

		unsearch();

		if(Utility.isInternetAvailable(context))
		{
			asyncGetSearch = new AsyncGetSearch(context, phrase);
			App.startTask(asyncGetSearch);
		}
		else
		{
			// A dropped search's spinner is hidden, as no task will end it.
			progressBar.setVisibility(View.GONE);
			Utility.showInternetError(getActivity());
		}
	}

	public void unsearch()
	{
		if(asyncGetSearch != null)
		{
			// Only a task in RUNNING state is cancelled, with interruption allowed; the reference
			// is cleared in every case.
			if(asyncGetSearch.getStatus() == AsyncTask.Status.RUNNING)
				asyncGetSearch.cancel(true);

			asyncGetSearch = null;
		}
	}

	@Override
	public void onSearchItem(Media item)
	{
		if(item == null) return;

		// Categories are matched case-insensitively; an item whose category matches none of the
		// four is ignored.
		if(item.getCategory().equalsIgnoreCase("artist"))
		{
			// The "/75x75/" path segment is removed from the image URL before it is passed on, so
			// ".../75x75/a.jpg" becomes ".../a.jpg".
			stack.push(FragmentArtistMediaList.instance(item.getArtist_name(), item.getImage().replace("/75x75/", "/")));
		}
		else if(item.getCategory().equalsIgnoreCase("mp3"))
		{
			App.gateCheck(getActivity(), item, false);
		}
		else if(item.getCategory().equalsIgnoreCase("video"))
		{
			App.gateCheck(getActivity(), item, false);
		}
		else if(item.getCategory().equalsIgnoreCase("album"))
		{
			// The album title comes from song_name, which onPostExecute fills with the part of the
			// title after the dash.
			stack.push(FragmentPlaylistsList.instance(item.getPostId(), item.getSong_name(), "Mp3", "Album", item.getImage().replace("/75x75/", "/"), false));
		}
	}

	/**
	 * Runs one search request off the main thread. As an inner class it writes straight into the
	 * fragment's lists, adapter, type and views from its constructor, onPreExecute and
	 * onPostExecute.
	 */
	public class AsyncGetSearch extends AsyncTask<Object, Object, Object>
	{
		private Context context = null;
		private String phrase = "";

		public AsyncGetSearch(Context context, String phrase)
		{
			this.context = context;
			this.phrase = phrase;

			// The lists are cleared in the constructor, on the caller's thread, so the old results
			// are gone before onPreExecute tells the adapter to redraw.
			searchList.clear();
			searchListMP3s.clear();
			searchListVideos.clear();
			searchListAlbums.clear();
			searchListArtist.clear();
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			adapter.notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public Object doInBackground(Object... params)
		{
			// Returns the raw response; the parsing is done in onPostExecute.
			return CaltexApi.getSearch(phrase, "100");
		}

		@Override
		public void onPostExecute(Object result)
		{
			super.onPostExecute(result);

			int itemCount = 0;

			try
			{
				// an empty response still updates the tabs and hides the progress bar
				if(result != null && result.toString().trim().length() > 0)
				{
					// Line breaks are stripped, and the whole response is parsed as one JSON
					// object.
					String data = result.toString().replace("\n", "").replace("\r", "");
					JSONObject jsonObject = new JSONObject(data);
		
					try
					{
						// optJSONArray returns null when the key is missing, so length() throws
						// and this outer catch skips the whole category. An entry that fails is
						// skipped by the inner catch alone.
						JSONArray jsonArray = jsonObject.optJSONArray("Artist");
		
			    		for(int i = 0; i < jsonArray.length(); i++)
			    		{
			    			JSONObject jsonObj = jsonArray.getJSONObject(i);
		
			    			if(jsonObj != null)
			    			{
			    				try
			    				{
			    					Media media = new Media();
			    					media.setPostId(jsonObj.optString("id", ""));
			    					media.setCover(jsonObj.optString("image", ""));
			    					media.setThumb(jsonObj.optString("image", ""));
			    					media.setCategory(jsonObj.optString("type", ""));
			    					media.setArtist_name(jsonObj.optString("title"));
			    					media.setSong_name("");

			    					searchListArtist.add(media);
		
			    					itemCount++;
			    				}
			    				catch(Exception e)
			    				{
			    				}
			    			}
			    		}
					}
					catch(Exception e)
					{
					}

					// Picks the default tab in the order artists, MP3s, videos, albums: each later
					// category sets type only while selectedCount is still 0. For example, 0
					// artists, 3 MP3s and 2 videos give type 1 with selectedCount 3.
					int selectedCount = 0;

					if(searchListArtist.size() > 0)
					{
						type = 0;
						selectedCount = searchListArtist.size();
					}

					try
					{
						JSONArray jsonArray = jsonObject.optJSONArray("MP3");
		
			    		for(int i = 0; i < jsonArray.length(); i++)
			    		{
			    			JSONObject jsonObj = jsonArray.getJSONObject(i);
		
			    			if(jsonObj != null)
			    			{
			    				try
			    				{
			    					Media media = new Media();
			    					media.setPostId(jsonObj.optString("id", ""));
			    					media.setThumb(jsonObj.optString("image", ""));
			    					media.setCover(jsonObj.optString("image", ""));
			    					media.setArtist_name(jsonObj.optString("title"));
			    					media.setCategory(jsonObj.optString("type", ""));
			    					media.setSong_name("");
			    					media.setPlays("");
			    					media.setLikes("");
			    					media.setDate("");

			    					// The title is split on an en dash, so "A – B" gives artist
			    					// "A" and song "B". Without a dash the whole trimmed title
			    					// stays as the artist and the song stays empty.
			    					String[] names = media.getArtist_name().split("\u2013");

			    					if(names != null)
			    					{
			    						if(names.length > 0) media.setArtist_name(names[0].trim());
			    						if(names.length > 1) media.setSong_name(names[1].trim());
			    					}

			    					searchListMP3s.add(media);
		
			    					itemCount++;
			    				}
			    				catch(Exception e)
			    				{
			    				}
			    			}
			    		}
					}
					catch(Exception e)
					{
					}

					if(searchListMP3s.size() > 0 && selectedCount == 0)
					{
						type = 1;
						selectedCount = searchListMP3s.size();
					}

					try
					{
						JSONArray jsonArray = jsonObject.optJSONArray("Video");
		
			    		for(int i = 0; i < jsonArray.length(); i++)
			    		{
			    			JSONObject jsonObj = jsonArray.getJSONObject(i);
		
			    			if(jsonObj != null)
			    			{
			    				try
			    				{
			    					Media media = new Media();
			    					media.setPostId(jsonObj.optString("id", ""));
			    					media.setThumb(jsonObj.optString("image", ""));
			    					media.setCover(jsonObj.optString("image", ""));
			    					media.setArtist_name(jsonObj.optString("title"));
			    					media.setCategory(jsonObj.optString("type", ""));
			    					media.setSong_name("");
			    					media.setPlays("");
			    					media.setLikes("");
			    					media.setDate("");

			    					// The same dash split as for MP3s separates artist from song.
			    					String[] names = media.getArtist_name().split("\u2013");

			    					if(names != null)
			    					{
			    						if(names.length > 0) media.setArtist_name(names[0].trim());
			    						if(names.length > 1) media.setSong_name(names[1].trim());
			    					}

			    					searchListVideos.add(media);
		
			    					itemCount++;
			    				}
			    				catch(Exception e)
			    				{
			    				}
			    			}
			    		}
					}
					catch(Exception e)
					{
					}

					if(searchListVideos.size() > 0 && selectedCount == 0)
					{
						type = 2;
						selectedCount = searchListVideos.size();
					}

					try
					{
						JSONArray jsonArray = jsonObject.optJSONArray("Album");
		
			    		for(int i = 0; i < jsonArray.length(); i++)
			    		{
			    			JSONObject jsonObj = jsonArray.getJSONObject(i);
		
			    			if(jsonObj != null)
			    			{
			    				try
			    				{
			    					Media media = new Media();
			    					media.setPostId(jsonObj.optString("id", ""));
			    					media.setThumb(jsonObj.optString("image", ""));
			    					media.setCover(jsonObj.optString("image", ""));
			    					media.setArtist_name(jsonObj.optString("title"));
			    					media.setCategory(jsonObj.optString("type", ""));
			    					media.setSong_name("");

			    					// For albums, the part after the dash becomes song_name, which
			    					// onSearchItem later passes on as the album's title.
			    					String[] names = media.getArtist_name().split("\u2013");

			    					if(names != null)
			    					{
			    						if(names.length > 0) media.setArtist_name(names[0].trim());
			    						if(names.length > 1) media.setSong_name(names[1].trim());
			    					}

			    					searchListAlbums.add(media);
		
			    					itemCount++;
			    				}
			    				catch(Exception e)
			    				{
			    				}
			    			}
			    		}
					}
					catch(Exception e)
					{
					}

					if(searchListAlbums.size() > 0 && selectedCount == 0)
					{
						type = 3;
						selectedCount = searchListAlbums.size();
					}
				}
			}
			catch(Exception e)
			{
			}

			// Runs even when the response was empty or parsing failed, redrawing the list for the
			// tab held in type.
			selectTab(type);
 
			// The tab bar shows only when at least one item was added to any of the four lists.
			layoutMenu.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onProgressUpdate(Object... values)
		{
			super.onProgressUpdate(values);
		}
	}
}
