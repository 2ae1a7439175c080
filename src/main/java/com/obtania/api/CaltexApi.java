package com.obtania.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obtania.app.App;
import com.obtania.util.Utility;

import java.net.InetAddress;
import java.net.URL;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Client of the app's web service. The static calls run on worker threads and return the reply
 * text, or null when the request fails; apiService() serves the calls the screens enqueue.
 */
public class CaltexApi {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The service base: App.API_URL, unless the system property "obtania.api.url" names another
     * server (such as the replacement in stubs/server on this machine).
     */
    public static String baseUrl() {
        String url = System.getProperty("obtania.api.url", App.API_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public interface ApiService {
        @FormUrlEncoded
        @POST("profile")
        Call<ResponseBody> getProfile(@Field("user_id") String userId, @Field("token") String token);

        /** The parts in ActivityWelcomeProfile's order; a null image keeps the current avatar. */
        @Multipart
        @POST("profile_edit")
        Call<ResponseBody> editProfile(@Part("user_id") RequestBody userId, @Part("token") RequestBody token,
                                       @Part("first_name") RequestBody firstName, @Part("last_name") RequestBody lastName,
                                       @Part("phone") RequestBody phone, @Part("country") RequestBody country,
                                       @Part("region") RequestBody region, @Part("zipcode") RequestBody zipcode,
                                       @Part("gender") RequestBody gender, @Part("day") RequestBody day,
                                       @Part("month") RequestBody month, @Part("year") RequestBody year,
                                       @Part("password") RequestBody password, @Part("new_password") RequestBody newPassword,
                                       @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST("logout")
        Call<ResponseBody> logout(@Field("user_id") String userId, @Field("token") String token);

        @GET("popup")
        Call<ResponseBody> getPopup();

        /** Replies 202 with the confirm token as the body. */
        @FormUrlEncoded
        @POST("account_delete_request")
        Call<ResponseBody> deleteAccountRequest(@Field("request") String request);

        /** Replies 200 once the account is deleted. */
        @FormUrlEncoded
        @POST("account_delete")
        Call<ResponseBody> deleteAccount(@Field("token") String token);
    }

    public static ApiService apiService() {
        // Replies reach the screens on the main thread, as Retrofit does on a phone.
        return new Retrofit.Builder().baseUrl(baseUrl()).client(client).callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build().create(ApiService.class);
    }

    public static String getExclusive(String start, String limit) {
        return get("exclusive", "start", start, "limit", limit);
    }

    /** tab: Featured, This_Week, This_Month, All_Time or Podcast. */
    public static String getMp3(String tab, String start, String limit) {
        return get("mp3", "tab", tab, "start", start, "limit", limit);
    }

    public static String getAlbums(String start, String limit) {
        return get("albums", "start", start, "limit", limit);
    }

    public static String getVideo(String tab, String start, String limit) {
        return get("video", "tab", tab, "start", start, "limit", limit);
    }

    public static String getSingleMediaInfo(String postId) {
        return get("media", "post_id", postId);
    }

    public static String getRelatedMedia(String postId, String start, String limit) {
        return get("related", "post_id", postId, "start", start, "limit", limit);
    }

    /** An empty category means the item's own. */
    public static String getRelatedMediaVideo(String category, String postId) {
        return get("related", "post_id", postId, "category", category);
    }

    public static String getSearch(String phrase, String limit) {
        return get("search", "phrase", phrase, "limit", limit);
    }

    public static String getArtistName(String letterCode) {
        return get("artists", "letter", letterCode);
    }

    public static String getArtistSongs(String artistName) {
        return get("artist_media", "artist", artistName);
    }

    public static String getPlaylists(String type, String tag) {
        return get("playlists", "type", type, "tag", tag);
    }

    public static String getGenrePlaylists(String taxId) {
        return get("genre_playlists", "tax_id", taxId);
    }

    /** A featured, selected or genre playlist, or an album. */
    public static String getFeaturedPlayList(String playlistId) {
        return get("playlist", "playlist_id", playlistId);
    }

    public static String getFullPlayList(String name, String category, String start, String limit, String playlistId) {
        return get("user_playlist", "name", name, "category", category, "start", start, "limit", limit, "playlist_id", playlistId);
    }

    public static String getPlaylistNames(Context context) {
        return get("playlist_names", "tag", App.getTag(context));
    }

    public static String addToPlaylist(Context context, String postId, String name, String category, String tag) {
        return post("playlist_add", "post_id", postId, "name", name, "category", category, "tag", tag);
    }

    public static String removePlaylistSong(Context context, String postId, String name, String category, String tag) {
        return post("playlist_remove_song", "post_id", postId, "name", name, "category", category, "tag", tag);
    }

    public static String removePlaylist(Context context, String name, String category, String tag) {
        return post("playlist_remove", "name", name, "category", category, "tag", tag);
    }

    /** Moves the playlists kept under the device's tag to the signed-in user's. */
    public static String upgradePlaylist(Context context, String deviceId, String user) {
        return post("playlist_upgrade", "device_id", deviceId, "user", user);
    }

    public static String getLyrics(String postId) {
        return get("lyrics", "post_id", postId);
    }

    public static String getRadioListing(int index, int size, String query) {
        return get("radio", "start", String.valueOf(index), "limit", String.valueOf(size), "query", query);
    }

    public static String getRadioData(String code) {
        return get("radio_current", "code", code);
    }

    public static String getRadioRecent(String code) {
        return get("radio_recent", "code", code);
    }

    /** title: "Artist - Song", as a station reports it. */
    public static String getRadioSongDetail(String title) {
        return get("radio_song", "title", title);
    }

    public static String addGcmKey(Context context, String token) {
        return post("token", "device_id", Utility.getDeviceID(context), "token", token);
    }

    /**
     * The url with its host replaced by the host's address; the url as given when the name does
     * not resolve. Called on the UI thread, so the lookup runs on a thread of its own.
     */
    public static String hostToIp(String url) {
        try {
            final URL link = new URL(url);
            final String[] address = new String[1];
            Thread lookup = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        address[0] = InetAddress.getByName(link.getHost()).getHostAddress();
                    } catch (Exception e) {
                    }
                }
            });
            lookup.start();
            lookup.join(5000);
            if (address[0] == null) return url;
            return new URL(link.getProtocol(), address[0], link.getPort(), link.getFile()).toString();
        } catch (Exception e) {
            return url;
        }
    }

    // names and values in turn; a null value goes as ""
    private static String get(String path, String... params) {
        try {
            HttpUrl.Builder url = HttpUrl.parse(baseUrl() + path).newBuilder();
            for (int i = 0; i < params.length; i += 2) {
                url.addQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
            }
            return send(new Request.Builder().url(url.build()).build());
        } catch (Exception e) {
            return null;
        }
    }

    private static String post(String path, String... params) {
        try {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < params.length; i += 2) {
                form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
            }
            return send(new Request.Builder().url(baseUrl() + path).post(form.build()).build());
        } catch (Exception e) {
            return null;
        }
    }

    private static String send(Request request) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
