/*
 * Lists sync items as rows with a square thumbnail, an artist name, a song name and a menu area. A
 * tap on a row calls onSyncItem, while a long press or a tap on the menu area calls onSyncMenu.
 * The adapter keeps its own copy of the items; updateData, clear and remove change it and redraw.
 * getView reuses rows through a ViewHolder in the view's tag and tags the menu view with the bound
 * item, which all three click handlers read back.
 */
package com.obtania.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.database.SyncItem;
import com.obtania.util.Utility;

import java.util.ArrayList;

public class AdapterSync extends BaseAdapter {

    private AdapterSyncListener listener;

    private Activity activity;

    /**
     * The adapter's own copy, filled from the caller's list in the constructor.
     */
    private ArrayList<SyncItem> list = new ArrayList<SyncItem>();
    private LayoutInflater inflater = null;

    public AdapterSync(Activity activity, ArrayList<SyncItem> mode_lst, AdapterSyncListener listener) {
        this.activity = activity;
        this.listener = listener;

        list.addAll(mode_lst);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends without calling notifyDataSetChanged, so the caller must redraw for the new rows to
     * show.
     */
    public void addMore(ArrayList<SyncItem> list){
        this.list.addAll(list);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(ArrayList<SyncItem> list){
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void clear(){
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the first element that equals the item under List.remove(Object), then redraws; if
     * none matches, the list stays the same.
     */
    public void remove(SyncItem item){
        list.remove(item);
        notifyDataSetChanged();
    }

    public class ViewHolder {
        ImageView imageThumb;
        ProgressBar progressThumb;
        TextView textTitle, textDesc;
        RelativeLayout layoutMenu;
    }

    /**
     * A row tap goes to onSyncItem, while both a long press and a menu tap go to onSyncMenu.
     */
    public interface AdapterSyncListener{
        void onSyncItem(SyncItem item);
        void onSyncMenu(SyncItem item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_list_sync, null);

            viewHolder = new ViewHolder();

            viewHolder.imageThumb = convertView.findViewById(R.id.imageThumb);
            viewHolder.progressThumb = convertView.findViewById(R.id.progressThumb);

            viewHolder.textTitle = convertView.findViewById(R.id.textTitle);
            viewHolder.textDesc = convertView.findViewById(R.id.textDesc);

            viewHolder.layoutMenu = convertView.findViewById(R.id.layoutMenu);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final SyncItem item = list.get(position);
        // A null entry in the list leaves the recycled row with its old bindings and listeners.
        if (item != null) {
            viewHolder.textTitle.setText(item.artist_name);
            viewHolder.textDesc.setText(item.song_name);

            // The thumbnail is a square a quarter of the width that Utility.getDeviceWidth
            // returns, e.g. 720 gives 180 by 180.
            viewHolder.imageThumb.setLayoutParams(new FrameLayout.LayoutParams(Utility.getDeviceWidth(activity) / 4, Utility.getDeviceWidth(activity) / 4));

            String thumb = item.image;
            // A null or empty path clears the image and any load still pending for it, so a
            // recycled row does not keep or later receive the previous thumbnail.
            if (!TextUtils.isEmpty(thumb)) {
                // Passes the path, the ImageView and the spinner to App.loadImage, and passes no
                // further callback.
                App.loadImage(thumb, viewHolder.imageThumb, viewHolder.progressThumb, null);
            } else {
                Glide.with(activity).clear(viewHolder.imageThumb);
                viewHolder.progressThumb.setVisibility(View.GONE);
                // Also drops any bitmap set directly on the view, which Glide's clear would not
                // cover.
                viewHolder.imageThumb.setImageBitmap(null);
            }

            // The item is stored on the menu view, so every handler reads the item now bound to
            // this row rather than one captured earlier.
            viewHolder.layoutMenu.setTag(item);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the menu view inside the clicked row to get the item tagged on it.
                    SyncItem tag = (SyncItem) v.findViewById(R.id.layoutMenu).getTag();
                    if (AdapterSync.this.listener != null) {
                        AdapterSync.this.listener.onSyncItem(tag);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SyncItem tag = (SyncItem) v.findViewById(R.id.layoutMenu).getTag();
                    if (AdapterSync.this.listener != null) {
                        AdapterSync.this.listener.onSyncMenu(tag);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

            viewHolder.layoutMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the clicked view is the menu itself, so its own tag holds the item.
                    SyncItem tag = (SyncItem) v.getTag();
                    if (AdapterSync.this.listener != null) {
                        AdapterSync.this.listener.onSyncMenu(tag);
                    }
                }
            });
        }

        return convertView;
    }
}
