/*
 * Supplies album, video and song rows for an AdapterView. Each row shows artist and song names, a
 * detail line chosen by category, a square image a quarter of the device width wide, and a
 * settings button. The list passed to the constructor is kept, changed in place by clear and
 * addMore, and handed out by list(). getItem returns only the position, so callers read a row's
 * Media through get(index). Taps go to the AdapterMediaListener: the settings button reports the
 * row's index, and the row itself reports its Media.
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

import androidx.annotation.Nullable;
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

public class AdapterMedia extends BaseAdapter {

    private LayoutInflater inflater = null;

    private Activity activity;

    private Fragment fragment;

    /**
     * Replaced by the constructor's list, so caller and adapter share one ArrayList object.
     */
    private ArrayList<Media> list_album = new ArrayList<>();

    /**
     * May be null, in which case both tap handlers do nothing.
     */
    private AdapterMediaListener listener;


    /**
     * Child views are found once per inflated row and kept in the row's tag for reuse.
     */
    public class ViewHolder {
        ImageView item_img_list_artist_image;
        ImageView item_img_list;
        ProgressBar item_loader_list_artist_image;
        TextView item_txt_list_artist_name;
        TextView item_txt_list_artist_album_name;
        TextView item_txt_list_artist_album_detail;
        View btn_setting;
    }

    public AdapterMedia(Activity a, Fragment f, ArrayList<Media> m, AdapterMediaListener l) {

        activity = a;

        fragment = f;

        list_album = m;

        listener = l;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear() {

        list_album.clear();
        notifyDataSetChanged();
    }

    /**
     * Bounds-checked lookup: an index below 0, or at or past the size, gives null instead of
     * throwing.
     */
    public Media get(int index) {

        Media media = null;

        if (index >= 0 && index < list_album.size())
            media = list_album.get(index);

        return media;
    }

    /**
     * Appends after the existing items and notifies so that the new rows are bound.
     */
    public void addMore(ArrayList<Media> list) {

        list_album.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list_album.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Media, so casting the result to Media
        // throws ClassCastException; use get(index) instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This is the list the adapter draws from, so edits made through it show only after
     * notifyDataSetChanged.
     */
    public ArrayList<Media> list() {
        return list_album;
    }

    @Override
    public View getView(final int index, View v, ViewGroup viewGroup) {

        final ViewHolder holder;

        if (v == null) {

            v = inflater.inflate(R.layout.item_list_album, null);

            holder = new ViewHolder();

            holder.item_img_list = v.findViewById(R.id.item_img_list);

            holder.item_img_list_artist_image = v.findViewById(R.id.item_img_list_artist_image);

            holder.item_loader_list_artist_image = v.findViewById(R.id.item_loader_list_artist_image);

            holder.item_txt_list_artist_name = v.findViewById(R.id.item_txt_list_artist_name);

            holder.item_txt_list_artist_album_name = v.findViewById(R.id.item_txt_list_artist_album_name);

            holder.item_txt_list_artist_album_detail = v.findViewById(R.id.item_txt_list_artist_album_detail);

            holder.btn_setting = v.findViewById(R.id.list_item_set);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Read without a bounds check, so index must be inside the list; the adapter is asked only
        // for positions below getCount().
        final Media media = list_album.get(index);

        holder.item_txt_list_artist_name.setText(media.getArtist_name());

        holder.item_txt_list_artist_album_name.setText(media.getSong_name());

        // Matched without regard to case. "album" hides the extra icon and empties the detail,
        // "video" shows for example "Views: 40", and any other category shows "Plays: 40". Every
        // branch sets the icon's visibility, because a recycled row may carry the last row's
        // state.
        if (media.getCategory().equalsIgnoreCase("album")) {
            holder.item_img_list.setVisibility(View.GONE);
            holder.item_txt_list_artist_album_detail.setText("");
        } else if (media.getCategory().equalsIgnoreCase("video")) {
            holder.item_img_list.setVisibility(View.VISIBLE);
            holder.item_txt_list_artist_album_detail.setText("Views: " + media.getPlays());
        } else {
            holder.item_img_list.setVisibility(View.VISIBLE);
            holder.item_txt_list_artist_album_detail.setText("Plays: " + media.getPlays());
        }

        // A 1080-pixel-wide screen gives a 270 by 270 image; fresh params are set on every bind.
        holder.item_img_list_artist_image.setLayoutParams(new FrameLayout.LayoutParams(Utility.getDeviceWidth(activity) / 4, Utility.getDeviceWidth(activity) / 4));

        String url = media.getImage();

        // An empty URL makes no request and clears the row's image and any load still pending
        // for its previous item. getImage must not be null.
        if (url.length() > 0) {

            // Both callbacks hide this spinner again and return false, so Glide still sets the
            // image or error drawable itself.
            holder.item_loader_list_artist_image.setVisibility(View.VISIBLE);

            Glide.with(activity)
                    .load(Utility.fixImageUrl(url))
                    .apply(App.getProfileRequestOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.item_loader_list_artist_image.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.item_loader_list_artist_image.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(holder.item_img_list_artist_image);
        } else {
            Glide.with(activity).clear(holder.item_img_list_artist_image);
            holder.item_loader_list_artist_image.setVisibility(View.GONE);
        }

        // Reports the index and not the Media; the listener can get the item back through
        // get(index) as long as the list is unchanged.
        holder.btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onMediaMenu(index);
                }
            }
        });

        // Replaced on every bind, so a recycled row reports the Media bound to it last.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onMediaSelect(media);
                }
            }
        });

        return v;
    }

    public interface AdapterMediaListener {
        void onMediaMenu(int index);

        void onMediaSelect(Media media);
    }
}
