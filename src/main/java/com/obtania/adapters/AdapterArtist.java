/*
 * Supplies rows for a list of artists. Each row is inflated once from item_list_artist, and its
 * child views are cached in a ViewHolder stored as the row's tag. On every bind the adapter sets
 * the artist name and loads the artist image with Glide while a progress bar shows. Tapping the
 * image sends the artist name and the image URL to the listener. The adapter keeps the list passed
 * to its constructor rather than a copy, so clear and addMore change the caller's list as well.
 */
package com.obtania.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class AdapterArtist extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    private AdapterArtistListener listener;

    public class ViewHolder {
        SquareImageView item_img_grid_artist_image;
        ProgressBar item_loader_grid_artist_image;
        TextView item_txt_grid_artist_name;
        public ViewHolder() {
        }
    }

    /**
     * The inflater comes from the activity's system service, so a must be non-null. list_artist is
     * stored by reference.
     */
    public AdapterArtist(Activity a, ArrayList<Media> list_artist, AdapterArtistListener listener) {
        this.activity = a;
        this.list_artist = list_artist;
        this.listener = listener;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The constructor replaces this empty list with its argument, because field initializers run
     * before the constructor body.
     */
    private ArrayList<Media> list_artist = new ArrayList<>();

    public void clear() {
        this.list_artist.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without calling notifyDataSetChanged, unlike clear, so new rows appear only after a
     * later notify or refresh.
     */
    public void addMore(ArrayList<Media> list_artist) {
        this.list_artist.addAll(list_artist);
    }

    public int getCount() {
        return this.list_artist.size();
    }

    /**
     * Returns the position itself, not the Media, so callers must read the artist from the list
     * they passed in.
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
        // A null view means there is no row to recycle, so a row is inflated and its views are
        // cached. A recycled row reuses the holder from its tag, so every view below must be set
        // on each bind or it keeps the previous artist's content.
        if (view == null) {
            vi = this.inflater.inflate(R.layout.item_list_artist, null);
            holder = new ViewHolder();
            holder.item_img_grid_artist_image = vi.findViewById(R.id.item_img_grid_artist_image);
            holder.item_loader_grid_artist_image = vi.findViewById(R.id.item_loader_grid_artist_image);
            holder.item_txt_grid_artist_name = vi.findViewById(R.id.item_txt_grid_artist_name);
            holder.item_txt_grid_artist_name.setTypeface(App.face);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final Media media = this.list_artist.get(index);
        holder.item_txt_grid_artist_name.setText(media.getArtist_name());
        final String Url = media.getImage();
        // An empty URL skips the image load and clears the row's image and any load still pending
        // for its previous artist.
        if (Url.length() > 0) {
            holder.item_loader_grid_artist_image.setVisibility(View.VISIBLE);
            // Hide the row's loader once the image has loaded or failed
            Glide.with(activity).load(Utility.fixImageUrl(Url)).apply(App.getProfileRequestOptions()).listener(new RequestListener<Drawable>() {
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.item_loader_grid_artist_image.setVisibility(View.GONE);
                    return false;
                }

                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.item_loader_grid_artist_image.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.item_img_grid_artist_image);
        } else {
            Glide.with(activity).clear(holder.item_img_grid_artist_image);
            holder.item_loader_grid_artist_image.setVisibility(View.GONE);
        }
        // A new listener replaces the recycled row's old one, so a tap reports the artist bound
        // now. Url is passed as stored, not through fixImageUrl.
        holder.item_img_grid_artist_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AdapterArtist.this.listener != null) {
                    AdapterArtist.this.listener.onArtistSelect(media.getArtist_name(), Url);
                }
            }
        });
        return vi;
    }

    public interface AdapterArtistListener {
        void onArtistSelect(String artistName, String imageUrl);
    }
}
