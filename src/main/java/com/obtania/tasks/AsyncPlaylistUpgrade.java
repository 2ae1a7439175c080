package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;

import org.json.JSONObject;

/**
 * Sends the device id and user to the server's playlist upgrade call.
 */
public class AsyncPlaylistUpgrade extends AsyncTask<Object, Object, Object> {
    private Context context;

    public AsyncPlaylistUpgrade(Context context) {
        this.context = context;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Object doInBackground(Object... params) {
        return CaltexApi.upgradePlaylist(context, Utility.getDeviceID(context), Prefs.getUser(context));
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result != null) {
            try {
                JSONObject json = new JSONObject(result.toString());
                // a parseable response reloads the playlist names only when the upgrade succeeded
                if (!json.optString("status", "false").equalsIgnoreCase("true")) return;
            } catch (Exception e) {

            }
        }
        // Reached after a successful upgrade, or when the response is null or not valid JSON;
        // playlist names are then fetched again.
        App.getPlaylistNames(context);
    }

}
