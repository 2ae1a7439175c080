/*
 * Fills a search result list in which each row shows a square thumbnail, an artist name and a song
 * name, and reports a tap on a row to a listener. The adapter keeps its own copy of the results;
 * updateData and clear replace or empty it and then redraw. getView reuses row views through a
 * ViewHolder in the view's tag, sizes the thumbnail from the device width and loads it with Glide,
 * showing a spinner until the load ends.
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

public class AdapterSearch extends BaseAdapter {

    private AdapterSearchListener listener;

    private Activity activity;

    /**
     * The adapter's own copy of the results; the constructor copies the caller's items into it, so
     * later changes to the caller's list do not show here.
     */
    private ArrayList<Media> list_album = new ArrayList<Media>();
    private LayoutInflater inflater = null;

    public AdapterSearch(Activity activity, ArrayList<Media> mode_lst, AdapterSearchListener listener) {
        this.activity = activity;
        this.listener = listener;

        list_album.addAll(mode_lst);

        // Obtained once from the activity and reused for every new row.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends without calling notifyDataSetChanged, so the new rows appear only after the next
     * redraw.
     */
    public void addMore(ArrayList<Media> list){
        list_album.addAll(list);
    }

    /**
     * Replaces all results with the new ones and redraws once.
     */
    public void updateData(ArrayList<Media> list){
        list_album.clear();
        list_album.addAll(list);
        notifyDataSetChanged();
    }

    public void clear(){
        list_album.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list_album.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Media; getView reads the row from list_album
        // directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        ImageView imageThumb;
        ProgressBar progressThumb;
        TextView textTitle, textDesc;
    }

    public interface AdapterSearchListener{
        void onSearchItem(Media media);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated only when no recycled view is given; its child views are stored in
        // the tag and reused afterwards.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_list_search, null);

            viewHolder = new ViewHolder();

            viewHolder.imageThumb = convertView.findViewById(R.id.imageThumb);
            viewHolder.progressThumb = convertView.findViewById(R.id.progressThumb);

            viewHolder.textTitle = convertView.findViewById(R.id.textTitle);
            viewHolder.textDesc = convertView.findViewById(R.id.textDesc);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The position comes from the list view and is expected to lie within getCount, so no
        // bounds check is made here.
        final Media media = list_album.get(position);

        viewHolder.textTitle.setText(media.getArtist_name());
        viewHolder.textDesc.setText(media.getSong_name());

        // Each thumbnail is a square a quarter of the width that Utility.getDeviceWidth returns,
        // e.g. 1080 gives 270 by 270.
        viewHolder.imageThumb.setLayoutParams(new FrameLayout.LayoutParams(Utility.getDeviceWidth(activity) / 4, Utility.getDeviceWidth(activity) / 4));

        String thumb = media.getImage();
        // An empty image path skips the request and clears the recycled view in the else branch.
        if(thumb.length() > 0) {
            viewHolder.progressThumb.setVisibility(View.VISIBLE);

            final ViewHolder finalViewHolder = viewHolder;
            // A new request on a recycled ImageView replaces the one still running for it, and
            // both callbacks hide the spinner and return false so Glide still sets the image or
            // the error drawable.
            Glide.with(activity).load(Utility.fixImageUrl(thumb)).apply(App.getProfileRequestOptions()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    finalViewHolder.progressThumb.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    finalViewHolder.progressThumb.setVisibility(View.GONE);
                    return false;
                }
            }).into(viewHolder.imageThumb);
        } else {
            // No thumbnail: clear the previous result's picture and any load still pending for it.
            Glide.with(activity).clear(viewHolder.imageThumb);
            viewHolder.progressThumb.setVisibility(View.GONE);
        }

        // The whole row is clickable, and the click passes the Media captured for this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AdapterSearch.this.listener != null){
                    AdapterSearch.this.listener.onSearchItem(media);
                }
            }
        });

        return convertView;
    }
}
