/*
 * Registers a push token with the server and records the outcome in App.isGcmRegistered. The flag
 * becomes true only when the response's Status is "Inserted" or "Updated", compared ignoring case;
 * an empty token, a null or unparsable response, or any other Status sets it false.
 */
package com.obtania.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obtania.api.CaltexApi;
import com.obtania.app.App;

import org.json.JSONObject;

public class AsyncSendToken extends AsyncTask<Object, Object, Object> {

    private Context context;
    private String token = null;

    public AsyncSendToken(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    public Object doInBackground(Object... params) {

        // An empty or null token skips the network call; the null result then clears the flag.
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        return CaltexApi.addGcmKey(context, token);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            if (result != null) {
                JSONObject json = new JSONObject(result.toString());
                if (json.optString("Status").equalsIgnoreCase("Inserted") ||
                        json.optString("Status").equalsIgnoreCase("Updated")) {
                    App.isGcmRegistered = true;
                } else {
                    App.isGcmRegistered = false;
                }
            } else {
                App.isGcmRegistered = false;
            }
        } catch (Exception e) {
            App.isGcmRegistered = false;
        }
    }
}
