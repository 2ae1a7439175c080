/*
 * A small replacement of the app's web service (the service at App.API_URL), which can't be had
 * here: it answers the calls com.obtania.api.CaltexApi makes, for runs and tests on this machine.
 * Songs, videos, podcasts, albums, artists, playlists and radio stations come from catalogue.json
 * beside it; user playlists, profiles, push tokens and account deletions live in memory until it
 * stops. Media, image and avatar URLs point back at it, and it serves small placeholder files it
 * makes itself for them (a 1x1 PNG and one second of silent WAV audio).
 *
 * Run: main [port] (default 8089); in tests: start(0) returns the base URL, stop() ends it.
 */
package com.obtania.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every field is static, so a JVM holds one server at a time and start() replaces all state. No
 * executor is set on the HttpServer, so by the JDK's default requests are handled one at a time on
 * the server's own thread.
 */
public class StubServer {

    /**
     * page() returns this text instead of JSON when an mp3, video or albums page is empty. Because
     * it starts with neither { nor [, reply() labels it text/plain.
     */
    private static final String EMPTY = "No category found !!!!";
    private static final String REMOVED = "Successfully Removed";
    /**
     * Milliseconds per day; the 24L keeps the product long. date() subtracts days * DAY from now,
     * so days = 2 gives now minus 172,800,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** How long each radio track plays before the station moves to its next one. */
    private static final long TRACK_TIME = 3 * 60 * 1000;
    /**
     * The bytes returned for every images/ path, whatever the id, size folder or suffix in the
     * name.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Built once when the class loads; every files/ path returns these same bytes.
     */
    private static final byte[] AUDIO = silence();

    /**
     * Null before the first start() and after stop().
     */
    private static HttpServer server;
    /**
     * The parsed catalogue.json. serve reads its arrays media, playlists, albums, artists, genres
     * and stations, and its popup object. Only popup is changed at run time, by setPopupStatus.
     */
    private static JsonObject catalogue;
    // user playlists: id, tag, name, category ("Mp3"/"Video"), songs (post ids)
    private static List<JsonObject> playlists;
    /**
     * Keyed by user_id. session() creates an entry with empty fields on the first valid call for a
     * user.
     */
    private static Map<String, JsonObject> profiles;
    /**
     * passwords maps user_id to the last password set by profile_edit. deletions maps a
     * confirmation token to a user_id. pushTokens maps device_id to push token.
     */
    private static Map<String, String> passwords, deletions, pushTokens;
    /**
     * Avatar bytes by file name, served back under uploads/<name>.
     */
    private static Map<String, byte[]> uploads;
    /**
     * Tokens passed to logout; session() refuses them until the next start().
     */
    private static Set<String> revoked;
    /**
     * One counter shared by user playlist ids and upload names, so either kind of call advances
     * it; start() resets it to 1.
     */
    private static int nextId;

    /**
     * The optional first argument is the port, and a non-numeric one throws NumberFormatException
     * before anything starts.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("Serving at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }

    /** Starts afresh on a local port (0: any free one) and returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        // Loads catalogue.json from the class's own package on the classpath. start() resets every
        // field below, so earlier playlists, profiles and tokens are gone.
        try (InputStream in = StubServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        playlists = new ArrayList<>();
        profiles = new HashMap<>();
        passwords = new HashMap<>();
        deletions = new HashMap<>();
        pushTokens = new HashMap<>();
        uploads = new HashMap<>();
        revoked = new HashSet<>();
        nextId = 1;
        // Bound to the loopback address, so only this machine can connect; a backlog of 0 asks for
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context on "/" receives every path; serve() dispatches on the path.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Any exception from serve becomes a 500 whose plain-text body is the
                    // exception's toString(); the stack trace goes to stderr.
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        // Uses the port actually bound, which is what a caller needs after start(0).
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Sets the update popup's status ("active" shows it) until the next start. */
    public static synchronized void setPopupStatus(String status) {
        // start() must have run, since catalogue is null before it. The change lasts until the
        // next start() reloads the file.
        catalogue.getAsJsonObject("popup").addProperty("status", status);
    }

    /**
     * stop(0) does not wait for open exchanges. The null check lets stop() be called twice.
     */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * The path without its leading slash and without the query, e.g. "/mp3?tab=x" gives "mp3".
     */
    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        // URLs in replies use the address the caller reached this server by
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        // The whole request body is read here, before any path is checked.
        Map<String, String> p = params(exchange);
        // Static prefixes are tried before the switch. An uploads/ name that isn't stored falls
        // through to the switch, matches no case and gets 404.
        if (path.startsWith("images/")) {
            reply(exchange, 200, "image/png", PNG);
            return;
        }
        if (path.startsWith("files/")) {
            reply(exchange, 200, "audio/wav", AUDIO);
            return;
        }
        if (path.startsWith("uploads/") && uploads.containsKey(path.substring(8))) {
            reply(exchange, 200, "image/jpeg", uploads.get(path.substring(8)));
            return;
        }
        // Stays 200 unless a case sets another status.
        int status = 200;
        String text;
        switch (path) {
            // Featured catalogue playlists first, then featured songs and videos, paged as one
            // list. tab(null, ...) leaves out podcasts.
            case "exclusive": {
                List<JsonElement> list = new ArrayList<>();
                for (JsonObject pl : each("playlists")) {
                    if (!s(pl, "type").equals("FEATURED")) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("post_id", s(pl, "id"));
                    o.addProperty("post_type", "playlist");
                    o.addProperty("post_title", s(pl, "title"));
                    o.addProperty("song_name", s(pl, "title"));
                    o.addProperty("image", base + "images/" + s(pl, "id") + ".png");
                    o.addProperty("image_Mp3", base + "images/" + s(pl, "id") + ".png");
                    o.addProperty("category", "FEATURED");
                    list.add(o);
                }
                for (JsonObject m : tab(null, "Featured")) list.add(item(m, base));
                text = page(list, p, "[]");
                break;
            }
            case "mp3":
                // The tab "Podcast" switches the kind to podcast; any other tab filters mp3 items.
                // For example, tab=This_Week gives songs at most 7 days old, ordered by plays.
                text = page(items(tab(arg(p, "tab").equals("Podcast") ? "podcast" : "mp3", arg(p, "tab")), base), p, EMPTY);
                break;
            case "video":
                text = page(items(tab("video", arg(p, "tab")), base), p, EMPTY);
                break;
            case "albums": {
                List<JsonElement> list = new ArrayList<>();
                // Albums newest first, i.e. fewest days.
                for (JsonObject a : newest(each("albums"))) list.add(album(a, base));
                text = page(list, p, EMPTY);
                break;
            }
            case "media": {
                JsonArray a = new JsonArray();
                // An array with the one item, or an empty array for an unknown post_id.
                JsonObject m = find("media", arg(p, "post_id"));
                if (m != null) a.add(item(m, base));
                text = a.toString();
                break;
            }
            case "related": {
                // the same kind (or the category asked for), the same artist first, then by plays
                final JsonObject m = find("media", arg(p, "post_id"));
                List<JsonObject> list = new ArrayList<>();
                // An unknown post_id leaves kind empty. A category argument is lowercased, so
                // "Video" selects kind "video".
                String kind = m == null ? "" : arg(p, "category").isEmpty() ? s(m, "kind") : arg(p, "category").toLowerCase();
                for (JsonObject o : byPlays(each("media"))) {
                    if (o != m && s(o, "kind").equals(kind)) list.add(o);
                }
                // Collections.sort is stable, so within the same-artist group and within the rest,
                // the plays order from byPlays survives.
                Collections.sort(list, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Boolean.compare(!s(a, "artist").equals(s(m, "artist")), !s(b, "artist").equals(s(m, "artist")));
                    }
                });
                // Sets a default of 20 items before page() runs, instead of page's own 15.
                p.put("limit", arg(p, "limit").isEmpty() ? "20" : arg(p, "limit"));
                text = page(items(list, base), p, "[]");
                break;
            }
            case "search": {
                // An empty phrase matches every name, since every string contains "".
                String phrase = arg(p, "phrase").trim().toLowerCase();
                // The limit, 100 by default, caps each of the four groups separately.
                int limit = number(arg(p, "limit"), 100);
                JsonObject o = new JsonObject();
                JsonArray artists = new JsonArray(), songs = new JsonArray(), videos = new JsonArray(), albums = new JsonArray();
                for (JsonObject a : each("artists")) {
                    if (s(a, "name").toLowerCase().contains(phrase) && artists.size() < limit)
                        artists.add(found(s(a, "id"), "artist", s(a, "name"), base));
                }
                for (JsonObject m : byPlays(each("media"))) {
                    // Artist and title are joined with an en dash, so a phrase with a plain hyphen
                    // never matches across the two.
                    String title = s(m, "artist") + " \u2013 " + s(m, "title");
                    // Podcasts land in the MP3 group with the songs.
                    JsonArray to = s(m, "kind").equals("video") ? videos : songs;
                    if (title.toLowerCase().contains(phrase) && to.size() < limit)
                        to.add(found(s(m, "id"), s(m, "kind").equals("video") ? "video" : "mp3", title, base));
                }
                for (JsonObject a : each("albums")) {
                    String title = s(a, "artist") + " \u2013 " + s(a, "title");
                    if (title.toLowerCase().contains(phrase) && albums.size() < limit)
                        albums.add(found(s(a, "id"), "album", title, base));
                }
                o.add("Artist", artists);
                o.add("MP3", songs);
                o.add("Video", videos);
                o.add("Album", albums);
                text = o.toString();
                break;
            }
            case "artists": {
                // the first letter's character code (R.array.alphabetical_list_code); '#' (35) stands
                // for the names that don't start with a letter
                char letter = Character.toLowerCase((char) number(arg(p, "letter"), 0));
                JsonArray a = new JsonArray();
                for (JsonObject artist : each("artists")) {
                    char first = Character.toLowerCase(s(artist, "name").charAt(0));
                    if (letter == '#' ? !Character.isLetter(first) : first == letter) {
                        JsonObject o = new JsonObject();
                        o.addProperty("artist_name", s(artist, "name"));
                        o.addProperty("image", base + "images/" + s(artist, "id") + ".png");
                        a.add(o);
                    }
                }
                text = a.toString();
                break;
            }
            case "artist_media": {
                JsonArray a = new JsonArray();
                for (JsonObject al : newest(each("albums"))) {
                    // Albums first, then single media, each newest first. The artist is matched
                    // ignoring case.
                    if (s(al, "artist").equalsIgnoreCase(arg(p, "artist"))) a.add(album(al, base));
                }
                for (JsonObject m : newest(each("media"))) {
                    if (s(m, "artist").equalsIgnoreCase(arg(p, "artist"))) a.add(item(m, base));
                }
                text = a.toString();
                break;
            }
            case "playlists": {
                JsonObject o = new JsonObject();
                JsonArray featured = new JsonArray(), selected = new JsonArray(), mine = new JsonArray(), genres = new JsonArray();
                for (JsonObject pl : each("playlists")) {
                    if (s(pl, "type").equals("FEATURED")) featured.add(playlist(pl, base));
                    if (s(pl, "type").equals("SELECTED_PLAYLIST")) selected.add(playlist(pl, base));
                }
                for (JsonObject pl : playlists) {
                    // category() folds the type, so any type other than video lists the Mp3
                    // playlists.
                    if (s(pl, "tag").equals(arg(p, "tag")) && s(pl, "category").equals(category(arg(p, "type")))) {
                        JsonObject u = new JsonObject();
                        u.addProperty("playlist_id", s(pl, "id"));
                        u.addProperty("playlist_name", s(pl, "name"));
                        u.addProperty("playlist_type", "MY_PLAYLIST");
                        // A user playlist is made only with a song, and playlist_remove_song drops
                        // it when its last song goes, so songs always has a first element here.
                        u.addProperty("images_0", base + "images/" + pl.getAsJsonArray("songs").get(0).getAsString() + ".png");
                        u.addProperty("total_items", String.valueOf(pl.getAsJsonArray("songs").size()));
                        mine.add(u);
                    }
                }
                for (JsonObject g : each("genres")) {
                    int count = 0;
                    // Counts the catalogue playlists whose genre field equals this genre's id.
                    // genre_playlists matches on the same field.
                    for (JsonObject pl : each("playlists")) if (s(pl, "genre").equals(s(g, "id"))) count++;
                    JsonObject o1 = new JsonObject();
                    o1.addProperty("term_taxonomy_id", s(g, "id"));
                    o1.addProperty("term_id", s(g, "term_id"));
                    o1.addProperty("name", s(g, "name"));
                    o1.addProperty("slug", s(g, "slug"));
                    o1.addProperty("playlist_type", "GENRE_PLAYLIST");
                    o1.addProperty("icon", base + "images/" + s(g, "id") + ".png");
                    o1.addProperty("cover_image", base + "images/" + s(g, "id") + ".png");
                    o1.addProperty("count", String.valueOf(count));
                    genres.add(o1);
                }
                o.add("FEATURED", featured);
                o.add("SELECTED_PLAYLIST", selected);
                o.add("MY_PLAYLIST", mine);
                o.add("GENRE_PLAYLIST", genres);
                text = o.toString();
                break;
            }
            case "genre_playlists": {
                JsonArray a = new JsonArray();
                for (JsonObject pl : each("playlists")) {
                    // tax_id is compared with the playlist's genre field, which counts use as the
                    // genre's id (term_taxonomy_id).
                    if (s(pl, "genre").equals(arg(p, "tax_id"))) a.add(playlist(pl, base));
                }
                text = a.toString();
                break;
            }
            case "playlist": {
                // a catalogue playlist, or an album's songs
                String id = arg(p, "playlist_id");
                // A catalogue playlist gives its songs in stored order. Otherwise the id is taken
                // as an album, and media whose album equals it are listed in catalogue order.
                JsonObject pl = find("playlists", id);
                JsonArray songs = new JsonArray();
                if (pl != null) {
                    for (JsonElement song : pl.getAsJsonArray("songs")) songs.add(item(find("media", song.getAsString()), base));
                } else {
                    for (JsonObject m : each("media")) if (s(m, "album").equals(id)) songs.add(item(m, base));
                }
                JsonObject o = new JsonObject();
                // An id that is neither a playlist nor an album gives "{}". A known album with no
                // songs gives an empty SONG_LIST.
                if (pl != null || find("albums", id) != null) {
                    JsonObject link = new JsonObject();
                    link.addProperty("link", base + "?p=" + id);
                    o.add("SHARE_LINK", link);
                    o.add("SONG_LIST", songs);
                }
                text = o.toString();
                break;
            }
            // Looked up by id alone, whatever the tag. An unknown id gives "[]".
            case "user_playlist": {
                List<JsonElement> list = new ArrayList<>();
                for (JsonObject pl : playlists) {
                    if (!s(pl, "id").equals(arg(p, "playlist_id"))) continue;
                    for (JsonElement song : pl.getAsJsonArray("songs")) list.add(item(find("media", song.getAsString()), base));
                }
                text = page(list, p, "[]");
                break;
            }
            // Lists the tag's playlists of both categories.
            case "playlist_names": {
                JsonArray a = new JsonArray();
                for (JsonObject pl : playlists) {
                    if (!s(pl, "tag").equals(arg(p, "tag"))) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("playlist_name", s(pl, "name"));
                    o.addProperty("category", s(pl, "category"));
                    a.add(o);
                }
                text = a.toString();
                break;
            }
            case "playlist_add": {
                JsonObject o = new JsonObject();
                // Names match ignoring case, so "Road" and "road" share one playlist, which keeps
                // the name first sent.
                JsonObject pl = userPlaylist(arg(p, "tag"), arg(p, "name"), arg(p, "category"));
                // The song check comes first, so an unknown post_id is refused even when the
                // playlist is missing.
                if (find("media", arg(p, "post_id")) == null) {
                    o.addProperty("status", "false");
                    o.addProperty("message", "Song not found");
                } else if (pl != null && pl.getAsJsonArray("songs").contains(new JsonPrimitive(arg(p, "post_id")))) {
                    o.addProperty("status", "false");
                    o.addProperty("message", "The song is already in '" + arg(p, "name") + "' playlist");
                } else {
                    if (pl == null) {
                        pl = new JsonObject();
                        // New playlists are created only here, and always receive the song at the
                        // next step.
                        pl.addProperty("id", "u" + nextId++);
                        pl.addProperty("tag", arg(p, "tag"));
                        pl.addProperty("name", arg(p, "name"));
                        pl.addProperty("category", category(arg(p, "category")));
                        pl.add("songs", new JsonArray());
                        playlists.add(pl);
                    }
                    // Stored as a JsonPrimitive string, so later contains() and remove() with new
                    // JsonPrimitive(post_id) compare equal.
                    pl.getAsJsonArray("songs").add(arg(p, "post_id"));
                    o.addProperty("status", "true");
                    o.addProperty("message", "Song added");
                }
                text = o.toString();
                break;
            }
            case "playlist_remove_song": {
                // a playlist left empty goes too
                JsonObject pl = userPlaylist(arg(p, "tag"), arg(p, "name"), arg(p, "category"));
                text = "Song not found in playlist";
                // JsonArray.remove(element) removes the first equal element and reports whether
                // one was found.
                if (pl != null && pl.getAsJsonArray("songs").remove(new JsonPrimitive(arg(p, "post_id")))) {
                    if (pl.getAsJsonArray("songs").size() == 0) playlists.remove(pl);
                    text = REMOVED;
                }
                break;
            }
            case "playlist_remove":
                // When no playlist matches, remove(null) finds nothing and returns false.
                text = playlists.remove(userPlaylist(arg(p, "tag"), arg(p, "name"), arg(p, "category"))) ? REMOVED : "Playlist not found";
                break;
            case "playlist_upgrade": {
                // the device's playlists join the user's; songs of a same-named playlist merge
                JsonObject o = new JsonObject();
                int moved = 0;
                if (!arg(p, "user").isEmpty()) {
                    // Iterates over a copy because the loop removes from playlists.
                    for (JsonObject pl : new ArrayList<>(playlists)) {
                        if (!s(pl, "tag").equals(arg(p, "device_id"))) continue;
                        // For example, device playlist "Mix" [a, b] and the user's "mix" [b] merge
                        // to [b, a]. Both a retag and a merge count as moved.
                        JsonObject to = userPlaylist(arg(p, "user"), s(pl, "name"), s(pl, "category"));
                        if (to == null) {
                            // Retagged in place, so the playlist keeps its id.
                            pl.addProperty("tag", arg(p, "user"));
                        } else {
                            for (JsonElement song : pl.getAsJsonArray("songs"))
                                if (!to.getAsJsonArray("songs").contains(song)) to.getAsJsonArray("songs").add(song);
                            playlists.remove(pl);
                        }
                        moved++;
                    }
                }
                // A missing user gives status "false" and "0 playlist(s) moved".
                o.addProperty("status", String.valueOf(!arg(p, "user").isEmpty()));
                o.addProperty("message", moved + " playlist(s) moved");
                text = o.toString();
                break;
            }
            case "lyrics": {
                JsonObject o = new JsonObject();
                JsonObject m = find("media", arg(p, "post_id"));
                // Gives "{}" when the media or its lyrics are missing.
                if (m != null && m.has("lyrics")) o.addProperty("lyrics", s(m, "lyrics"));
                text = o.toString();
                break;
            }
            case "radio": {
                List<JsonElement> list = new ArrayList<>();
                // The query is matched against title and code joined by a space. An empty query
                // matches every station.
                String query = arg(p, "query").trim().toLowerCase();
                for (JsonObject st : each("stations")) {
                    if (!(s(st, "title") + " " + s(st, "code")).toLowerCase().contains(query)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("title", s(st, "title"));
                    o.addProperty("name", s(st, "code"));
                    o.addProperty("slug", s(st, "slug"));
                    o.addProperty("image", base + "images/radio-" + s(st, "code") + ".png");
                    o.addProperty("bgimage", base + "images/radio-" + s(st, "code") + "-bg.png");
                    o.addProperty("date", date(st));
                    list.add(o);
                }
                // An empty page is wrapped as {"data":[]}.
                text = "{\"data\":" + page(list, p, "[]") + "}";
                break;
            }
            case "radio_current": {
                JsonArray data = new JsonArray();
                // An unknown code gives {"data":[]}.
                JsonObject st = station(arg(p, "code"));
                if (st != null) {
                    String title = track(st, 0);
                    JsonObject song = radioSong(title);
                    JsonObject track = new JsonObject();
                    // Station tracks must read "Artist - Song". Without the separator, index 1
                    // throws and the handler answers 500. Text after a second " - " is dropped.
                    track.addProperty("artist", title.split(" - ")[0]);
                    track.addProperty("title", title.split(" - ")[1]);
                    // Uses the matching catalogue song's image if there is one, else the station's
                    // image.
                    track.addProperty("imageurl", base + "images/" + (song != null ? s(song, "id") : "radio-" + s(st, "code")) + ".png");
                    track.addProperty("buyurl", song != null ? base + "?p=" + s(song, "id") : "");
                    JsonObject o = new JsonObject();
                    o.addProperty("song", title);
                    o.addProperty("tuneinurl", base + "files/radio-" + s(st, "code") + ".wav");
                    o.add("track", track);
                    data.add(o);
                }
                text = "{\"data\":" + data + "}";
                break;
            }
            case "radio_recent": {
                // the playing track first, then the ones before it
                JsonArray items = new JsonArray();
                JsonObject st = station(arg(p, "code"));
                // Runs once per track, so each appears once. For example, with 4 tracks and the
                // current index 2, the order is 2, 1, 0, 3.
                for (int i = 0; st != null && i < st.getAsJsonArray("tracks").size(); i++) {
                    JsonObject song = radioSong(track(st, i));
                    JsonObject enclosure = new JsonObject();
                    enclosure.addProperty("url", base + "images/" + (song != null ? s(song, "id") : "radio-" + s(st, "code")) + ".png");
                    JsonObject o = new JsonObject();
                    o.addProperty("title", track(st, i));
                    o.add("enclosure", enclosure);
                    items.add(o);
                }
                text = "{\"items\":" + items + "}";
                break;
            }
            case "radio_song": {
                JsonArray a = new JsonArray();
                // The title parameter is matched exactly as radio_current matches station titles.
                JsonObject song = radioSong(arg(p, "title"));
                if (song != null) a.add(item(song, base));
                text = a.toString();
                break;
            }
            case "token":
                // HashMap.put returns the previous value, so a first token for a device_id reports
                // Inserted and any later one Updated.
                text = "{\"Status\":\"" + (pushTokens.put(arg(p, "device_id"), arg(p, "token")) == null ? "Inserted" : "Updated") + "\"}";
                break;
            case "profile": {
                // A valid session has just created the profile if it was missing, so the get below
                // finds it.
                JsonObject o = session(p);
                if (o.get("success").getAsBoolean()) {
                    // A deep copy, so the absolute avatar URL is built per request and the stored
                    // value stays "uploads/<name>".
                    JsonObject data = profiles.get(arg(p, "user_id")).deepCopy();
                    if (!s(data, "avatar").isEmpty()) data.addProperty("avatar", base + s(data, "avatar"));
                    o.add("data", data);
                }
                text = o.toString();
                break;
            }
            case "profile_edit": {
                JsonObject o = session(p);
                String uid = arg(p, "user_id");
                if (!o.get("success").getAsBoolean()) {
                    text = o.toString();
                    break;
                }
                o = new JsonObject();
                o.addProperty("success", true);
                // a new password needs the current one, when one was set
                if (!arg(p, "password").isEmpty() && passwords.containsKey(uid) && !passwords.get(uid).equals(arg(p, "password"))) {
                    o.addProperty("error", true);
                    o.addProperty("message", "Your current password is incorrect!");
                    text = o.toString();
                    break;
                }
                // Stores new_password exactly as sent.
                if (!arg(p, "password").isEmpty()) passwords.put(uid, arg(p, "new_password"));
                JsonObject profile = profiles.get(uid);
                // Every listed field is overwritten, and one not sent becomes "".
                for (String key : new String[]{"first_name", "last_name", "phone", "country", "region", "zipcode", "gender"})
                    profile.addProperty(key, arg(p, key));
                // Parts are joined as sent, e.g. year 1990, month 5, day 3 gives "1990-5-3".
                profile.addProperty("birthday", arg(p, "year") + "-" + arg(p, "month") + "-" + arg(p, "day"));
                // image exists only as a form or multipart field. Its ISO-8859-1 string turns back
                // into the original bytes one for one.
                if (p.containsKey("image")) {
                    // The counter in the name keeps each upload distinct; earlier uploads stay in
                    // uploads.
                    String name = uid + "-" + nextId++ + ".jpg";
                    uploads.put(name, p.get("image").getBytes(StandardCharsets.ISO_8859_1));
                    profile.addProperty("avatar", "uploads/" + name);
                }
                o.addProperty("error", false);
                o.addProperty("message", "Your profile has been successfully updated!");
                text = o.toString();
                break;
            }
            case "logout":
                // Any token is accepted and the reply is always success.
                revoked.add(arg(p, "token"));
                text = "{\"success\":true}";
                break;
            case "popup":
                // The catalogue's popup object as stored, including any status set through
                // setPopupStatus.
                text = catalogue.get("popup").toString();
                break;
            case "account_delete_request": {
                // "random|userId|utcTime": answered with the token that confirms the deletion
                String[] parts = arg(p, "request").split("\\|");
                if (parts.length == 3 && !parts[1].isEmpty()) {
                    // A random UUID, sent as plain text with 202.
                    text = UUID.randomUUID().toString();
                    deletions.put(text, parts[1]);
                    status = 202;
                } else {
                    text = "Invalid request";
                    status = 400;
                }
                break;
            }
            case "account_delete": {
                // remove() makes the token single-use. Only the profile and password are cleared.
                String uid = deletions.remove(arg(p, "token"));
                if (uid != null) {
                    profiles.remove(uid);
                    passwords.remove(uid);
                    text = "Account deleted";
                } else {
                    text = "Unknown token";
                    status = 404;
                }
                break;
            }
            default:
                text = "Not found";
                status = 404;
        }
        // The content type follows the text's first character; JSON bodies here all start with {
        // or [.
        reply(exchange, status, text.startsWith("{") || text.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                text.getBytes(StandardCharsets.UTF_8));
    }

    /** Catalogue media of a kind (null: songs and videos) in a tab's order. */
    private static List<JsonObject> tab(String kind, String tab) {
        // Every media entry needs a numeric days field, since it is read before the kind check.
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : each("media")) {
            int days = m.get("days").getAsInt();
            // A null kind keeps everything but podcasts; otherwise the kind must match exactly.
            if (kind == null ? s(m, "kind").equals("podcast") : !s(m, "kind").equals(kind)) continue;
            // && binds tighter than ||, so each tab name pairs with its own test. Any other tab
            // value filters nothing.
            if (tab.equals("Featured") && !m.has("featured") || tab.equals("This_Week") && days > 7 || tab.equals("This_Month") && days > 30) continue;
            list.add(m);
        }
        // Featured and Podcast tabs come newest first; other tabs by plays, most first.
        return tab.equals("Featured") || tab.equals("Podcast") ? newest(list) : byPlays(list);
    }

    /**
     * Sorts the given list in place by days ascending and returns it. Lists come from each(), so
     * the catalogue's own order is untouched.
     */
    private static List<JsonObject> newest(List<JsonObject> list) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("days").getAsInt() - b.get("days").getAsInt();
            }
        });
        return list;
    }

    /**
     * Sorts in place by plays, most first; every entry needs a numeric plays field.
     */
    private static List<JsonObject> byPlays(List<JsonObject> list) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("plays").getAsInt() - a.get("plays").getAsInt();
            }
        });
        return list;
    }

    /**
     * start defaults to 0 and limit to 15. With 20 items, start=15 gives items 15 to 19. A
     * negative start is clamped but still bounds the end: start=-5, limit=15 gives items 0 to 9.
     */
    private static String page(List<JsonElement> list, Map<String, String> p, String empty) {
        int start = number(arg(p, "start"), 0), limit = number(arg(p, "limit"), 15);
        JsonArray a = new JsonArray();
        for (int i = Math.max(start, 0); i < list.size() && i < start + limit; i++) a.add(list.get(i));
        return a.size() == 0 ? empty : a.toString();
    }

    /** One media item with the keys every list reader takes from it. */
    private static JsonObject item(JsonObject m, String base) {
        // Missing catalogue fields become "" through s().
        String id = s(m, "id");
        JsonObject o = new JsonObject();
        o.addProperty("post_id", id);
        // Holds the album id, which the playlist case also accepts as a playlist_id.
        o.addProperty("term_id", s(m, "album"));
        o.addProperty("post_type", "post");
        o.addProperty("post_title", s(m, "artist") + " \u2013 " + s(m, "title"));
        o.addProperty("artist_name", s(m, "artist"));
        o.addProperty("song_name", s(m, "title"));
        o.addProperty("song", s(m, "title"));
        // podcasts are audio: they play as songs do
        o.addProperty("category", s(m, "kind").equals("video") ? "video" : "mp3");
        o.addProperty("image", base + "images/" + id + ".png");
        o.addProperty("image_Mp3", base + "images/" + id + ".png");
        o.addProperty("playerimage", base + "images/" + id + ".png");
        // Any files/ URL returns AUDIO, so every download plays the same silence.
        o.addProperty("download", base + "files/" + id + ".wav");
        o.addProperty("likes", s(m, "likes"));
        o.addProperty("plays", s(m, "plays"));
        o.addProperty("date", date(m));
        o.addProperty("date_added", date(m));
        return o;
    }

    private static List<JsonElement> items(List<JsonObject> media, String base) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject m : media) list.add(item(m, base));
        return list;
    }

    /**
     * Albums have no download file, so download is "".
     */
    private static JsonObject album(JsonObject a, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("category", "album");
        o.addProperty("albumId", s(a, "id"));
        o.addProperty("artist", s(a, "artist"));
        o.addProperty("song", s(a, "title"));
        o.addProperty("cover_image_thumb", base + "images/" + s(a, "id") + ".png");
        o.addProperty("cover_image", base + "images/" + s(a, "id") + ".png");
        o.addProperty("download", "");
        o.addProperty("likes", s(a, "likes"));
        o.addProperty("plays", s(a, "plays"));
        o.addProperty("album_type", "Album");
        return o;
    }

    /**
     * The banner URL differs only by its suffix; images/ serves the same PNG for it.
     */
    private static JsonObject playlist(JsonObject pl, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("playlistId", s(pl, "id"));
        o.addProperty("post_title", s(pl, "title"));
        o.addProperty("cover_image", base + "images/" + s(pl, "id") + ".png");
        o.addProperty("banner", base + "images/" + s(pl, "id") + "-banner.png");
        o.addProperty("playlist_type", s(pl, "type"));
        o.addProperty("total_songs", String.valueOf(pl.getAsJsonArray("songs").size()));
        return o;
    }

    /** A search hit; its thumbnail sits under 75x75/, which the app drops for the full image. */
    private static JsonObject found(String id, String type, String title, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("image", base + "images/75x75/" + id + ".png");
        o.addProperty("type", type);
        o.addProperty("title", title);
        return o;
    }

    /** "Video" or "Mp3": the app files every other category with the songs. */
    private static String category(String category) {
        // For example, "VIDEO" gives "Video", and "Podcast" or "" gives "Mp3".
        return category.equalsIgnoreCase("video") ? "Video" : "Mp3";
    }

    /**
     * Tag matches exactly, name ignoring case, and category after category() folding. The first
     * match is returned, or null.
     */
    private static JsonObject userPlaylist(String tag, String name, String category) {
        for (JsonObject pl : playlists) {
            if (s(pl, "tag").equals(tag) && s(pl, "name").equalsIgnoreCase(name) && s(pl, "category").equals(category(category)))
                return pl;
        }
        return null;
    }

    /**
     * The first station whose code equals the given one exactly, or null.
     */
    private static JsonObject station(String code) {
        for (JsonObject st : each("stations")) if (s(st, "code").equals(code)) return st;
        return null;
    }

    /** The station's track played back steps ago (0: now); each plays for TRACK_TIME. */
    private static String track(JsonObject st, int back) {
        JsonArray tracks = st.getAsJsonArray("tracks");
        // The number of whole TRACK_TIME slots since the epoch; every station changes track at the
        // same instant.
        long now = System.currentTimeMillis() / TRACK_TIME;
        // For example, with 5 tracks, slot 1003 and back 2, (1003 - 2) % 5 = 1. Callers pass back
        // below the track count, so the index is never negative.
        return tracks.get((int) ((now - back) % tracks.size())).getAsString();
    }

    /** The catalogue song a station title "Artist - Song" names, or null. */
    private static JsonObject radioSong(String title) {
        // Only mp3 items are matched, using a plain " - " rather than the en dash of post titles.
        // Only the given title is trimmed.
        for (JsonObject m : each("media")) {
            if (s(m, "kind").equals("mp3") && (s(m, "artist") + " - " + s(m, "title")).equalsIgnoreCase(title.trim())) return m;
        }
        return null;
    }

    /** Profiles are made on first use; a blank or signed-out session is refused. */
    private static JsonObject session(Map<String, String> p) {
        JsonObject o = new JsonObject();
        // A session is valid when user_id and token are both non-blank and the token has not been
        // passed to logout.
        boolean valid = !arg(p, "user_id").isEmpty() && !arg(p, "token").isEmpty() && !revoked.contains(arg(p, "token"));
        o.addProperty("success", valid);
        o.addProperty("message", valid ? "" : "Your session has ended, please sign in again!");
        o.addProperty("logout", !valid);
        if (valid && !profiles.containsKey(arg(p, "user_id"))) {
            JsonObject profile = new JsonObject();
            for (String key : new String[]{"avatar", "first_name", "last_name", "phone", "country", "region", "zipcode", "gender", "birthday"})
                profile.addProperty(key, "");
            profiles.put(arg(p, "user_id"), profile);
        }
        return o;
    }

    private static String date(JsonObject o) {
        // Formatted in the JVM's default time zone; int days times long DAY gives a long product.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - o.get("days").getAsInt() * DAY));
    }

    /**
     * A fresh list holding the catalogue's own objects, so sorting it leaves the catalogue array
     * alone, but changing an object changes the catalogue.
     */
    private static List<JsonObject> each(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    /**
     * A linear scan by "id" over a new list on each call; null when nothing matches.
     */
    private static JsonObject find(String key, String id) {
        for (JsonObject o : each(key)) if (s(o, "id").equals(id)) return o;
        return null;
    }

    /**
     * A missing key gives "". Numbers come back as their text, e.g. 12 as "12".
     */
    private static String s(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /**
     * Missing parameters read as "", so callers never see null.
     */
    private static String arg(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    /**
     * Any parse failure, including empty or "abc", gives the fallback.
     */
    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Query, form and multipart fields; a file part's bytes are kept as an ISO-8859-1 string. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        // Query fields go in first, so body fields with the same name replace them.
        decode(p, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        // Reads until read() returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            // The boundary is everything after "boundary=", with the "--" that starts each
            // delimiter line.
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            // ISO-8859-1 maps each byte to one char, so splitting keeps binary file parts intact.
            for (String part : body.toString("ISO-8859-1").split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                // Skips pieces without a blank line after headers, such as the preamble and the
                // closing "--" piece.
                if (split < 0) continue;
                String headers = part.substring(0, split);
                // Drops the CRLF that precedes the next delimiter.
                String value = part.substring(split + 4, part.length() - 2);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                // Text fields are re-read as UTF-8; file fields stay as raw byte strings.
                p.put(name, headers.contains("filename=") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            decode(p, body.toString("ISO-8859-1"));
        }
        return p;
    }

    /**
     * URLDecoder turns + into a space. A pair without '=' maps to "", and a repeated name keeps
     * its last value.
     */
    private static void decode(Map<String, String> p, String query) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One second of silent 8 kHz 8-bit mono WAV: the file every download and stream URL gets. */
    private static byte[] silence() {
        // 8000 one-byte samples at 8000 Hz make one second.
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 44 + 8000 - 8 = 8036.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk of 16 bytes: PCM (1), mono (1), 8000 Hz, byte rate 8000, block align 1, 8 bits
        // per sample.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(samples).putInt(samples).putShort((short) 1).putShort((short) 8);
        // 8-bit WAV samples are unsigned, so the following fill with 128, the midpoint, is
        // silence.
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        return wav.array();
    }
}
