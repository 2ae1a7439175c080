/*
 * Shows a list of radio entries as rows with a cover image, a loading spinner and a title, and
 * reports a tap on a cover to a listener. The adapter holds the caller's list of Media and serves
 * rows from it; addMoreMedia, clear and setList change that list and then call
 * notifyDataSetChanged so the list view rebinds. getView reuses row views through a ViewHolder
 * kept in the view's tag, binds the title, and starts a Glide load for the thumbnail.
 */
package com.obtania.adapters;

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

public class AdapterRadioListing extends BaseAdapter {

    private Context context;
    private AdapterRadioListingListener listener;
    /**
     * Replaced by the constructor with the caller's list, so the list created here is dropped.
     */
    private ArrayList<Media> radioList = new ArrayList<>();

    public AdapterRadioListing(Context context, ArrayList<Media> radioList, AdapterRadioListingListener listener) {
        this.context = context;
        this.listener = listener;

        // Keeps the reference rather than a copy, so the caller and this adapter share one list.
        this.radioList = radioList;
    }

    /**
     * Appends to the end of the shared list and redraws, e.g. 10 rows plus 5 gives 15.
     */
    public void addMoreMedia(ArrayList<Media> list) {
        radioList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return radioList.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions give null, and getView then leaves the row unbound instead of
        // throwing.
        if (i < 0 || i >= getCount())
            return null;
        return radioList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are only stable while the list order does not
        // change.
        return i;
    }

    public void clear() {
        radioList.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list, fills it with the new items, then redraws once.
     */
    public void setList(ArrayList<Media> list) {
        radioList.clear();
        radioList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled view; its child views are looked up
        // once and stored in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_radio, null);

            viewHolder = new ViewHolder();
            viewHolder.imageCover = convertView.findViewById(R.id.imageCover);
            viewHolder.progressCover = convertView.findViewById(R.id.progressCover);
            viewHolder.textTitle = convertView.findViewById(R.id.textTitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Media item = (Media) getItem(i);
        if (item != null) {
            viewHolder.textTitle.setText(item.getRadio());
            viewHolder.textTitle.setTypeface(App.fontSansSemiBold);

            String url = item.getThumb();
            // An empty thumbnail path takes the else branch, so no request is made for it.
            if (url.length() > 0) {
                // The spinner shows until the load succeeds or fails, and both callbacks hide it
                // again.
                viewHolder.progressCover.setVisibility(View.VISIBLE);

                final ViewHolder finalViewHolder = viewHolder;
                // Loading into a recycled ImageView replaces any request still running for that
                // view, so an older cover cannot land on the wrong row.
                Glide.with(context).load(Utility.fixImageUrl(url)).apply(App.getProfileRequestOptions()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        finalViewHolder.progressCover.setVisibility(View.GONE);
                        // Returning false lets Glide still apply the error drawable or the loaded
                        // image to the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        finalViewHolder.progressCover.setVisibility(View.GONE);
                        return false;
                    }
                }).into(viewHolder.imageCover);
            } else {
                // No thumbnail: clear the previous radio's cover and any load still pending for it.
                Glide.with(context).clear(viewHolder.imageCover);
                viewHolder.progressCover.setVisibility(View.GONE);
            }

            // Only the cover is clickable, and the listener receives the Media bound to this row.
            viewHolder.imageCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AdapterRadioListing.this.listener != null) {
                        AdapterRadioListing.this.listener.onRadio(item);
                    }
                }
            });
        }

        return convertView;
    }

    public class ViewHolder {
        SquareImageView imageCover;
        ProgressBar progressCover;
        TextView textTitle;
    }

    public interface AdapterRadioListingListener {
        void onRadio(Media item);
    }
}
