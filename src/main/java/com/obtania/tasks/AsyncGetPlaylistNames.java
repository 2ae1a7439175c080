/*
 * Reloads the shared playlist name caches in App from the server. Both lists are emptied when the
 * task is constructed, not when it runs, so readers see empty lists until onPostExecute refills
 * them on the main thread. Each entry becomes a Media whose song name holds the playlist name.
 */
package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.objects.Media;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncGetPlaylistNames extends AsyncTask<Object, Object, Object> {
    private Context context;
    private Media media;

    public AsyncGetPlaylistNames(Context context) {
        this.context = context;
        App.playlistNamesMp3.clear();
        App.playlistNamesVideo.clear();
    }

    @Override
    public Object doInBackground(Object... params) {

        return CaltexApi.getPlaylistNames(context);
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result != null) {
            try {
                JSONArray array = new JSONArray(result.toString());
                for (int index = 0; index < array.length(); index++) {
                    JSONObject json;
                    json = array.getJSONObject(index);
                    if (json != null) {
                        media = new Media();
                        // getString throws when a key is missing, so one bad entry stops the loop
                        // and keeps only the entries added before it.
                        media.setSong_name(json.getString("playlist_name"));
                        media.setCategory(json.getString("category"));

                        // Only a category equal to "Video" in any case goes to the video list;
                        // every other value, including "mp3", goes to the MP3 list.
                        if (media.getCategory().equalsIgnoreCase("Video")) {
                            App.playlistNamesVideo.add(media);
                        } else {
                            App.playlistNamesMp3.add(media);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        App.playlistNamesMp3.size();
    }

}
