/*
 * Supplies rows for an artist's media items. Each row shows the artist name, the title, a category
 * icon, a play or view count and art loaded with Glide. Rows are inflated once and reused through
 * a ViewHolder stored as the row tag. The constructor copies the given items into the adapter's
 * own list, which addMore, updateData and clear then change. Each row sends two events to the
 * listener: the settings button reports the row position, and a tap on the row reports the Media
 * itself.
 */
package com.obtania.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

public class AdapterArtistMedia extends BaseAdapter {
    private Activity activity;
    private Fragment fragment;
    private LayoutInflater inflater = null;
    private AdapterArtistMediaListener listener;

    public class ViewHolder {
        View btn_setting;
        ImageView item_img_list;
        ImageView item_img_list_artist_image;
        ProgressBar item_loader_list_artist_image;
        TextView item_txt_list_artist_album_detail;
        TextView item_txt_list_artist_album_name;
        ImageView item_txt_list_artist_icon;
        TextView item_txt_list_artist_name;
        public ViewHolder() {
        }
    }

    /**
     * Copying into list_album means later changes to the caller's list do not reach the adapter.
     * The inflater needs a non-null activity.
     */
    public AdapterArtistMedia(Activity a, Fragment fragment, ArrayList<Media> list_artist, AdapterArtistMediaListener listener) {
        this.activity = a;
        this.fragment = fragment;
        this.listener = listener;
        this.list_album.addAll(list_artist);
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This list is owned by the adapter and filled by the constructor, which runs after this
     * initializer.
     */
    private ArrayList<Media> list_album = new ArrayList<>();

    /**
     * Appends without notifying, unlike updateData and clear, so the view shows the new rows only
     * after the next notifyDataSetChanged.
     */
    public void addMore(ArrayList<Media> list) {
        this.list_album.addAll(list);
    }

    public void updateData(ArrayList<Media> list) {
        this.list_album.clear();
        this.list_album.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        this.list_album.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list_album.size();
    }

    /**
     * Returns the position, not the Media.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int index, View view, ViewGroup parent) {
        View vi = view;
        ViewHolder holder;
        // No recycled row means one is inflated and its views are cached in a holder. Otherwise
        // the holder comes from the tag, and each bind below overwrites what the previous item
        // left.
        if (view == null) {
            vi = this.inflater.inflate(R.layout.item_list_artist_media_list, null);
            holder = new ViewHolder();
            holder.item_img_list = vi.findViewById(R.id.item_img_list);
            holder.item_img_list_artist_image = vi.findViewById(R.id.item_img_list_artist_image);
            holder.item_loader_list_artist_image = vi.findViewById(R.id.item_loader_list_artist_image);
            holder.item_txt_list_artist_icon = vi.findViewById(R.id.item_txt_list_artist_icon);
            holder.item_txt_list_artist_name = vi.findViewById(R.id.item_txt_list_artist_name);
            holder.item_txt_list_artist_album_name = vi.findViewById(R.id.item_txt_list_artist_album_name);
            holder.item_txt_list_artist_album_detail = vi.findViewById(R.id.item_txt_list_artist_album_detail);
            holder.btn_setting = vi.findViewById(R.id.list_item_set);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final Media media = this.list_album.get(index);
        holder.item_txt_list_artist_name.setText(media.getArtist_name());
        holder.item_txt_list_artist_album_name.setText(media.getSong_name());
        // Every category except video gets the music icon here, and video gets its own icon below,
        // so each bind replaces whatever icon the recycled row showed.
        if (!media.getCategory().equalsIgnoreCase("video")) {
            holder.item_txt_list_artist_icon.setBackgroundResource(R.drawable.home_music_singer_icon);
        }
        // Category picks the detail line. Album hides item_img_list and blanks the text, video
        // shows "Views: " plus plays, and anything else shows "Plays: " plus plays. For example, a
        // video with plays 120 reads "Views: 120". Each branch sets both views, so a reused row
        // keeps no stale state.
        if (media.getCategory().equalsIgnoreCase("album")) {
            holder.item_img_list.setVisibility(View.GONE);
            holder.item_txt_list_artist_album_detail.setText("");
        } else if (media.getCategory().equalsIgnoreCase("video")) {
            holder.item_txt_list_artist_icon.setBackgroundResource(R.drawable.home_video_singer_icon);
            holder.item_img_list.setVisibility(View.VISIBLE);
            holder.item_txt_list_artist_album_detail.setText("Views: " + media.getPlays());
        } else {
            holder.item_img_list.setVisibility(View.VISIBLE);
            holder.item_txt_list_artist_album_detail.setText("Plays: " + media.getPlays());
        }
        // Makes the art a square a quarter of the device width, e.g. a 1080 px wide device gives
        // 270 by 270. The size is reapplied with FrameLayout params on every bind.
        holder.item_img_list_artist_image.setLayoutParams(new FrameLayout.LayoutParams(Utility.getDeviceWidth(this.activity) / 4, Utility.getDeviceWidth(this.activity) / 4));
        String MediaArt = media.getImage();
        // Empty art skips the load and clears the row's image and any load still pending for its
        // previous item.
        if (MediaArt.length() > 0) {
            holder.item_loader_list_artist_image.setVisibility(View.VISIBLE);
            // Hide the row's loader once the image has loaded or failed
            Glide.with(this.activity).load(Utility.fixImageUrl(MediaArt)).apply(App.getProfileRequestOptions()).listener(new RequestListener<Drawable>() {
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.item_loader_list_artist_image.setVisibility(View.GONE);
                    return false;
                }

                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.item_loader_list_artist_image.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.item_img_list_artist_image);
        } else {
            Glide.with(this.activity).clear(holder.item_img_list_artist_image);
            holder.item_loader_list_artist_image.setVisibility(View.GONE);
        }
        // index is captured at bind time, and rebinding replaces this listener, so the reported
        // position always matches the row's current item.
        holder.btn_setting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AdapterArtistMedia.this.listener != null) {
                    AdapterArtistMedia.this.listener.onArtistMediaMenu(index);
                }
            }
        });
        // The whole row reports the bound Media object itself rather than its position.
        vi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AdapterArtistMedia.this.listener != null) {
                    AdapterArtistMedia.this.listener.onArtistMediaSelect(media);
                }
            }
        });
        return vi;
    }

    public interface AdapterArtistMediaListener {
        void onArtistMediaMenu(int index);

        void onArtistMediaSelect(Media media);
    }
}
