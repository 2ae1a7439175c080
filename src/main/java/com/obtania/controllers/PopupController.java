/*
 * Binds a media-details overlay that starts hidden and only becomes visible through show(). show()
 * fills in the artist, title, detail text and artwork, and decides whether the sync and delete
 * rows appear. Taps then go through onClick. Share, playlist and delete act on the media stored by
 * the last show() and hide the overlay. Sync raises an alert and leaves the overlay open. Because
 * the media field is shared state, the action rows rely on show() having run at least once before
 * a tap.
 */
package com.obtania.controllers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.objects.Media;
import com.obtania.tasks.AsyncSync;
import com.obtania.util.Utility;

public class PopupController implements View.OnClickListener {

	/**
	 * Receives the delete request. The controller itself removes nothing, and it hides the overlay
	 * whether or not a listener is set.
	 */
	public interface PopupControllerListener {
		void onDeleteItem(Media song);
	}

	private final Activity activity;
	private final ViewGroup layout;
	private final PopupControllerListener listener;
	private AsyncSync asyncSync = null;
	/**
	 * Assigned only by show(), and null until its first call with non-null media.
	 */
	private Media media;

	//header
	private View layoutClose;
	private ImageView imageView;
	private ProgressBar progressImage;
	private TextView textArtist;
	private TextView textSong;
	private TextView textDetail;
	private View layout_icon_share;
	private View layout_icon_playlist;
	private View layout_icon_sync;
	private View layout_icon_delete;
	//footer
	private View layoutShare;
	private View layoutPlaylist;
	private LinearLayout layoutSync;
	private ImageView imageSync;
	private ProgressBar progressSync;
	private LinearLayout layoutDelete;


	public PopupController(Activity activity, ViewGroup layout, PopupControllerListener listener) {
		this.activity = activity;
		this.layout = layout;
		this.listener = listener;
		
		// Giving the backdrop a listener makes it clickable, so taps on it are consumed instead of
		// reaching views behind it. onClick has no branch for the backdrop, so those taps do
		// nothing.
		layout.setOnClickListener(this);

		layoutClose = layout.findViewById(R.id.layoutClose);
		layoutClose.setOnClickListener(this);
		imageView = (ImageView) layout.findViewById(R.id.item_img_list_artist_image);
		progressImage = (ProgressBar) layout.findViewById(R.id.item_loader_list_artist_image);
		textArtist = (TextView) layout.findViewById(R.id.item_txt_list_artist_name);
		textSong = (TextView) layout.findViewById(R.id.item_txt_list_artist_album_name);
		textDetail = (TextView) layout.findViewById(R.id.item_txt_list_artist_album_detail);
		//icons
		layout_icon_share = layout.findViewById(R.id.layout_icon_share);
		layout_icon_playlist = layout.findViewById(R.id.layout_icon_playlist);
		layout_icon_sync = layout.findViewById(R.id.layout_icon_sync);
		layout_icon_delete = layout.findViewById(R.id.layout_icon_delete);
		//set size for icons
		layout_icon_share.setLayoutParams(new FrameLayout.LayoutParams(
				(Utility.getDeviceWidth(activity) / 5), (Utility.getDeviceWidth(activity) * 3 / 20)));
		// Each of the four icon cells is sized from the device width: a fifth wide and three
		// twentieths tall. With integer division, a 1080 px width gives 216 by 162.
		layout_icon_playlist.setLayoutParams(new FrameLayout.LayoutParams(
				(Utility.getDeviceWidth(activity) / 5), (Utility.getDeviceWidth(activity) * 3 / 20)));
		layout_icon_sync.setLayoutParams(new FrameLayout.LayoutParams(
				(Utility.getDeviceWidth(activity) / 5), (Utility.getDeviceWidth(activity) * 3 / 20)));
		layout_icon_delete.setLayoutParams(new FrameLayout.LayoutParams(
				(Utility.getDeviceWidth(activity) / 5), (Utility.getDeviceWidth(activity) * 3 / 20)));
		//on click events
		layoutShare = layout.findViewById(R.id.layoutShare);
		layoutShare.setOnClickListener(this);
		layoutPlaylist = layout.findViewById(R.id.layoutPlaylist);
		layoutPlaylist.setOnClickListener(this);
		layoutSync = (LinearLayout) layout.findViewById(R.id.btn_sync);
		imageSync = (ImageView) layout.findViewById(R.id.img_single_media_synced);
		progressSync = (ProgressBar) layout.findViewById(R.id.progress_single_media_synced);
		layoutSync.setOnClickListener(this);
		layoutDelete = (LinearLayout) layout.findViewById(R.id.layoutDelete);
		layoutDelete.setOnClickListener(this);

		// Kept hidden until show() supplies media.
		layout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		if (view == layoutClose) {
			layout.setVisibility(View.GONE);
		} else if (view == layoutPlaylist) {
			PlaylistController.add(activity, media);
			layout.setVisibility(View.GONE);
		} else if (view == layoutShare) {
			App.shareID(activity, media.getPostId());
			layout.setVisibility(View.GONE);
		} else if (view == layoutSync) {
			// Unlike the other actions, sync only raises an alert and does not hide the overlay.
			App.syncAlert(activity);
		} else if (view == layoutDelete) {
			if (listener != null) listener.onDeleteItem(media);
			layout.setVisibility(View.GONE);
		}
	}

	public void show(final Media media, boolean syncable, boolean deletable) {
		// Null media leaves both the visibility and the stored media unchanged.
		if (media == null) return;

		this.media = media;
		layout.setVisibility(View.VISIBLE);

		textArtist.setText(media.getArtist_name());
		textSong.setText(media.getSong_name());

		// Albums and playlists get an empty detail line. Videos show the date, but the sync row is
		// forced off whatever syncable was passed in.
		String category = media.getCategory();
		if (category.equalsIgnoreCase("album") || category.equalsIgnoreCase("playlist")) {
			textDetail.setText("");
		} else if (category.equalsIgnoreCase("video")) {
			textDetail.setText("Added on: " + media.getDate());
			syncable = false;
		} else {
			textDetail.setText("Added on: " + media.getDate());
		}

		// The artwork is a square a fifth of the device width, 216 px on a 1080 px display, which
		// matches the icon cell width.
		imageView.setLayoutParams(new FrameLayout.LayoutParams((Utility.getDeviceWidth(activity) / 5), (Utility.getDeviceWidth(activity) / 5)));
		String image = media.getImage();
		// An empty image string skips loading and clears the image the view last showed and any
		// load still pending for it.
		if (image.length() > 0) {
			App.loadImage(image, imageView, progressImage, null);
		} else {
			Glide.with(activity).clear(imageView);
			progressImage.setVisibility(View.GONE);
		}

		if (syncable) {
			layoutSync.setVisibility(View.VISIBLE);
			App.syncState(activity, media.getPostId(), layoutSync, imageSync, progressSync);
		} else {
			layoutSync.setVisibility(View.GONE);
		}

		// The delete row follows the caller's flag on each show, so a row hidden earlier reappears
		// when deletable is true.
		layoutDelete.setVisibility(deletable ? View.VISIBLE : View.GONE);
	}

}
