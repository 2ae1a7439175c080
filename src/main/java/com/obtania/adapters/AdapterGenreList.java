/*
 * Supplies rows of genre media for an AdapterView, each showing a title, a song count built from
 * getPlays, and a cover loaded through Glide with a spinner until the load ends. The adapter keeps
 * the list passed to its constructor. addMoreMedia, clear and setList change that list in place
 * and call notifyDataSetChanged so the view rebinds. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag. A tap on a row hands its Media to the AdapterGenreListListener
 * given at construction.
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

public class AdapterGenreList extends BaseAdapter {
    /**
     * Obtained once in the constructor from the activity's system services and used for every row
     * that is inflated.
     */
    private LayoutInflater inflater = null;

    private Activity activity;

    /**
     * Replaced by the constructor's list, so adapter and caller share one ArrayList object and
     * changes made by either side show here.
     */
    private ArrayList<Media> genreList = new ArrayList<>();

    /**
     * Caches the row's child views so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    public class ViewHolder {
        SquareImageView imageCover;
        ProgressBar progressCover;
        TextView textTitle, textDesc;

    }

    /**
     * Appends after the current items; the new rows appear once the notify rebinds the view.
     */
    public void addMoreMedia(ArrayList<Media> list) {

        genreList.addAll(list);
        notifyDataSetChanged();
    }

    public AdapterGenreList(Activity a, ArrayList<Media> m, AdapterGenreListListener l) {
        activity = a;

        listener = l;

        genreList = m;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return genreList.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions, negative ones included, give null instead of throwing, and
        // getView then binds nothing to the row.
        if (i >= 0 && i < getCount())
            return genreList.get(i);
        else
            return null;

    }

    public void clear() {
        genreList.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears before adding, so afterwards the adapter holds exactly the items of list, in their
     * order.
     */
    public void setList(ArrayList<Media> list) {
        genreList.clear();
        genreList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it names a slot and not a particular item once setList or
        // clear changes the list.
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        final ViewHolder holder;

        // A null view means no recycled row is available; only then is the layout inflated and a
        // holder built.
        if (view == null) {
            view = inflater.inflate(R.layout.playlist_genre_row_item_square, null);
            holder = new ViewHolder();
            holder.imageCover = view.findViewById(R.id.imageCover);
            holder.progressCover = view.findViewById(R.id.progressCover);
            holder.textTitle = view.findViewById(R.id.textTitle);
            holder.textDesc = view.findViewById(R.id.textDesc);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Media item = (Media) getItem(index);

        if (item != null) {


            holder.textTitle.setText(item.getSong_name());

            // Pluralises on the exact text "1": plays "1" gives "1 Song", "12" gives "12 Songs",
            // and "01" gives "01 Songs". getPlays must not be null.
            holder.textDesc.setText(String.format("%s Song%s", item.getPlays(), !item.getPlays().equals("1") ? "s" : ""));


            String url = item.getThumb();

            // An empty thumb starts no image request; it clears the cover and any load still
            // pending for the row's previous item, and hides the spinner. getThumb must not be
            // null.
            if (url.length() > 0) {
                // Shown before the request. Both listener callbacks hide it again and return
                // false, so Glide still sets the result or error drawable on the target itself.
                holder.progressCover.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(Utility.fixImageUrl(url))
                        .apply(App.getProfileRequestOptions())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                holder.progressCover.setVisibility(View.GONE);

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                holder.progressCover.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(holder.imageCover);
            } else {
                Glide.with(activity).clear(holder.imageCover);
                holder.progressCover.setVisibility(View.GONE);
            }


            // Set on every bind so the tap delivers the item now shown, not the one the recycled
            // row showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Looked up on the tapped row; the listener is called only when the row holds
                    // the cover view and a listener was given.
                    SquareImageView cover = v.findViewById(R.id.imageCover);

                    if (cover != null) {
                        if (listener != null) {
                            listener.onGenreListItem(item);
                        }
                    }
                }
            });
        }

        return view;
    }


    /**
     * May be null, in which case row taps do nothing.
     */
    private AdapterGenreListListener listener;

    public interface AdapterGenreListListener {
        void onGenreListItem(Media media);
    }
}
