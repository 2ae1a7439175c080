/*
 * Adds one song to a named playlist on the server while a loading dialog is shown, then mirrors a
 * successful add in the cached playlist name lists in App. onPreExecute shows the dialog and
 * onPostExecute dismisses it before reading the response, so the two stay paired. Every outcome
 * that reaches onPostExecute ends in a toast: success, the server's message, a default message, or
 * a generic error.
 */
package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.customControl.LoadingDialog;
import com.obtania.objects.Media;
import com.obtania.util.Utility;

import java.util.ArrayList;

import org.json.JSONObject;

public class AsyncPlaylistAdd extends AsyncTask<Object, Object, Object> {
    private Context context;
    private Media media;
    private String title;

    public AsyncPlaylistAdd(Context context, Media media, String title) {
        this.context = context;
        this.title = title;
        this.media = media;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        LoadingDialog.show(context);
    }

    @Override
    public Object doInBackground(Object... params) {
        return CaltexApi.addToPlaylist(context, media.getPostId(), title, media.getCategory(), App.getTag(context));
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        LoadingDialog.unshow();

        if (result != null) {

            try {
                JSONObject json;
                json = new JSONObject(result.toString());

                // A missing status counts as "false", so only an explicit "true" in any case is
                // treated as success.
                if (json.optString("status", "false").equalsIgnoreCase("true")) {

                    // This new Media stands for the playlist name entry; this.media is still the
                    // song being added.
                    Media media = new Media();
                    media.setSong_name(title);
                    media.setCategory(this.media.getCategory());

                    boolean isSet = false;
                    ArrayList<Media> listPlaylistPost = null;
                    // Only category "mp3" in any case picks the MP3 list; any other category picks
                    // the video list.
                    if (this.media.getCategory().equalsIgnoreCase("mp3")) {
                        listPlaylistPost = App.playlistNamesMp3;
                    } else {
                        listPlaylistPost = App.playlistNamesVideo;
                    }
                    for (final Media playlist : listPlaylistPost) {
                        // Matching ignores case, so adding to "Road" when "road" is cached adds no
                        // second name.
                        if (playlist.getSong_name().equalsIgnoreCase(title)) {
                            isSet = true;
                            break;
                        }
                    }

                    if (!isSet) {
                        listPlaylistPost.add(media);
                    }

                    App.reloadPlaylistHome = true;
                    Utility.toast(context, "Song has been successfully added to '" + title + "' playlist");
                } else {
                    // A missing or empty message falls back to a fixed text.
                    String msg = json.optString("message", "");
                    if (TextUtils.isEmpty(msg)) {
                        msg = "Unable to add song to playlist";
                    }
                    Utility.toast(context, msg);
                }
            } catch (Exception e) {
                Utility.toast(context, "An error occurred!");
            }

        } else {
            Utility.toast(context, "An error occurred!");
        }

    }


}
