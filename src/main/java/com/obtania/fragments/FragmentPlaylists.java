/*
 * Shows a playlist home screen with Mp3 and Video tabs, where horizontal rows of playlists sit as
 * headers above a grid of genres. A tab tap, a pull, or a resume with no data calls load(). load()
 * cancels any running AsyncPlaylists and starts a new one. That task clears the four shared lists,
 * fetches JSON for the current type, refills the lists on the main thread, and calls showList() to
 * rebuild the header rows. Tapping a tile pushes a detail fragment onto the child FragmentStack.
 * Deleting an account takes two server calls: a request that returns a token on 202, then a delete
 * that sends that token back.
 */
package com.obtania.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.adapters.AdapterGenre;
import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.controllers.FragmentStack;
import com.obtania.customControl.HeaderGridView;
import com.obtania.customControl.HomeFeatureLayout;
import com.obtania.customControl.LoadingDialog;
import com.obtania.customControl.SquareImageView;
import com.obtania.customControl.pullToRefresh.PullToRefreshBase;
import com.obtania.customControl.pullToRefresh.PullToRefreshGridView;
import com.obtania.objects.Media;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for both tab views and as the genre adapter's listener. The type
 * field is read both by the background task and by tile click handlers when they run, so a tab
 * switch changes what later taps open.
 */
public class FragmentPlaylists extends FragmentCaltex implements View.OnClickListener, AdapterGenre.AdapterGenreListener {
	private static final String TAG = "FragmentPlaylists";

	private LinearLayout layBottom;
	private LinearLayout layTermCondition;
	private LinearLayout layDeleteAccount;

	private View menu_mp3s, menu_videos;
	private ImageView img_menu_mp3s, img_menu_videos;
	private TextView txt_menu_mp3s, txt_menu_videos;

	private ProgressBar progressBar;
	private AdView adView;
	private Context context;
	/**
	 * Wraps genreList itself, so the grid is updated by changing that list and calling
	 * notifyDataSetChanged, never by setting a new adapter.
	 */
	private AdapterGenre adapter = null;

	private PullToRefreshGridView refreshGridView;
	private HeaderGridView gridView;
	private View userRowView, featuredRowView, selectedRowView;

	/**
	 * These lists are cleared in onPreExecute and filled in onPostExecute, both on the main
	 * thread; the row builders read them only after a load completes.
	 */
	private ArrayList<Media> featuredList = new ArrayList<>();
	private ArrayList<Media> selectedList = new ArrayList<>();
	private ArrayList<Media> userList = new ArrayList<>();
	private ArrayList<Media> genreList = new ArrayList<>();

	/**
	 * Holds the running load task so load() can cancel it before starting another; it is null when
	 * no task is pending.
	 */
	private AsyncPlaylists asyncPlaylists = null;
	/**
	 * Holds "Mp3" or "Video". Checks elsewhere compare it case-insensitively against "mp3" only,
	 * so any other value renders and loads as the video tab.
	 */
	private String type = "Mp3";

	private int gX = -1;

	// Constructors -------------------------------------------------------------------------

	public FragmentPlaylists() {
	}
	
	// Life Cycle ---------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_playlist_home, null);
		// The adapter shares genreList by reference with the task, which is why clearList and
		// onPostExecute change that list in place.
		adapter = new AdapterGenre(getActivity(), genreList, this);
        context = getActivity();

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		layBottom = (LinearLayout) view.findViewById(R.id.layBottom);
		layTermCondition = (LinearLayout) view.findViewById(R.id.layTermCondition);

		layDeleteAccount = (LinearLayout) view.findViewById(R.id.layDeleteAccount);

		menu_mp3s = view.findViewById(R.id.menu_mp3s);
		img_menu_mp3s = (ImageView) view.findViewById(R.id.img_menu_mp3s);
		txt_menu_mp3s = (TextView) view.findViewById(R.id.txt_menu_mp3s);
		menu_mp3s.setOnClickListener(this);

		menu_videos = view.findViewById(R.id.menu_videos);
		img_menu_videos = (ImageView) view.findViewById(R.id.img_menu_videos);
		txt_menu_videos = (TextView) view.findViewById(R.id.txt_menu_videos);
		menu_videos.setOnClickListener(this);

		refreshGridView = (PullToRefreshGridView) view.findViewById(R.id.playlist_list);
		// Only the pull-down gesture is enabled, though both callbacks reload, so either direction
		// would behave the same.
		refreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		gridView = (HeaderGridView) refreshGridView.getRefreshableView();

		// This empty header is added once per view creation and showList never removes it, so the
		// playlist rows always follow it.
		View emptyView = getActivity().getLayoutInflater().inflate(R.layout.content_empty, null);
		gridView.addHeaderView(emptyView);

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

		// Tints the tabs for the default type before any data arrives.
		selectTab();

		// Item taps push their detail fragments into the playlist_fragment container through this
		// stack.
		stack = new FragmentStack(getActivity(), getChildFragmentManager(), view, R.id.playlist_fragment);

		if (App.isAdShownPlaylist == false) {
			boolean isShown = App.isAdMob ? true : false;
			if (isShown) {

			}
		}

		// The delete-account entry needs both an account and the accessed flag. onResume repeats
		// this check so the entry appears or disappears after a login or deletion made while the
		// fragment was paused.
		if (Prefs.hasAccount(getContext()) && Prefs.hasAccessed(getContext()))
			layDeleteAccount.setVisibility(View.VISIBLE);
		else
			layDeleteAccount.setVisibility(View.GONE);

		layTermCondition.setOnClickListener(v -> {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-terms.example/terms/")));
		});
		layDeleteAccount.setOnClickListener(v -> deleteAccountRequest());
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads when the adapter reports no items or App.reloadPlaylistHome is set. Otherwise it
		// only redraws the lists that are already loaded.
		if (adapter.getCount() == 0 || App.reloadPlaylistHome == true)
			load();
		else
			adapter.notifyDataSetChanged();

		if (Prefs.hasAccount(getContext()) && Prefs.hasAccessed(getContext()))
			layDeleteAccount.setVisibility(View.VISIBLE);
		else
			layDeleteAccount.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Tapping either tab, even the one already selected, retints the tabs and runs a full
		// reload.
		if (v == menu_mp3s)
			type = "Mp3";
		else if (v == menu_videos)
			type = "Video";

		selectTab();
		load();
	}

	// Adapters -----------------------------------------------------------------------------

	private void selectTab() {
		// Highlights the tab that matches type in red and turns the other white.
		if (type.equalsIgnoreCase("mp3")) {
			img_menu_mp3s.setImageResource(R.drawable.menu_icon_mp3_red);
			txt_menu_mp3s.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
			img_menu_videos.setImageResource(R.drawable.menu_icon_videos_white);
			txt_menu_videos.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
		} else {
			img_menu_mp3s.setImageResource(R.drawable.menu_icon_mp3_white);
			txt_menu_mp3s.setTextColor(Utility.getCustomColor(getActivity(), R.color.White));
			img_menu_videos.setImageResource(R.drawable.menu_icon_videos_red);
			txt_menu_videos.setTextColor(Utility.getCustomColor(getActivity(), R.color.Red));
		}
	}

	@Override
	public void onGenreItem(final Media media) {
		// A genre tap opens that genre's fragment, keyed by the post id and named by the song name
		// field.
		stack.push(FragmentPlaylistsGenre.instance(media.getPostId(), media.getSong_name()));
	}

	// Private ------------------------------------------------------------------------------

	private View addSelectedPlaylists(ArrayList<Media> list) {
		// Builds the wide, full-width row of selected playlists. It returns null for an empty
		// list, and showList then adds no header.
		if (list.size() == 0) {
			return null;
		}

		View rowView = getActivity().getLayoutInflater().inflate(R.layout.playlist_row_wide, null);

		HomeFeatureLayout layoutScroll = (HomeFeatureLayout) rowView.findViewById(R.id.layoutScroll);
		layoutScroll.setup();

		TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);
		textTitle.setVisibility(View.GONE);

		LinearLayout layoutList = (LinearLayout) rowView.findViewById(R.id.layoutList);
		int size = list.size();

		// Each item sits in its own try block, so an exception from one entry, such as a null
		// cover string failing at length(), drops only that tile and keeps the rest of the row.
		for (int index = 0; index < size; index++) {
			try {
				final Media media = list.get(index);
				if (media == null) {
					continue;

				}

				View playlistsItemView = getActivity().getLayoutInflater().inflate(R.layout.playlist_row_item_wide, null);
				// Each tile is as wide as the screen and half as tall. For example, a 1080 px wide
				// device gives 1080 by 540 tiles.
				playlistsItemView.setLayoutParams(new ViewGroup.LayoutParams(Utility.getDeviceWidth(getActivity()), Utility.getDeviceWidth(getActivity()) / 2));

				final ImageView imageCover = (ImageView) playlistsItemView.findViewById(R.id.imageCover);
				final ProgressBar progressCover = (ProgressBar) playlistsItemView.findViewById(R.id.progressCover);
				TextView textTitle_ = (TextView) playlistsItemView.findViewById(R.id.textTitle);
				TextView textDesc = (TextView) playlistsItemView.findViewById(R.id.textDesc);
				ImageView imageIcon = (ImageView) playlistsItemView.findViewById(R.id.imageIcon);

				textTitle_.setText(media.getSong_name());
				// Adds a plural "s" unless the plays value is exactly the string "1": "1" gives "1
				// Song" and "12" gives "12 Songs".
				textDesc.setText(String.format("%s Song%s", media.getPlays(), (!media.getPlays().equals("1") ? "s" : "")));

				imageIcon.setVisibility(View.VISIBLE);

				String url = media.getCover();
				// Only a non-empty cover starts a Glide load. Both listener branches hide the
				// spinner, and returning false lets Glide carry on with its normal success or
				// failure handling.
				if (url.length() > 0) {
					progressCover.setVisibility(View.VISIBLE);

					Glide.with(getActivity())
							.load(Utility.fixImageUrl(url))
							.apply(App.getProfileRequestOptions())
							.listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
									progressCover.setVisibility(View.GONE);
									return false;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
									progressCover.setVisibility(View.GONE);
									return false;
								}
							})
							.into(imageCover);
				}

				// The index tag is set, but the click handler uses the captured media instead.
				playlistsItemView.setTag(index);
				playlistsItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ImageView imageCover = (ImageView) view.findViewById(R.id.imageCover);
						if (imageCover != null) {
							// Reads type when the tap happens, so the detail fragment gets the tab
							// that is active then, along with the full cover URL.
							stack.push(FragmentPlaylistsList.instance(media.getPostId(), media.getSong_name(), type, media.getCategory(), media.getCover(), false));
						}
					}
				});
				layoutList.addView(playlistsItemView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return rowView;
	}

	private View addPlaylists(String title, ArrayList<Media> list, final boolean isUser) {
		// Builds a titled row of square tiles. isUser marks the user's own playlists, which open
		// without a cover image.
		if (list.size() == 0) {
			return null;
		}

		View rowView = getActivity().getLayoutInflater().inflate(R.layout.playlist_row_square, null);

		TextView textTitle = (TextView) rowView.findViewById(R.id.textTitle);
		textTitle.setText(title);

		LinearLayout layoutList = (LinearLayout) rowView.findViewById(R.id.layoutList);
		int size = list.size();

		for (int index = 0; index < size; index++) {
			try {
				final Media media = list.get(index);
				if (media == null) {
					continue;

				}

				View playlistsItemView = getActivity().getLayoutInflater().inflate(R.layout.playlist_row_item_square, null);
				// Three tiles span the screen width. For example, a 1080 px screen gives 360 by
				// 360 tiles.
				playlistsItemView.setLayoutParams(new ViewGroup.LayoutParams(Utility.getDeviceWidth(getActivity()) / 3, Utility.getDeviceWidth(getActivity()) / 3));

				SquareImageView imageCover = (SquareImageView) playlistsItemView.findViewById(R.id.imageCover);
				final ProgressBar progressCover = (ProgressBar) playlistsItemView.findViewById(R.id.progressCover);
				TextView textTitle_ = (TextView) playlistsItemView.findViewById(R.id.textTitle);
				TextView textDesc = (TextView) playlistsItemView.findViewById(R.id.textDesc);
				ImageView imageIcon = (ImageView) playlistsItemView.findViewById(R.id.imageIcon);

				textTitle_.setText(media.getSong_name());
				textDesc.setVisibility(View.GONE);
				imageIcon.setVisibility(View.GONE);

				// The tile shows the thumbnail, while a tap passes the larger cover URL to the
				// detail screen.
				String url = media.getThumb();
				if (url.length() > 0) {
					App.loadImage(url, imageCover, progressCover, null);
				}

				playlistsItemView.setTag(index);
				playlistsItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ImageView imageCover = (ImageView) view.findViewById(R.id.imageCover);
						if (imageCover != null) {
							String url = media.getCover();
							// User playlists always open with an empty cover URL, whatever
							// getCover returns.
							if (isUser) {
								url = "";

							}

							stack.push(FragmentPlaylistsList.instance(media.getPostId(), media.getSong_name(), type, media.getCategory(), url, false));
						}
					}
				});

				layoutList.addView(playlistsItemView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Each square row gets its own banner request when App.isAdMob is set, so the featured and
		// user rows each load one.
		if (App.isAdMob == true) {
			loadGoogleAds(rowView);
		}

		return rowView;
	}

	private void loadGoogleAds(View rowView) {
		// A local, not the shared field, so each row's listener shows or hides its own row's ad.
		final AdView adView = (AdView) rowView.findViewById(R.id.adView);
		// The banner stays hidden until it loads. On success the grid adapter is notified so the
		// grid lays out again after the header row changes size.
		adView.setVisibility(View.GONE);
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
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Clears the data only. Header rows built from the old lists stay on screen until showList
	 * replaces them.
	 */
	private void clearList() {
		featuredList.clear();
		selectedList.clear();
		userList.clear();
		genreList.clear();

		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the previous rows before rebuilding so repeated loads do not stack duplicate
	 * headers. Header order after the empty view is selected, then featured (Mp3 only), then the
	 * user's playlists. Any exception here is swallowed, leaving whatever headers were already
	 * added.
	 */
	private void showList() {
		try {
			if (selectedRowView != null) {
				gridView.removeHeaderView(selectedRowView);
			}
			if (featuredRowView != null) {
				gridView.removeHeaderView(featuredRowView);
			}
			if (userRowView != null) {
				gridView.removeHeaderView(userRowView);
			}

			if (type.equalsIgnoreCase("mp3")) {
				selectedRowView = addSelectedPlaylists(selectedList);
				if (selectedRowView != null) {
					gridView.addHeaderView(selectedRowView);
				}

				featuredRowView = addPlaylists("Featured Playlists", featuredList, false);
				if (featuredRowView != null) {
					gridView.addHeaderView(featuredRowView);
				}
			}

			userRowView = addPlaylists("My Playlists", userList, true);
			if (userRowView != null) {
				gridView.addHeaderView(userRowView);
			}

			adapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	/**
	 * The pre-step runs on the main thread, the fetch on a worker thread, and the post-step back
	 * on the main thread. A cancelled AsyncTask does not reach onPostExecute, so a superseded task
	 * never touches the lists or the flags.
	 */
	public class AsyncPlaylists extends AsyncTask<Object, Object, Object> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			clearList();
			// During a pull refresh the pull header already shows progress, so the central spinner
			// is shown only for loads that were not started by pulling.
			progressBar.setVisibility(refreshGridView.isRefreshing() ? View.GONE : View.VISIBLE);
		}

		@Override
		public Object doInBackground(Object... params) {
			// Reads type on the worker thread when the task runs. A tab change cancels this task
			// through load(), so a stale type's result is not applied.
			return CaltexApi.getPlaylists(type, App.getTag(context));
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

			// A null result skips parsing but still ends the refresh and rebuilds rows, which all
			// come out empty.
			if (result != null) {
				try {
					JSONObject object = new JSONObject(result.toString());

					// Featured and selected playlists are read only for the Mp3 tab; the video tab
					// ignores them even if they are present.
					if (type.equalsIgnoreCase("mp3")) {
						JSONArray jsonFeatured = object.optJSONArray("FEATURED");
						if (jsonFeatured != null) {
							for (int i = 0; i < jsonFeatured.length(); i++) {
								Media media = Media.copyPlaylistJSON(jsonFeatured.getJSONObject(i));
								if (media != null) {
									featuredList.add(media);
								}
							}
						}
						JSONArray jsonSelected = object.optJSONArray("SELECTED_PLAYLIST");
						if (jsonSelected != null) {
							for (int i = 0; i < jsonSelected.length(); i++) {
								Media media = Media.copyPlaylistJSON(jsonSelected.getJSONObject(i));
								if (media != null) {
									selectedList.add(media);
								}
							}
						}
					}
					JSONArray jsonMyPlaylist = object.optJSONArray("MY_PLAYLIST");
					if (jsonMyPlaylist != null) {
						for (int i = 0; i < jsonMyPlaylist.length(); i++) {
							Media media = Media.copyPlaylistUserJSON(jsonMyPlaylist.getJSONObject(i));
							if (media != null) {
								// The user's playlists are deduplicated by name, ignoring case.
								// For "Road" followed by "road", only the first is kept.
								boolean isExists = false;

								for (Media mediaTemp : userList) {
									if (mediaTemp.getSong_name().equalsIgnoreCase(media.getSong_name())) {
										isExists = true;
										break;

									}
								}

								if (isExists == false) {
									userList.add(media);
								}
							}
						}
					}
					// Genres, like featured playlists, are filled only for Mp3, so the video tab's
					// grid stays empty.
					if (type.equalsIgnoreCase("mp3")) {
						JSONArray jsonGenre = object.optJSONArray("GENRE_PLAYLIST");
						if (jsonGenre != null) {
							for (int i = 0; i < jsonGenre.length(); i++) {
								Media media = Media.copyPlaylistGenreJSON(jsonGenre.getJSONObject(i));
								if (media != null) {
									genreList.add(media);
								}
							}
						}
					}
				} catch (Exception e) {
					// A parse error stops at the failing array or entry. Lists filled before it
					// keep their items and are still shown.
					Log.i("tag", "e: " + e.getMessage());
				}
			}

			// Runs whatever the result, so neither progress indicator is left spinning after a
			// completed task.
			refreshGridView.onRefreshComplete();
			progressBar.setVisibility(View.GONE);

			showList();

			// Clears the reload request so the next resume only redraws unless something sets the
			// flag again.
			App.reloadPlaylistHome = false;

			// Marks that no task is pending, so a later unload() has nothing to cancel.
			asyncPlaylists = null;
		}
	}

	private void load() {
		// Cancels the previous task first, so at most one load updates the shared lists.
		unload();

		if (Utility.isInternetAvailable(context)) {
			asyncPlaylists = new AsyncPlaylists();
			App.startTask(asyncPlaylists);

		} else {
			// When offline, the pull indicator and a cancelled task's spinner are stopped so they
			// do not spin forever.
			if (refreshGridView.isRefreshing()) {
				refreshGridView.onRefreshComplete();
			}
			progressBar.setVisibility(View.GONE);
			Utility.showInternetError(getActivity());
		}
	}

	private void unload() {
		if (asyncPlaylists != null) {
			asyncPlaylists.cancel(true);
			asyncPlaylists = null;
		}
	}

	private void deleteAccountRequest() {
		if (Utility.isInternetAvailable(getContext())) {

			// The request id joins a random string, the stored user id and the current UTC time
			// with "|" separators.
			String rand = Utility.randomString();

			String datetime = Utility.getUTCTime();
			String id = Prefs.getUserID(context);
			String requestId = rand + "|" + id + "|" + datetime;

			LoadingDialog.show(getContext());
			CaltexApi.apiService().deleteAccountRequest(requestId).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					LoadingDialog.unshow();
					try {
						ResponseBody responseBody = response.body();
						// Only HTTP 202 continues, and its body text becomes the token for the
						// confirmation step. Any other code shows an error. A null body throws
						// inside the try and is only logged.
						if (response.code() == 202) {
							deleteAccountConfirmationDialog(responseBody.string());
						} else {
							Utility.showDialog(getActivity(), "Error", "Something want wrong please try again later.", R.drawable.info_icon);

						}

					} catch (Exception ex) {
						Log.d("response", ex.toString());
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					LoadingDialog.unshow();

					Utility.showDialog(getActivity(), "Error", "Something want wrong please try again later.", R.drawable.info_icon);

				}
			});
		} else {
			Utility.showInternetError(getActivity());
		}
	}

	private void deleteAccountConfirmationDialog(final String message) {
		AlertDialog.Builder builder;
		// Uses the Material light alert theme on Lollipop and later, and the default theme before
		// that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(context);
		}
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("Are you sure you want to delete account?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is closed before the delete call starts, and the token from the
				// request step is passed through unchanged.
				dialog.cancel();

				deleteAccountConfirm(message);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void deleteAccountConfirm(String token) {
		if (Utility.isInternetAvailable(getContext())) {
			LoadingDialog.show(getContext());
			CaltexApi.apiService().deleteAccount(token).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					LoadingDialog.unshow();
					try {
						// Only HTTP 200 counts as a completed deletion; every other code shows the
						// generic error dialog.
						if (response.code() == 200) {

							// The login type is read before the stored keys are removed, because
							// removing them erases it. It decides which provider to sign out of.
							String userType = Prefs.getString(getContext(), "PREF_USER_TYPE");

							Prefs.remove(getContext(), "PREF_USER_ID");
							Prefs.remove(getContext(), "PREF_USER_EMAIL");
							Prefs.remove(getContext(), "PREF_USER_TOKEN");
							Prefs.remove(getContext(), "PREF_USER_TYPE");

							// Hides the delete entry at once, without waiting for the next resume
							// to recheck the stored account.
							layDeleteAccount.setVisibility(View.GONE);

							if (userType.equalsIgnoreCase("facebook")) {
								LoginManager.getInstance().logOut();
							} else if (userType.equalsIgnoreCase("google")) {
								// Builds sign-in options with the app's client id only to obtain a
								// client whose signOut ends the Google session; a different login
								// type gets no provider sign-out.
								GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).requestEmail().requestIdToken(getString(R.string.google_client_id)).requestServerAuthCode(getString(R.string.google_client_id)).build();

								GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), googleSignInOptions);
								mGoogleSignInClient.signOut();
							}

							// The success dialog appears after the local data is cleared and any
							// provider sign-out has been started.
							Utility.showDialog(getActivity(), "Info", "User Deleted Successfully.", R.drawable.info_icon);


						} else {
							Utility.showDialog(getActivity(), "Error", "Something want wrong please try again later.", R.drawable.info_icon);

						}

					} catch (Exception ex) {
						Log.d("response", ex.toString());
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					LoadingDialog.unshow();

					Utility.showDialog(getActivity(), "Error", "Something want wrong please try again later.", R.drawable.info_icon);

				}
			});
		} else {
			Utility.showInternetError(getActivity());
		}
	}
}
