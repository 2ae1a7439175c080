/*
 * Holds one media entry as string fields plus a millisecond stamp, and builds it from JSON objects
 * through a family of static copy methods. Each copy method reads its own key set into the same
 * fields, so a field such as song_name or plays can hold a playlist title or an item count,
 * depending on which method filled it. Any exception inside a copy method, such as a missing
 * required key or an unparsable date, makes it return null rather than a partly filled object.
 * getJSON and toJSON turn a whole object into Gson text and back, using the field names as JSON
 * keys.
 */
package com.obtania.objects;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Media implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every string field starts as empty, so a copy method that skips a key leaves "" rather than
	 * null. Gson uses these field names as the JSON keys in toJSON and getJSON, so renaming one
	 * changes the stored text form.
	 */
	private String post_id = "";
	private String term_id = "";
	private String post_type = "";
	private String post_name = "";
	private String post_title = "";
	private String artist_name = "";
	private String song_name = "";
	private String category = "";
	private String likes = "";

	private String plays = "";
	private String thumb = "";
	private String cover = "";
	private String download = "";

	private String date = "";

	private String radio = "";
	private String link = "";

	private String title = "";
	/**
	 * Milliseconds taken from System.currentTimeMillis by timestamp(). It stays 0 when the
	 * building method never calls timestamp, as in copyRadio, copyArtistPathJSON, copyArtistJSON,
	 * copyPlaylistJSON, copyPlaylistUserJSON and copyPlaylistGenreJSON.
	 */
	private long stamp = 0;

	public String getPost_title() {
		return post_title;
	}

	public void setPost_title(String post_title) {
		this.post_title = post_title;
	}

	public String getPost_name() {
		return post_name;
	}

	public void setPost_name(String post_name) {
		this.post_name = post_name;
	}

	public String getPost_type() {
		return post_type;
	}

	public void setPost_type(String post_type) {
		this.post_type = post_type;
	}

	public String getTermId() {
		return term_id;
	}

	public void setTermId(String term_id) {
		this.term_id = term_id;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getPostId() {
		return post_id;
	}

	public void setPostId(String id) {
		this.post_id = id;
	}

	public String getArtist_name() {
		return artist_name;
	}

	public void setArtist_name(String artist_name) {
		this.artist_name = artist_name;
	}

	public String getSong_name() {
		return song_name;
	}

	public void setSong_name(String song_name) {
		this.song_name = song_name;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLikes() {
		return likes;
	}

	public void setLikes(String likes) {
		this.likes = likes;
	}

	public String getPlays() {
		return plays;
	}

	public void setPlays(String plays) {
		this.plays = plays;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setRadio(String radio) {
		this.radio = radio;
	}

	public String getRadio() {
		return radio;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public long getStamp() {
		return stamp;
	}

	/**
	 * Most copy methods call this as their last step, after every required key and the date have
	 * been read, so a stamped object is a fully parsed one.
	 */
	public void timestamp() {
		stamp = System.currentTimeMillis();
	}

	/**
	 * Only slug is read with getString and so must exist; the other keys fall back to "". The date
	 * is also effectively required, because a missing one parses as "" and throws, which nulls the
	 * result.
	 */
	public static Media copyRadio(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId("");
			media.setRadio(json.optString("title"));
			media.setTermId(json.optString("name"));
			media.setCategory(json.getString("slug"));
			media.setThumb(json.optString("image"));
			media.setCover(json.optString("bgimage"));

			// Parses year-month-day with hh as a 12-hour hour field, then reformats as abbreviated
			// month, two-digit day and four-digit year, both in the default locale. A new
			// SimpleDateFormat per call means no formatter instance is shared between threads.
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date", ""));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(date));

		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * Needs ID and name. The image, defaulting to "", goes through setImage, so cover and thumb
	 * hold the same value.
	 */
	public static Media copyArtistPathJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("ID"));
			media.setArtist_name(json.getString("name"));
			media.setImage(json.optString("image", ""));

		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * The category value, compared case-insensitively with album, decides the key set. An album
	 * entry takes its id from albumId and requires artist and song. Every other category requires
	 * artist_name, song_name and a parsable date_added.
	 */
	public static Media copyArtistMediaJSON(JSONObject json) {
		Media media = null;

		try {

			media = new Media();

			media.setCategory(json.optString("category", ""));

			if (media.getCategory().toLowerCase()
					.equalsIgnoreCase("album")) {

				// Album entries get no date and no stamp, so getDate stays "" and getStamp stays
				// 0.
				media.setPostId(json.optString("albumId", ""));
				media.setPostId(json.optString("albumId", ""));
				media.setArtist_name(json.getString("artist"));
				media.setSong_name(json.getString("song"));

				media.setThumb(json.optString("cover_image_thumb", ""));
				media.setCover(json.optString("cover_image"));
			} else {
				media.setThumb(json.optString("image", ""));
				media.setCover(json.optString("playerimage"));
				media.setPostId(json.optString("post_id", ""));
				media.setTermId(json.optString("term_id", ""));
				media.setPost_type(json.optString("post_type"));
				media.setPost_name(json.optString("post_name"));
				media.setPost_title(json.optString("post_title"));

				media.setArtist_name(json.getString("artist_name"));
				media.setSong_name(json.getString("song_name"));
				media.setDownload(json.optString("download"));
				// Missing likes or plays become "0" rather than "", so callers always get a
				// numeric string in this branch.
				media.setLikes(json.optString("likes", "0"));
				media.setPlays(json.optString("plays", "0"));

				// The "" fallback makes a missing date_added throw ParseException, which the catch
				// turns into a null result.
				Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
				.parse(json.optString("date_added", ""));
				media.setDate(new SimpleDateFormat("MMM dd, yyyy")
				.format(date));

				media.timestamp();
			}

		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * extra_type, not a JSON key, picks the branch: "albums" in any letter case uses the album
	 * keys, anything else uses the post keys. A null extra_type throws inside the try and so
	 * yields null.
	 */
	public static Media copyMP3MediaJSON(JSONObject json, String extra_type) {
		Media media = null;

		try {
			media = new Media();
			if (extra_type.equalsIgnoreCase("albums")) {

				media.setPostId(json.optString("albumId", ""));
				media.setPostId(json.optString("albumId", ""));
				media.setArtist_name(json.getString("artist"));
				media.setSong_name(json.getString("song"));

				media.setThumb(json.optString("cover_image_thumb", ""));
				media.setCover(json.optString("cover_image"));
				media.setDownload(json.optString("download"));
				media.setLikes(json.optString("likes", "0"));
				media.setPlays(json.optString("plays", "0"));
				media.setCategory(json.optString("album_type", ""));

				// The album branch always ends with the fixed category Album, whatever album_type
				// held.
				media.setCategory("Album");

			} else {
				media.setCategory(json.optString("category", ""));
				media.setThumb(json.optString("image", ""));
				media.setCover(json.optString("playerimage"));
				media.setTermId(json.optString("term_id", ""));
				media.setPost_type(json.optString("post_type"));
				media.setPost_name(json.optString("post_name"));
				media.setPost_title(json.optString("post_title"));

				// post_id is required here, unlike the non-album branch of copyArtistMediaJSON,
				// where it falls back to "".
				media.setPostId(json.getString("post_id"));
				media.setArtist_name(json.getString("artist_name"));
				media.setSong_name(json.getString("song_name"));
				media.setDownload(json.optString("download"));
				media.setLikes(json.optString("likes", "0"));
				media.setPlays(json.optString("plays", "0"));
				Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
				.parse(json.optString("date_added", ""));
				media.setDate(new SimpleDateFormat("MMM dd, yyyy")
				.format(date));

				media.timestamp();
			}
		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * Requires post_id, artist_name, song_name, download and a parsable date_added. A missing
	 * category becomes Video, and missing likes or plays become "0".
	 */
	public static Media copyVideoJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("post_id"));
			media.setTermId(json.optString("term_id"));
			media.setPost_type(json.optString("post_type"));
			media.setPost_name(json.optString("post_name"));
			media.setPost_title(json.optString("post_title"));

			media.setArtist_name(json.getString("artist_name"));
			media.setSong_name(json.getString("song_name"));
			media.setThumb(json.optString("image"));
			media.setCover(json.optString("playerimage"));
			media.setCategory(json.optString("category", "Video"));
			media.setDownload(json.getString("download"));
			media.setLikes(json.optString("likes", "0"));
			media.setPlays(json.optString("plays", "0"));
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date_added"));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(date));

			media.timestamp();
		} catch (Exception e) {
			media = null;
		}

		return media;
	}


	/**
	 * image_Mp3 fills both cover and thumb. category defaults to MP3, while likes and plays
	 * default to "" rather than "0".
	 */
	public static Media copyPlaylistMP3JSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("post_id"));
			media.setTermId(json.optString("term_id", ""));
			media.setPost_type(json.optString("post_type"));
			media.setPost_name(json.optString("post_name"));
			media.setPost_title(json.optString("post_title"));

			media.setArtist_name(json.getString("artist_name"));
			media.setSong_name(json.getString("song_name"));
			media.setCover(json.optString("image_Mp3"));
			media.setThumb(json.optString("image_Mp3"));
			media.setCategory(json.optString("category", "MP3"));
			media.setDownload(json.getString("download"));
			media.setLikes(json.optString("likes"));
			media.setPlays(json.optString("plays"));
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date_added"));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(date));

			media.timestamp();
		} catch (Exception e) {
			media = null;
		}

		return media;
	}
	
	/**
	 * Same keys as copyVideoJSON, with Podcast as the category default and "" rather than "0" for
	 * missing likes and plays.
	 */
	public static Media copyPodcastJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("post_id"));
			media.setTermId(json.optString("term_id", ""));
			media.setPost_type(json.optString("post_type"));
			media.setPost_name(json.optString("post_name"));
			media.setPost_title(json.optString("post_title"));
                        media.setArtist_name(json.getString("artist_name"));
			media.setSong_name(json.getString("song_name"));
			media.setThumb(json.optString("image"));
			media.setCover(json.optString("playerimage"));
			media.setCategory(json.optString("category", "Podcast"));
			media.setDownload(json.getString("download"));
			media.setLikes(json.optString("likes"));
			media.setPlays(json.optString("plays"));
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date_added"));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(date));

			media.timestamp();
		} catch (Exception e) {
			media = null;
		}
		return media;
	}

	/**
	 * Only artist_name is required. image fills both cover and thumb, and no id, date or stamp is
	 * set.
	 */
	public static Media copyArtistJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setArtist_name(json.getString("artist_name"));
			media.setCover(json.optString("image", ""));
			media.setThumb(json.optString("image", ""));

		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * Unlike copyVideoJSON, download is optional here. category has no fallback, so it stays ""
	 * when absent; post_id, artist_name, song_name and a parsable date_added are still required.
	 */
	public static Media copyPlaylistItemJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("post_id"));
			media.setTermId(json.optString("term_id"));
			media.setPost_type(json.optString("post_type"));
			media.setPost_name(json.optString("post_name"));
			media.setPost_title(json.optString("post_title"));

			media.setArtist_name(json.getString("artist_name"));
			media.setSong_name(json.getString("song_name"));
			media.setThumb(json.optString("image"));
			media.setCover(json.optString("playerimage"));
			media.setCategory(json.optString("category"));
			media.setDownload(json.optString("download"));
			media.setLikes(json.optString("likes"));
			media.setPlays(json.optString("plays"));
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date_added"));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy").format(date));

			media.timestamp();
		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * Fills track fields with playlist data: playlistId becomes postId, post_title goes to
	 * song_name, total_songs to plays, cover_image to thumb and banner to cover.
	 */
	public static Media copyPlaylistJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("playlistId"));
			media.setSong_name(json.getString("post_title"));
			media.setThumb(json.optString("cover_image"));
			media.setCover(json.optString("banner"));
			media.setCategory(json.optString("playlist_type"));
			media.setPlays(json.optString("total_songs"));
		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * playlist_id and playlist_name are required and land in postId and song_name. images_0 fills
	 * both thumb and cover, and total_items goes to plays.
	 */
	public static Media copyPlaylistUserJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("playlist_id"));
			media.setSong_name(json.getString("playlist_name"));
			media.setCategory(json.optString("playlist_type"));
			media.setThumb(json.optString("images_0"));
			media.setCover(json.optString("images_0"));
			media.setPlays(json.optString("total_items"));
		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * Four keys are required: term_taxonomy_id becomes postId, term_id termId, name song_name and
	 * slug artist_name. count is stored in plays.
	 */
	public static Media copyPlaylistGenreJSON(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("term_taxonomy_id"));
			media.setTermId(json.getString("term_id"));
			media.setSong_name(json.getString("name"));
			media.setArtist_name(json.getString("slug"));
			media.setCategory(json.optString("playlist_type"));
			media.setThumb(json.optString("icon"));
			media.setCover(json.optString("cover_image"));
			media.setPlays(json.optString("count"));
		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * Copies only the keys that exist, so a missing key keeps the field's "" default instead of
	 * failing. image maps to cover and image_Mp3 to thumb.
	 */
	public static Media copyMP3(JSONObject json) {
		Media media = null;

		try {
			media = new Media();

			if (json.has("post_id"))
				media.setPostId(json.getString("post_id"));
			if (json.has("term_id"))
				media.setTermId(json.optString("term_id"));
			if (json.has("post_type"))
				media.setPost_type(json.optString("post_type"));
			if (json.has("post_name"))
				media.setPost_name(json.optString("post_name"));
			if (json.has("post_title"))
				media.setPost_title(json.optString("post_title"));
			if (json.has("artist_name"))
				media.setArtist_name(json.getString("artist_name"));
			if (json.has("song_name"))
				media.setSong_name(json.getString("song_name"));
			if (json.has("image"))
				media.setCover(json.optString("image"));
			if (json.has("image_Mp3"))
				media.setThumb(json.optString("image_Mp3"));
			if (json.has("category"))
				media.setCategory(json.getString("category"));
			if (json.has("download"))
				media.setDownload(json.getString("download"));
			if (json.has("likes"))
				media.setLikes(json.optString("likes"));
			if (json.has("plays"))
				media.setPlays(json.optString("plays"));
			// The stamp is set only together with a date, so an entry without date_added keeps
			// stamp 0. A present date_added that does not parse nulls the whole result.
			if (json.has("date_added")) {
				Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
				.parse(json.optString("date_added", ""));
				media.setDate(new SimpleDateFormat("MMM dd, yyyy")
				.format(date));

				media.timestamp();
			}
		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * This entry carries its title under song rather than song_name, and category and download are
	 * required.
	 */
	public static Media copyRelated(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("post_id"));
			media.setTermId(json.optString("term_id"));
			media.setPost_type(json.optString("post_type"));
			media.setPost_name(json.optString("post_name"));
			media.setPost_title(json.optString("post_title"));

			media.setArtist_name(json.getString("artist_name"));
			media.setSong_name(json.getString("song"));
			media.setCover(json.optString("playerimage"));
			media.setThumb(json.optString("image"));
			media.setCategory(json.getString("category"));
			media.setDownload(json.getString("download"));
			media.setLikes(json.optString("likes"));
			media.setPlays(json.optString("plays"));
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date_added", ""));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy")
			.format(date));

			media.timestamp();

		} catch (Exception e) {
			media = null;
		}

		return media;
	}

	/**
	 * The date comes from the key date, not date_added. image fills both cover and thumb through
	 * setImage.
	 */
	public static Media copySingle(JSONObject json) {
		Media media = null;

		try {
			media = new Media();
			media.setPostId(json.getString("post_id"));
			media.setArtist_name(json.getString("artist_name"));
			media.setSong_name(json.getString("song_name"));
			media.setImage(json.optString("image"));
			media.setCategory(json.getString("category"));
			media.setDownload(json.getString("download"));
			media.setPlays(json.optString("plays"));
			media.setLikes(json.optString("likes"));
			Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			.parse(json.optString("date", ""));
			media.setDate(new SimpleDateFormat("MMM dd, yyyy")
			.format(date));

			media.timestamp();

		} catch (Exception e) {
			media = null;
		}
		return media;
	}

	/**
	 * Prefers cover and falls back to thumb when cover is null or empty. For cover "" and thumb
	 * "t.jpg" it returns "t.jpg", and a null thumb in that case yields "".
	 */
	public String getImage() {
		String image = "";
		image = TextUtils.isEmpty(this.cover) ? this.thumb : this.cover;
		return (image == null) ? "" : image;
	}

	/** Get image path */
	public String getImageLow() {
		// Mirrors getImage but prefers thumb and falls back to cover, again mapping null to "".
		String image = "";
		image = TextUtils.isEmpty(this.thumb) ? this.cover : this.thumb;
		return (image == null) ? "" : image;
	}
	/**
	 * Writes the same value to cover and thumb, so getImage and getImageLow then return the same
	 * string.
	 */
	public void setImage(String image){
		this.cover = image;
		this.thumb = image;
	}
	/**
	 * Returns null for null input, and also when Gson throws on malformed text, because that
	 * exception is swallowed.
	 */
	public static Media getJSON(String json) {
		if (json == null)
			return null;

		Media media = null;
		try {

			media = new Gson().fromJson(json, Media.class);
		} catch (Exception e) {

		}

		return media;
	}

	/**
	 * Gson writes each field under its Java name. On failure this returns "" rather than throwing.
	 */
	public static String toJSON(Media media) {
		String json = "";
		try {

			json = new Gson().toJson(media);
		} catch (Exception e) {

		}

		return json;
	}
}
