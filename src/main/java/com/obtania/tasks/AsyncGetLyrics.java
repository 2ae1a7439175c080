/*
 * Fetches lyrics for one id off the main thread and reports back through AsyncGetLyricsListener.
 * The listener hears lyricsStarted before the request, then lyricsDone or lyricsError once the
 * response is parsed on the main thread. The same id is passed to every callback, so a caller can
 * match replies to requests.
 */
package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtania.api.CaltexApi;

import org.json.JSONObject;

public class AsyncGetLyrics extends AsyncTask<Object, Object, Object> {

    private Context context;
    private AsyncGetLyricsListener listener;
    private String id = null;

    public interface AsyncGetLyricsListener {
        void lyricsStarted(String id);

        void lyricsDone(String id, String lyrics);

        void lyricsError(String id, String message);
    }

    public AsyncGetLyrics(Context context, String id, AsyncGetLyricsListener listener) {
        this.context = context;
        this.id = id;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.lyricsStarted(id);
        }
    }

    @Override
    public Object doInBackground(Object... params) {
        try {
            return CaltexApi.getLyrics(id);
        } catch(Exception e) {
            // Any failure in the call becomes null, which onPostExecute reports as "No lyrics
            // found!".
            return null;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        String error = null;
        if (result != null) {
            // Preset so that a response that is not valid JSON ends in this message, through the
            // empty catch below.
            error = "Unable to load lyrics!";
            try {
                JSONObject json = new JSONObject(result.toString());
                String lyrics = json.optString("lyrics", null);
                // optString returns the null fallback when the "lyrics" key is absent, which leads
                // to "No lyrics found!".
                if (lyrics != null) {
                    if (listener != null) listener.lyricsDone(id, lyrics);
                    return;
                } else {
                    error = "No lyrics found!";
                }
            } catch (Exception e) {}
        } else {
            error = "No lyrics found!";
        }

        if (listener != null) listener.lyricsError(id, error);
    }
}
