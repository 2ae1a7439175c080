/*
 * Supplies genre rows. Each row has a title, a cover and a thumbnail loaded through Glide, one
 * progress bar shared by both loads, and a tap handler that passes the Media to the listener. Rows
 * are inflated once and reused through a ViewHolder kept in the row tag. The adapter keeps the
 * list given to its constructor by reference, so addMoreMedia, setList and clear change the
 * caller's list too. All three of these call notifyDataSetChanged.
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

public class AdapterGenre extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    private AdapterGenreListener listener;

    public class ViewHolder {
        SquareImageView imageCover;
        SquareImageView imageThumb;
        ProgressBar progressImage;
        TextView textTitle;
        public ViewHolder() {
        }
    }

    public AdapterGenre(Activity activity, ArrayList<Media> genreList, AdapterGenreListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Stored by reference, replacing the field's initial empty list.
        this.genreList = genreList;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addMoreMedia(ArrayList<Media> mediaArrayList) {
        this.genreList.addAll(mediaArrayList);
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.genreList.size();
    }

    /**
     * Bounds-checked: -1, or any i at or past getCount, gives null instead of an exception, and
     * getView relies on that null.
     */
    public Object getItem(int i) {
        if (i < 0 || i >= getCount()) {
            return null;
        }
        return this.genreList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    private ArrayList<Media> genreList = new ArrayList<>();

    public void clear() {
        this.genreList.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears and then copies, so genreList stays the same object the constructor received.
     */
    public void setList(ArrayList<Media> mediaArrayList) {
        this.genreList.clear();
        this.genreList.addAll(mediaArrayList);
        notifyDataSetChanged();
    }

    public View getView(int index, View view, ViewGroup viewGroup) {
        View vi = view;
        ViewHolder holder;
        // A missing row is inflated and its views are cached. A recycled row takes its holder from
        // the tag, so the fields below must be reset on each bind.
        if (view == null) {
            vi = this.inflater.inflate(R.layout.item_list_genre, null);
            holder = new ViewHolder();
            holder.imageCover = vi.findViewById(R.id.imageCover);
            holder.imageThumb = vi.findViewById(R.id.imageThumb);
            holder.progressImage = vi.findViewById(R.id.progressImage);
            holder.textTitle = vi.findViewById(R.id.textTitle);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // Going through getItem means an out-of-range index yields null, which skips the bind and
        // returns the row unchanged.
        final Media media = (Media) getItem(index);
        if (media != null) {
            holder.textTitle.setText(media.getSong_name());
            final String cover = media.getCover();
            String thumb = media.getThumb();
            // Cover and thumb each show the shared progress bar while they load, and whichever
            // finishes first hides it. With both URLs set, the bar can vanish before the second
            // image appears.
            if (cover.length() > 0) {
                holder.progressImage.setVisibility(View.VISIBLE);
                Glide.with(this.activity).load(Utility.fixImageUrl(cover)).apply(App.getProfileRequestOptions()).listener(new RequestListener<Drawable>() {
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.progressImage.setVisibility(View.GONE);
                        return false;
                    }

                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.progressImage.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.imageCover);
            } else {
                // No cover: clear the previous item's cover and any load still pending for it. The
                // thumb load below shows the shared progress bar again.
                Glide.with(this.activity).clear(holder.imageCover);
                holder.progressImage.setVisibility(View.GONE);
            }
            // Runs after the cover branch, so a thumb load shows the bar again even when the cover
            // branch has just hidden it.
            if (thumb.length() > 0) {
                holder.progressImage.setVisibility(View.VISIBLE);
                Glide.with(this.activity).load(Utility.fixImageUrl(thumb)).apply(App.getProfileRequestOptions()).listener(new RequestListener<Drawable>() {
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.progressImage.setVisibility(View.GONE);
                        return false;
                    }

                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.progressImage.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.imageThumb);
            } else {
                // An empty thumb clears the view but leaves the bar as the cover branch set it.
                Glide.with(this.activity).clear(holder.imageThumb);
            }
            // The listener is replaced on each bind, so it reports the Media bound now. The
            // imageCover lookup searches the tapped row and passes whenever that row's layout has
            // that view.
            vi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (v.findViewById(R.id.imageCover) != null && AdapterGenre.this.listener != null) {
                        AdapterGenre.this.listener.onGenreItem(media);
                    }
                }
            });
        }
        return vi;
    }

    public interface AdapterGenreListener {
        void onGenreItem(Media media);
    }
}
