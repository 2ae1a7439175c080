/*
 * Supplies rows of Media for an AdapterView, each showing artist name, song name, an icon picked
 * by the media category, and an image loaded through Glide with a spinner until it finishes. The
 * list passed to the constructor is kept and changed in place by addMoreMedia, clear and setList,
 * each of which calls notifyDataSetChanged. getView reuses recycled rows through a ViewHolder kept
 * in the row's tag. A tap on the image passes the row's item, together with false, to
 * App.gateCheck.
 */
package com.obtania.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.customControl.SquareImageView;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

public class AdapterHome extends BaseAdapter {
    private LayoutInflater inflater = null;

    private Activity activity;

    /**
     * Replaced by the constructor's list, so caller and adapter share one ArrayList object.
     */
    private ArrayList<Media> list_exclusive = new ArrayList<>();

    /**
     * Holds the row's child views, found once when the row is inflated, so rebinding a recycled
     * row does no lookups.
     */
    public class ViewHolder {
        SquareImageView item_img_grid_artist_image;
        ProgressBar item_loader_grid_artist_image;
        TextView item_txt_grid_artist_name;
        TextView item_txt_grid_artist_song_name;
        ImageView item_img_grid_media_type;
    }

    /**
     * Appends at the end, so existing positions keep their items.
     */
    public void addMoreMedia(ArrayList<Media> list) {

        list_exclusive.addAll(list);
        notifyDataSetChanged();
    }


    public AdapterHome(Activity a, ArrayList<Media> m) {
        activity = a;

        list_exclusive = m;

        // Fetched once for all rows; the activity passed in must not be null here.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list_exclusive.size();
    }

    @Override
    public Object getItem(int i) {
        // Any position outside 0 to getCount() - 1 yields null, which getView treats as nothing to
        // bind.
        if (i >= 0 && i < getCount())
            return list_exclusive.get(i);
        else
            return null;

    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot and not a particular item.
        return i;
    }

    public void clear() {
        list_exclusive.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears and then adds, so afterwards the adapter holds exactly list's items, in order.
     */
    public void setList(ArrayList<Media> list) {
        list_exclusive.clear();
        list_exclusive.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int i, View v, ViewGroup viewGroup) {

        final ViewHolder holder;

        // Only a null convert view is inflated; a non-null one must carry the ViewHolder set below
        // in its tag.
        if (v == null) {

            v = inflater.inflate(R.layout.item_list_home, null);

            holder = new ViewHolder();

            holder.item_img_grid_artist_image = v.findViewById(R.id.item_img_grid_artist_image);

            holder.item_loader_grid_artist_image = v.findViewById(R.id.item_loader_grid_artist_image);

            holder.item_txt_grid_artist_name = v.findViewById(R.id.item_txt_grid_artist_name);

            holder.item_txt_grid_artist_song_name = v.findViewById(R.id.item_txt_grid_artist_song_name);

            holder.item_img_grid_media_type = v.findViewById(R.id.item_img_grid_media_type);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Media item = (Media) getItem(i);

        if (item != null) {
            holder.item_txt_grid_artist_name.setText(item.getArtist_name());
            holder.item_txt_grid_artist_song_name.setText(item.getSong_name());

            // Compared without regard to case, so "Video" and "VIDEO" both get the video icon.
            // Every other category, an empty one included, gets the music icon. getCategory must
            // not be null.
            if (item.getCategory().equalsIgnoreCase("video")) {
                holder.item_img_grid_media_type.setBackgroundResource(R.drawable.home_video_singer_icon);
            } else {
                holder.item_img_grid_media_type.setBackgroundResource(R.drawable.home_music_singer_icon);
            }

            String url = item.getImage();

            // An empty image URL skips the request and clears the row's image and any load still
            // pending for its previous item. getImage must not be null.
            if (url.length() > 0) {
                // Made visible for the request. Both callbacks hide it and return false, so Glide
                // still places the image or error drawable in the view.
                holder.item_loader_grid_artist_image.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(Utility.fixImageUrl(url))
                        .apply(App.getProfileRequestOptions())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                holder.item_loader_grid_artist_image.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                holder.item_loader_grid_artist_image.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(holder.item_img_grid_artist_image);
            } else {
                Glide.with(activity).clear(holder.item_img_grid_artist_image);
                holder.item_loader_grid_artist_image.setVisibility(View.GONE);
            }
        }
        // Replaced on every bind, so the tap uses the item bound last, captured in the final local
        // item.
        holder.item_img_grid_artist_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.gateCheck(activity, item, false);

            }
        });
        return v;
    }
}
