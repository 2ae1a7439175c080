/*
 * Loads the artists for the letter code in App.alphabetCharCode into a pull-to-refresh grid.
 * onResume calls reload when the adapter is empty. reload clears the adapter and calls load, which
 * first stops an earlier running task through unload and then, if the network is up, starts an
 * AsyncGetArtistList through App.startTask. The task shows a non-cancelable dialog, fetches the
 * list with CaltexApi.getArtistName, turns each JSON entry into a Media and appends the results
 * with adapter.addMore. Selecting an artist pushes FragmentArtistMediaList onto the stack, and
 * onDestroy cancels a running task.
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
import android.widget.GridView;

import com.obtania.adapters.AdapterArtist;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.customControl.CustomProgressDialog;
import com.obtania.customControl.HeaderGridView;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Grid of artists for the letter in App.alphabetCharCode, with pull-to-refresh and a search header.
 */
public class FragmentArtistList extends FragmentCaltex implements View.OnClickListener, AdapterArtist.AdapterArtistListener{
	
	private AdapterArtist 				adapter = null;
	private EditText 					artist_txt_search;
	private HeaderGridView 				mGridView;
	private PullToRefreshGridView 		grid_artist_media;
	
	private ArrayList<Media>  			artistList = new ArrayList<Media>();
	
	//async
	private AsyncGetArtistList 			asyncGetArtistList;
	
	/**
	 * Runs one fetch for whatever letter code App.alphabetCharCode holds when doInBackground runs,
	 * and handles the result on the UI thread in onPostExecute.
	 */
	public class AsyncGetArtistList extends AsyncTask<Object, Object, Object>{

		/**
		 * The dialog is built with getActivity() when the task is created, so a task must be made
		 * while the fragment is attached; unload reaches this field to close it.
		 */
		private CustomProgressDialog dialog = new CustomProgressDialog(getActivity(), R.layout.progressdialog);
		
		public AsyncGetArtistList()
		{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A transparent background, so only the dialog layout shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(false);
		}
		
		@Override
		public Object doInBackground(Object... params) {
			
			return CaltexApi.getArtistName(App.alphabetCharCode);
		}
		
	    @Override
	    public void onPreExecute() {
	        super.onPreExecute();
	        dialog.show();
	    }

	    @Override
	    public void onPostExecute(Object result) {
	        super.onPostExecute(result);
	        try {
	        	if(result!=null && result.toString().trim().length() > 0){
	        			// Carriage returns and line feeds are removed before parsing, including
	        			// any inside string values.
	        			String resultdata = result.toString().replace("\n","").replace("\r","");
	    				JSONArray jsonArray = new JSONArray(resultdata);
	    				
	    				ArrayList<Media> artistData = new ArrayList<Media>();
	    				for(int i=0; i<jsonArray.length();i++)
	    				{
	    					// Entries for which copyArtistJSON returns null are skipped, so
	    					// artistData can be shorter than the JSON array.
	    					Media media = Media.copyArtistJSON(jsonArray.getJSONObject(i));
	    					if(media!=null)
	    						artistData.add(media);
	    				}
	    				// add new data
	    				if(jsonArray.length() > 0)
	    				{
	    					// addMore appends to what the adapter already holds, and only reload
	    					// clears it first, so load on its own adds to the current list. If the
	    					// array has entries but all of them are skipped, addMore still runs
	    					// with an empty list.
	    					adapter.addMore(artistData);
	    				}
	        	}
			} catch (Exception e) {
			}
	        // These lines sit outside the try, so a null, blank or unparsable result still ends
	        // the refresh animation and closes the dialog.
	        grid_artist_media.onRefreshComplete();
			adapter.notifyDataSetChanged();
			if(dialog.isShowing())
				dialog.dismiss();
	    }

	    @Override
	    public void onProgressUpdate(Object... values) {
	        super.onProgressUpdate(values);
	    }
	    
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_artist_list, null);

		adapter = new AdapterArtist(getActivity(),  artistList, this);
		
		grid_artist_media = (PullToRefreshGridView) view.findViewById(R.id.grid_artist_media);
		grid_artist_media.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		mGridView = (HeaderGridView) grid_artist_media.getRefreshableView();
        LayoutInflater headerInflater = getActivity().getLayoutInflater();
        View header = headerInflater.inflate(R.layout.header_searchbar2, null);
        mGridView.addHeaderView(header);
        
        artist_txt_search = (EditText)header.findViewById(R.id.header_txt_search);
        artist_txt_search.setTypeface(App.face);
        artist_txt_search.setFocusableInTouchMode(false);
        
        grid_artist_media.setAdapter(adapter);
        grid_artist_media.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				reload();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				load();
			}
		});
        artist_txt_search.setOnClickListener(this);
        
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only an empty adapter triggers a fetch, so returning to this fragment keeps the list
		// already loaded.
		if(adapter.getCount() == 0)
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
	public void onClick(View v) {
		// The search field opens the Search tab.
		App.mainActivity.showSearch();
	}


	
	//Adapter Listener
	@Override
	public void onArtistSelect(String artist, String imageUrl) {
		stack.push(FragmentArtistMediaList.instance(artist, imageUrl));
	}

	//Action
	public void reload(){
		adapter.clear();
		load();
	}
	public void load(){
		// A fetch that is already running is cancelled before a new one starts.
		unload();
		
		if (Utility.isInternetAvailable(getActivity()))
		{	
			asyncGetArtistList = new AsyncGetArtistList();
			App.startTask(asyncGetArtistList);
		} 
		else
		{
			// With no network nothing is fetched, so a pull that began the refresh is ended here
			// rather than in onPostExecute.
			if (grid_artist_media.isRefreshing()) grid_artist_media.onRefreshComplete();
			Utility.showInternetError(getActivity());
		}
	}
	
	public void unload(){
		if(asyncGetArtistList != null)
		{
			// A task that has already finished is only dropped, since onPostExecute already closed
			// its dialog.
			if (asyncGetArtistList.getStatus() == AsyncTask.Status.RUNNING) 
			{
				// A cancelled AsyncTask does not call onPostExecute, so its results are never
				// appended and its dialog is closed here.
				asyncGetArtistList.cancel(true);
				asyncGetArtistList.dialog.dismiss();
			}
			asyncGetArtistList = null;
		}
	}
	
}
