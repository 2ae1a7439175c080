/*
 * Exercises CaltexApi's static calls and its Retrofit service against StubServer, which is started
 * before each test and stopped after it, so every test begins on a fresh server. Replies are
 * parsed with org.json and checked for paging, the Media readers, playlist edits keyed by an owner
 * tag, search grouping, multipart profile edits, sessions, account deletion, push tokens, host
 * rewriting and the null result of a failed call.
 */
package com.obtania.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obtania.objects.Media;
import com.obtania.stubserver.StubServer;

import java.net.InetAddress;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CaltexApi against the replacement web service in stubs/server, on a free local port. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CaltexApiTest {

    /**
     * The stub's base URL is handed over through this system property.
     */
    private static final String URL_SETTING = "obtania.api.url";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The property's value before the test, or null when it was unset.
     */
    private String setting;

    @Before
    public void setUp() throws Exception {
        setting = System.getProperty(URL_SETTING);
        // Port 0 lets StubServer pick a free port. The URL it returns becomes the property's
        // value.
        System.setProperty(URL_SETTING, StubServer.start(0));
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Restores the earlier state. setProperty throws on a null value, so an unset property has
        // to be cleared instead.
        if (setting == null) System.clearProperty(URL_SETTING);
        else System.setProperty(URL_SETTING, setting);
    }

    @Test
    public void tabsPageUntilTheEndText() throws Exception {
        JSONArray allTime = new JSONArray(CaltexApi.getMp3("All_Time", "0", "15"));
        // All 11 all-time items fit within one page of 15.
        assertEquals(11, allTime.length());
        // The first two items are in descending order of plays.
        assertTrue(allTime.getJSONObject(0).getInt("plays") >= allTime.getJSONObject(1).getInt("plays"));
        assertEquals(4, new JSONArray(CaltexApi.getMp3("This_Week", "0", "15")).length());
        // An offset past the last item returns plain text, not JSON, so the reply is compared as a
        // string.
        assertEquals("No category found !!!!", CaltexApi.getMp3("All_Time", "15", "15"));
    }

    @Test
    public void repliesFitTheAppsReaders() throws Exception {
        // Each reader takes the first element of its reply and must build a non-null object from
        // it.
        assertNotNull(Media.copyMP3MediaJSON(new JSONArray(CaltexApi.getMp3("Featured", "0", "15")).getJSONObject(0), "Featured"));
        assertNotNull(Media.copySingle(new JSONArray(CaltexApi.getSingleMediaInfo("101")).getJSONObject(0)));
        assertNotNull(Media.copyRelated(new JSONArray(CaltexApi.getRelatedMedia("101", "0", "20")).getJSONObject(0)));
        assertNotNull(Media.copyVideoJSON(new JSONArray(CaltexApi.getVideo("Featured", "0", "15")).getJSONObject(0)));
        assertNotNull(Media.copyPodcastJSON(new JSONArray(CaltexApi.getMp3("Podcast", "0", "15")).getJSONObject(0)));
        // The playlists reply is one object holding several arrays, read here by key.
        JSONObject lists = new JSONObject(CaltexApi.getPlaylists("Mp3", "tag1"));
        assertNotNull(Media.copyPlaylistJSON(lists.getJSONArray("FEATURED").getJSONObject(0)));
        assertNotNull(Media.copyPlaylistGenreJSON(lists.getJSONArray("GENRE_PLAYLIST").getJSONObject(0)));
        assertNotNull(Media.copyPlaylistMP3JSON(new JSONObject(CaltexApi.getFeaturedPlayList("601")).getJSONArray("SONG_LIST").getJSONObject(0)));
        assertNotNull(Media.copyRadio(new JSONObject(CaltexApi.getRadioListing(0, 40, "")).getJSONArray("data").getJSONObject(0)));
        assertNotNull(Media.copyArtistJSON(new JSONArray(CaltexApi.getArtistName("65")).getJSONObject(0)));
        // For id 35 the artist_name field must also carry the expected value.
        assertEquals("4th Avenue", new JSONArray(CaltexApi.getArtistName("35")).getJSONObject(0).getString("artist_name"));
    }

    @Test
    public void playlistSongIsAddedThenRemoved() throws Exception {
        // Adding a song to a name not yet used creates that playlist under owner tag1.
        JSONObject added = new JSONObject(CaltexApi.addToPlaylist(context, "101", "Gym", "mp3", "tag1"));
        assertEquals("true", added.getString("status"));
        JSONArray mine = new JSONObject(CaltexApi.getPlaylists("Mp3", "tag1")).getJSONArray("MY_PLAYLIST");
        assertEquals("Gym", mine.getJSONObject(0).getString("playlist_name"));

        // The name and type differ in case from the add, and the removal still succeeds. A second
        // removal of the same song must not report success.
        assertEquals("Successfully Removed", CaltexApi.removePlaylistSong(context, "101", "gym", "MP3", "tag1"));
        assertNotEquals("Successfully Removed", CaltexApi.removePlaylistSong(context, "101", "Gym", "mp3", "tag1"));
        // its last song gone, the playlist is gone too
        assertEquals(0, new JSONObject(CaltexApi.getPlaylists("Mp3", "tag1")).getJSONArray("MY_PLAYLIST").length());
    }

    @Test
    public void upgradeMovesDevicePlaylistsToTheUser() throws Exception {
        CaltexApi.addToPlaylist(context, "201", "Clips", "video", "device1");
        // Moves the playlists of the device1 tag to the account. Afterwards the device has none
        // and the account has exactly one.
        CaltexApi.upgradePlaylist(context, "device1", "ann@example.com");
        assertEquals(0, new JSONObject(CaltexApi.getPlaylists("Video", "device1")).getJSONArray("MY_PLAYLIST").length());
        assertEquals(1, new JSONObject(CaltexApi.getPlaylists("Video", "ann@example.com")).getJSONArray("MY_PLAYLIST").length());
    }

    @Test
    public void searchFilesHitsByType() throws Exception {
        JSONObject found = new JSONObject(CaltexApi.getSearch("ada", "100"));
        assertEquals("artist", found.getJSONArray("Artist").getJSONObject(0).getString("type"));
        JSONObject song = found.getJSONArray("MP3").getJSONObject(0);
        assertEquals("mp3", song.getString("type"));
        assertEquals("Ada Lane", song.getString("title").split("\u2013")[0].trim());
        assertEquals("video", found.getJSONArray("Video").getJSONObject(0).getString("type"));
        assertEquals("album", found.getJSONArray("Album").getJSONObject(0).getString("type"));
        // A query with no match still returns the MP3 key, holding an empty array.
        assertEquals(0, new JSONObject(CaltexApi.getSearch("nobody", "100")).getJSONArray("MP3").length());
    }

    @Test
    public void profileEditReadsBackAndKeepsTheAvatar() throws Exception {
        RequestBody jpeg = RequestBody.create(MediaType.parse("image/jpg"), new byte[]{1, 2, 3});
        // The day, month and year parts 15, 07 and 1990 must read back as the birthday
        // "1990-07-15".
        assertTrue(new JSONObject(edit("Ann", MultipartBody.Part.createFormData("image", "a.jpg", jpeg)).string()).getBoolean("success"));
        JSONObject data = profile().getJSONObject("data");
        assertEquals("Ann", data.getString("first_name"));
        assertEquals("1990-07-15", data.getString("birthday"));
        String avatar = data.getString("avatar");
        assertFalse(avatar.isEmpty());

        // A null image part is left out of the request, and the avatar stored by the first edit
        // must survive.
        edit("Bea", null);
        data = profile().getJSONObject("data");
        assertEquals("Bea", data.getString("first_name"));
        assertEquals(avatar, data.getString("avatar"));
    }

    @Test
    public void signedOutSessionIsToldToLogOut() throws Exception {
        // The same id and token as in profile() before and after logout, so only the logout call
        // flips the flag.
        assertFalse(profile().getBoolean("logout"));
        CaltexApi.apiService().logout("42", "tk").execute();
        assertTrue(profile().getBoolean("logout"));
    }

    @Test
    public void deleteAccountConfirmsWithTheRequestToken() throws Exception {
        Response<ResponseBody> request = CaltexApi.apiService().deleteAccountRequest("x7|42|2024-01-01 10:00:00").execute();
        // The request gets 202, and its body is the token that confirms the deletion.
        assertEquals(202, request.code());
        String token = request.body().string();
        assertEquals(200, CaltexApi.apiService().deleteAccount(token).execute().code());
        // Reusing the token after a successful delete must not succeed again.
        assertNotEquals(200, CaltexApi.apiService().deleteAccount(token).execute().code());
    }

    @Test
    public void tokenIsInsertedThenUpdated() throws Exception {
        // The first token for a device is inserted, and a later one for the same device updates
        // it.
        assertEquals("Inserted", new JSONObject(CaltexApi.addGcmKey(context, "t1")).getString("Status"));
        assertEquals("Updated", new JSONObject(CaltexApi.addGcmKey(context, "t2")).getString("Status"));
    }

    @Test
    public void hostToIpKeepsTheRestOfTheUrl() throws Exception {
        // A resolvable host is replaced with its IP literal, and the port and path stay as they
        // were.
        URL url = new URL(CaltexApi.hostToIp("http://localhost:8089/files/1.wav"));
        assertTrue(InetAddress.getByName(url.getHost()).isLoopbackAddress());
        assertFalse(url.getHost().equals("localhost"));
        assertEquals(8089, url.getPort());
        assertEquals("/files/1.wav", url.getFile());
        // .invalid is a reserved top-level domain that never resolves, so the URL comes back
        // unchanged.
        assertEquals("http://name.invalid/x", CaltexApi.hostToIp("http://name.invalid/x"));
    }

    @Test
    public void failedCallGivesNull() {
        // The server is stopped first, so the call fails and getLyrics must return null.
        StubServer.stop();
        assertNull(CaltexApi.getLyrics("101"));
    }

    private ResponseBody edit(String firstName, MultipartBody.Part image) throws Exception {
        // The parts go in the order editProfile declares them: id, token, names, phone, country,
        // state, zip, gender, then day, month and year.
        return CaltexApi.apiService().editProfile(text("42"), text("tk"), text(firstName), text("Lee"), text("555"),
                text("United States"), text("Ohio"), text("44101"), text("Female"), text("15"), text("07"), text("1990"),
                text(""), text(""), image).execute().body();
    }

    /**
     * Uses the same id and token as edit, so it reads back that profile.
     */
    private JSONObject profile() throws Exception {
        return new JSONObject(CaltexApi.apiService().getProfile("42", "tk").execute().body().string());
    }

    private static RequestBody text(String value) {
        // Every text field is sent as a multipart/form-data part.
        return RequestBody.create(MultipartBody.FORM, value);
    }
}
