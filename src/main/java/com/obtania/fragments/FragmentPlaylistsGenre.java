/*
 * Shows the playlists of one genre, named by the id and name arguments, in a pull-to-refresh grid.
 * Each load first cancels any earlier task. The new task clears the adapter and shows a progress
 * dialog, then fetches getGenrePlaylists for the id. It appends the parsed playlists to
 * playlistList and notifies the adapter. The whole list comes in one request, so every pull
 * fetches it all again, and tapping a playlist pushes its track list onto the stack.
 */
package com.obtania.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtania.adapters.AdapterGenreList;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.customControl.CustomProgressDialog;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

public class FragmentPlaylistsGenre extends FragmentCaltex implements View.OnClickListener, AdapterGenreList.AdapterGenreListListener {
	
	private Context context;
	private AdapterGenreList adapter = null;
	private ArrayList<Media> playlistList = new ArrayList<Media>();
	private String taxID= "", taxName = "";

	// Controls
	private ImageButton buttonBack;
	private TextView textTitle;
	private PullToRefreshGridView refreshGridView;
	private AsyncPlaylistGenre asyncPlaylistGenre = null;

	
    //=================================================================
    //
    //  FRAGMENT METHODS
    //
    //=================================================================
	
	public static FragmentPlaylistsGenre instance(String id, String category) {
		// Stores the genre id and display name under "id" and "name", the keys that onCreateView
		// reads back.
		FragmentPlaylistsGenre fragment = new FragmentPlaylistsGenre();
		//
		Bundle data = new Bundle();
		data.putString("id", id);
		data.putString("name", category);
		fragment.setArguments(data);
		//
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_playlist_genre, null);

		// DATA
		Bundle data = getArguments();
		taxID = data.getString("id", null);
		taxName = data.getString("name", "");
		// A missing id only shows a toast. The view is still built, and loading later runs with
		// that id.
		if (TextUtils.isEmpty(taxID)) {
			Utility.toast(getActivity(), "Playlist ID not found!");
		}
		adapter = new AdapterGenreList(getActivity(), playlistList, this);
		context = getActivity();

		// Controls
		(buttonBack = (ImageButton)v.findViewById(R.id.buttonLeft)).setOnClickListener(this);
		textTitle = (TextView)v.findViewById(R.id.textTitle); textTitle.setText(taxName);
		
		refreshGridView = (PullToRefreshGridView) v.findViewById(R.id.playlist_list);
		// Only pull down is enabled, and both callbacks call load, which fetches the full list
		// again rather than a next page.
		refreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshGridView.setAdapter(adapter);
		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				load();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				load();
			}
		});
		return v;
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override public void onResume() {
		super.onResume();
		// An empty adapter triggers the first fetch; otherwise the grid is only redrawn from the
		// data it already holds.
		if (adapter.getCount() == 0) {
			load();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override public void onPause() {
		super.onPause();
	}
	
	@Override public void onClick(View v) {
		if (v == buttonBack) {
            stack.pop(this);
        }
	}

	//=================================================================
	//
	//  MAIN ACTIONS
	//
	//=================================================================

	@Override public void onGenreListItem(Media media) {
		// Opens the playlist's tracks with "GENRE_PLAYLIST" as the type, passing its post id, name
		// and cover.
		stack.push(FragmentPlaylistsList.instance(media.getPostId(), media.getSong_name(), "Mp3", "GENRE_PLAYLIST", media.getCover(), false));
	}
	
	//=================================================================
	//
	//  API METHODS
	//
	//=================================================================

	private void load() {
		unload();
		
		// context is set in onCreateView, and the task's dialog is built from it as well.
		if (Utility.isInternetAvailable(context)) {
			asyncPlaylistGenre = new AsyncPlaylistGenre();
			App.startTask(asyncPlaylistGenre);
		} else {
			if (refreshGridView.isRefreshing()) refreshGridView.onRefreshComplete();
			Utility.showInternetError(getActivity());
		}
	}

	private void unload() {
		if (asyncPlaylistGenre != null) {
			asyncPlaylistGenre.cancel(true);
			// A cancelled task gets no onPostExecute, so its dialog is closed here.
			asyncPlaylistGenre.dialog.dismiss();
			asyncPlaylistGenre = null;
		}
	}

	//=================================================================
	//
	//  ASYNC METHODS
	//
	//=================================================================

	public class AsyncPlaylistGenre extends AsyncTask<Object, Object, Object> {

		/**
		 * Created with the fragment's context when the task object is constructed, before
		 * onPreExecute shows it.
		 */
		private CustomProgressDialog dialog = new CustomProgressDialog(context, R.layout.progressdialog);

		public AsyncPlaylistGenre() {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			// Back can dismiss the dialog, but that does not cancel the task, which still fills
			// the grid when it finishes.
			dialog.setCancelable(true);
		}
		
		@Override public void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the adapter is cleared before each
			// request goes out.
			adapter.clear();
			dialog.show();
		}
		
		@Override public Object doInBackground(Object... params) {
			return CaltexApi.getGenrePlaylists(taxID);
		}

		@Override public void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// A null result skips parsing, and the grid stays as onPreExecute cleared it.
			if (result != null) {
				try {
					JSONArray jarray = new JSONArray(result.toString());

					for (int i = 0; i < jarray.length(); i++) {
						// Null entries from copyPlaylistJSON are skipped. If parsing throws, the
						// error is logged, and entries added before it stay in playlistList.
						Media media = Media.copyPlaylistJSON(jarray.getJSONObject(i));
						if (media != null)playlistList.add(media);
					}
						
					
				} catch (Exception e) {
					Log.i("tag", "e: " + e.getMessage());
				}
			}
			
			// Ends the pull indicator even when the result was null or failed to parse.
			refreshGridView.onRefreshComplete();
			
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			adapter.notifyDataSetChanged();
			// Clearing the reference lets a later unload skip this finished task and its dialog,
			// which is already dismissed.
			asyncPlaylistGenre = null;
		}
	}
}
