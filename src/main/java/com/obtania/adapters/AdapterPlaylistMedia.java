/*
 * Supplies playlist rows and shows sync progress on them. Each row shows artist and song names, a
 * plays or views line, a quarter-width image loaded through Glide, and either a settings button or
 * a progress bar. syncMap holds percentages keyed by position string, and progressMap links those
 * keys to the bars bound now. startSync puts every non-video row into sync mode, updateSync
 * records a percentage and pushes it to a bound bar, and stopSync clears sync mode. Taps on a row
 * and on its settings button reach the listener with the row's Media.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.util.HashMap;

public class AdapterPlaylistMedia extends BaseAdapter {
    LayoutInflater inflater = null;

    Activity activity;

    Fragment fragment;

    ArrayList<Media> list_playlist = new ArrayList<>();

    /**
     * Percentage per position key. Any entry at all, including the "start" marker with its null
     * value, switches rows into sync mode in getView.
     */
    HashMap<String, Integer> syncMap = new HashMap<>();
    /**
     * Maps a position key to the progress bar bound for that position; getView keeps each bar
     * under at most one key.
     */
    HashMap<String, ProgressBar> progressMap = new HashMap<>();

    /**
     * May be null, in which case both tap handlers do nothing.
     */
    private AdapterPlaylistMediaListener listener;

    String PLAYLIST_NAME;

    LinearLayout.LayoutParams lp;

    public class ViewHolder {

        RelativeLayout item_full_playlist_relative_layout;
        FrameLayout item_full_playlist_layout;
        ImageView item_img_full_playlist_artist_image;
        ProgressBar item_loader_full_playlist_artist_image;
        TextView item_txt_full_playlist_artist_name;
        TextView item_txt_full_playlist_artist_album_name;
        TextView item_txt_full_playlist_artist_album_detail;
        ProgressBar progressSync;
        View btn_setting;
    }

    public AdapterPlaylistMedia(
            Activity a,
            Fragment f,
            ArrayList<Media> m,
            String name,
            AdapterPlaylistMediaListener l
    ) {

        activity = a;

        fragment = f;

        listener = l;

        list_playlist = m;

        PLAYLIST_NAME = name;

        // Width is a quarter of the device width and height the width divided by 3.2, cast to int:
        // 1080 pixels gives 270 by 337.
        lp = new LinearLayout.LayoutParams((Utility.getDeviceWidth(activity) / 4), ((int) (Utility.getDeviceWidth(activity) / 3.2)));

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Appends without calling notifyDataSetChanged, so the new rows show up only on the next
     * notify.
     */
    public void addMore(ArrayList<Media> list) {

        list_playlist.addAll(list);
    }

    /**
     * Replaces the item in place, also without notifying; an index outside the list makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public void updateModel(int index, Media m) {

        list_playlist.set(index, m);
    }

    /**
     * Returns null for an index outside the list rather than throwing.
     */
    public Media get(int index) {

        Media m = null;

        if (index >= 0 && index < list_playlist.size())
            m = list_playlist.get(index);

        return m;
    }

    /**
     * Drops the sync state and bar links along with the items, so no percentage or bar from the
     * old list carries over.
     */
    public void clear() {

        progressMap.clear();

        syncMap.clear();

        list_playlist.clear();

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list_playlist.size();
    }

    @Override
    public Object getItem(int i) {
        // Only the position is returned; use get(index) for the Media.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Removal goes by Media.equals and takes the first match; rows are notified only when
     * something was removed.
     */
    public boolean remove(Media media) {

        if (list_playlist.remove(media)) {
            notifyDataSetChanged();
            return true;
        }

        return false;
    }

    /**
     * The "start" key carries no percentage and matches no position, since positions become digit
     * strings. It only makes syncMap non-empty, so after the notify every non-video row shows its
     * bar at 0.
     */
    public void startSync() {

        syncMap.clear();

        syncMap.put("start", null);

        notifyDataSetChanged();
    }

    /**
     * Stores the percentage in syncMap, so a row bound later shows it, and writes it straight to
     * the bar registered for pos, if a bar is bound for that position.
     */
    public void updateSync(int pos, int per) {

        // The same key form that getView uses: position 4 becomes "4".
        String key = String.valueOf(pos);

        syncMap.put(key, per);

        ProgressBar pb = progressMap.get(key);

        if (pb != null) {
            pb.setProgress(per);
        }
    }

    /**
     * Emptying syncMap ends sync mode. After the notify, non-video rows hide their bars and show
     * the settings button, while progressMap keeps entries that later binds overwrite.
     */
    public void stopSync() {

        syncMap.clear();

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {

        ViewHolder holder;

        // Only a null convert view is inflated; a recycled one must carry the ViewHolder in its
        // tag.
        if (v == null) {

            v = inflater.inflate(R.layout.item_list_full_playlist_view, null);

            holder = new ViewHolder();

            holder.item_full_playlist_relative_layout = v.findViewById(R.id.item_full_playlist_relative_layout);

            holder.item_full_playlist_layout = v.findViewById(R.id.item_full_playlist_layout);

            holder.item_img_full_playlist_artist_image = v.findViewById(R.id.item_img_full_playlist_artist_image);

            holder.item_loader_full_playlist_artist_image = v.findViewById(R.id.item_loader_full_playlist_artist_image);

            holder.item_txt_full_playlist_artist_name = v.findViewById(R.id.item_txt_full_playlist_artist_name);

            holder.item_txt_full_playlist_artist_album_name = v.findViewById(R.id.item_txt_full_playlist_artist_album_name);

            holder.item_txt_full_playlist_artist_album_detail = v.findViewById(R.id.item_txt_full_playlist_artist_album_detail);

            holder.progressSync = v.findViewById(R.id.progressSync);

            holder.btn_setting = v.findViewById(R.id.list_item_set);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Media media = list_playlist.get(position);

        holder.item_txt_full_playlist_artist_name.setText(media.getArtist_name());

        holder.item_txt_full_playlist_artist_album_name.setText(media.getSong_name());

        // Video rows never take part in sync: their bar is GONE and their settings button always
        // shows.
        if (media.getCategory().equalsIgnoreCase("video")) {
            holder.item_txt_full_playlist_artist_album_detail.setText("Views: " + media.getPlays());

            holder.progressSync.setVisibility(View.GONE);

            holder.btn_setting.setVisibility(View.VISIBLE);

        } else {

            holder.item_txt_full_playlist_artist_album_detail.setText("Plays: " + media.getPlays());

            String key = String.valueOf(position);

            // Recorded on every bind so that updateSync reaches the bar now showing this position,
            // and no longer the position the recycled bar showed before.
            progressMap.values().remove(holder.progressSync);
            progressMap.put(key, holder.progressSync);

            // Example: after startSync and updateSync(2, 40), the row at position 2 shows 40, the
            // other non-video rows show 0, and all of them hide the settings button.
            if (syncMap.size() > 0) {

                // Null unless a percentage is stored for this position. In that case the bar
                // starts at 0, not at the progress of the row it showed before.
                Integer progress = syncMap.get(key);

                holder.progressSync.setProgress(progress != null ? progress : 0);

                holder.progressSync.setVisibility(View.VISIBLE);

                holder.btn_setting.setVisibility(View.INVISIBLE);

            } else {
                // INVISIBLE keeps the bar's space, so the row layout stays the same in and out of
                // sync mode.
                holder.progressSync.setVisibility(View.INVISIBLE);

                holder.btn_setting.setVisibility(View.VISIBLE);
            }


        }

        // The side is a quarter of the device width, for example 270 pixels on a 1080-pixel
        // screen.
        holder.item_img_full_playlist_artist_image.setLayoutParams(new FrameLayout.LayoutParams(Utility.getDeviceWidth(activity) / 4, Utility.getDeviceWidth(activity) / 4));

        String url = media.getImage();

        if (url.length() > 0) {

            // Both callbacks below hide this spinner and return false, so Glide still sets the
            // image or error drawable itself.
            holder.item_loader_full_playlist_artist_image.setVisibility(View.VISIBLE);

            // holder is not final, so this final copy is what the anonymous listener captures.
            final ViewHolder finalHolder = holder;

            Glide.with(activity)
                    .load(Utility.fixImageUrl(url))
                    .apply(App.getProfileRequestOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            finalHolder.item_loader_full_playlist_artist_image.setVisibility(View.GONE);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            finalHolder.item_loader_full_playlist_artist_image.setVisibility(View.GONE);

                            return false;
                        }
                    }).into(holder.item_img_full_playlist_artist_image);

        } else {
            // No image: clear the previous row's picture and any load still pending for it.
            Glide.with(activity).clear(holder.item_img_full_playlist_artist_image);
            holder.item_loader_full_playlist_artist_image.setVisibility(View.GONE);
        }

        // Set anew on every bind so the tap reports the Media now bound to the recycled row.
        holder.btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onPlaylistMediaMenu(media);
                }
            }
        });

        // Replaced on every bind for the same reason, so the recycled row reports the Media it
        // shows now.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {

                    listener.onPlaylistMediaItem(media);
                }
            }
        });

        return v;
    }

    public interface AdapterPlaylistMediaListener {

        void onPlaylistMediaItem(Media media);

        void onPlaylistMediaMenu(Media media);
    }
}
