/*
 * Maps rows of the sync table to and from the public fields, and converts between those fields and
 * Media objects. Instance lookups fill the current object from the first matching row, while
 * static helpers wrap them and return null on no match. Every query goes through App.appDb. The
 * likes column doubles as the sync tag, a slash-separated string set through setSyncTag and used
 * as a filter by the by-tag queries.
 */
package com.obtania.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obtania.app.App;
import com.obtania.objects.Media;

import java.io.File;
import java.util.ArrayList;

public class SyncItem {
	public static final String TAG = SyncItem.class.getSimpleName();
	public static final String DB_TABLE = "sync";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_POST = "post";
	public static final String KEY_TERM = "term_id";
	public static final String KEY_ARTIST_NAME = "artist_name";
	public static final String KEY_SONG_NAME = "song_name";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_DOWNLOAD = "download";
	public static final String KEY_LIKES = "likes";
	public static final String KEY_PLAYS = "plays";
	public static final String KEY_DATE = "date_added";
	public static final String KEY_STAMP = "stamp";
	
	/**
	 * Set only from a row read by copy; insert does not write it back, so a freshly inserted
	 * object keeps 0 until reloaded.
	 */
	public long id = 0;
	public String post = "";
	public String term = "";
	public String artist_name = "";
	public String song_name = "";
	public String category = "";
	public String image = "";
	public String download = "";
	public String likes = "";
	public String plays = "";
	public String date = "";
	public long stamp = 0;
	
	
	/**
	 * Reads every column by name into the fields. Any exception, such as a missing column, returns
	 * false and may leave some fields already overwritten.
	 */
	public  boolean copy(Cursor c) {
		boolean isCopied = false;
		try {
			id = c.getLong(c.getColumnIndex(KEY_ID));
			post = c.getString(c.getColumnIndex(KEY_POST));
			term = c.getString(c.getColumnIndex(KEY_TERM));
			artist_name = c.getString(c.getColumnIndex(KEY_ARTIST_NAME));
			song_name = c.getString(c.getColumnIndex(KEY_SONG_NAME));
			category = c.getString(c.getColumnIndex(KEY_CATEGORY));
			image = c.getString(c.getColumnIndex(KEY_IMAGE));
			download = c.getString(c.getColumnIndex(KEY_DOWNLOAD));
			likes = c.getString(c.getColumnIndex(KEY_LIKES));
			plays = c.getString(c.getColumnIndex(KEY_PLAYS));
			date = c.getString(c.getColumnIndex(KEY_DATE));
			stamp = c.getLong(c.getColumnIndex(KEY_STAMP));
			isCopied = true;
		} catch (Exception e) {
			isCopied = false;
		}
		return isCopied;
	}

	/**
	 * Leaves out the id so that insert lets the database assign the key and update never changes
	 * it.
	 */
	public  ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_POST, post);
		values.put(KEY_TERM, term);
		values.put(KEY_ARTIST_NAME, artist_name);
		values.put(KEY_SONG_NAME, song_name);
		values.put(KEY_CATEGORY, category);
		values.put(KEY_IMAGE, image);
		values.put(KEY_DOWNLOAD, download);
		values.put(KEY_LIKES, likes);
		values.put(KEY_PLAYS, plays);
		values.put(KEY_DATE, date);
		values.put(KEY_STAMP, stamp);
		
		return values;
	}
	
	
	public  boolean get(long id) {
		boolean isLoaded = false;
		Cursor c = null;
		try {
			// The id is a long, so joining it into the SQL gives plain numeric text such as
			// "(_id=42 )".
			String where = "(" + KEY_ID + "=" + id + " )";
			c = App.appDb.query(true, DB_TABLE, null, where, null, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				// Only the first row is copied; errors in the query are swallowed and leave the
				// result false.
				isLoaded = copy(c);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return isLoaded;
	}
	
	public  boolean getpost(String postid) {
		boolean isLoaded = false;
		Cursor c = null;
		try {
			// The post id is bound as an argument; if several rows share it, the first one
			// returned wins.
			String where = KEY_POST + " = ?";
			String[] args = new String[]{String.valueOf(postid)};
			c = App.appDb.query(true, DB_TABLE, null, where, args, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				isLoaded = copy(c);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return isLoaded;
	}
	
	public  boolean getposttag(String postid, String likesTag) {
		boolean isLoaded = false;
		Cursor c = null;
		try {
			// Matches rows for one post that also carry the given sync tag in the likes column.
			String where = KEY_POST + " = ?" + " AND " + KEY_LIKES + " = ?";
			String[] args = new String[]{String.valueOf(postid), String.valueOf(likesTag)};
			c = App.appDb.query(true, DB_TABLE, null, where, args, null, null, null, null);
			
			if (c != null && c.moveToFirst()) {
				isLoaded = copy(c);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return isLoaded;
	}	
	
	public static  SyncItem getByID(long id) {
		SyncItem item = new SyncItem();
		// Returns null rather than a partly filled object when no row is found or copying fails.
		return item.get(id) ? item : null;
	}
	
	public static  SyncItem getByPost(String postid) {
		if(postid == null) return null;
		SyncItem item = new SyncItem();
		return item.getpost(postid) ? item : null;
	}
	
	public static  SyncItem getByPostTag(String postid, String likesTag) {
		if(postid == null) return null;
		if(likesTag == null) return null;
		SyncItem item = new SyncItem();
		return item.getposttag(postid, likesTag) ? item : null;
	}	

	public static  ArrayList<SyncItem> load() {
		// Newest rows come first because ids are ordered descending; the cursor is closed only
		// after list has read every row.
		Cursor c = App.appDb.query(DB_TABLE, null, null, null, null, null, KEY_ID + " DESC");
		ArrayList<SyncItem> items = list(c);
		c.close();
		return items;
	}
	
	public static  ArrayList<SyncItem> loadBy(String likesTag) {
		String where = KEY_LIKES + " = ?";
		String[] args = new String[]{String.valueOf(likesTag)};
		Cursor c = App.appDb.query(DB_TABLE, null, where, args, null, null, KEY_ID + " DESC");
		ArrayList<SyncItem> items = list(c);
		c.close();
		return items;
	}	

	public  long insert() {
		 // Returns the new row id, or -1 when SQLite reports a failure; this.id is not updated.
		 return App.appDb.insert(DB_TABLE, null, this.getValues());
	}

	public  boolean update() {
		// Writes all non-id fields to the row whose key equals this.id and reports whether any row
		// changed.
		boolean isUpdated = App.appDb.update(DB_TABLE, this.getValues(), KEY_ID + "=" + this.id, null) > 0;
		return isUpdated;
	}
	
	public static int getCount(){
		
		int count = 0;
		Cursor cursor = null;
		try {
			// A where clause of "1" matches every row; the distinct query includes _id, so no rows
			// are merged and the count equals the table size.
			String where = "1";
			cursor = App.appDb.query(true, DB_TABLE,null, where, null, null, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}
	
	public static int getCountBy(String post, String likesTag){
		
		int count = 0;
		Cursor cursor = null;
		try {
			String where = "" + KEY_POST + " = ?";
			String[] args = new String[]{String.valueOf(post)};
			// An empty or null tag counts by post alone; for example post "12" with tag "" queries
			// "post = ?" with ["12"], while tag "t" adds "AND likes = ?" with ["12","t"].
			if(!TextUtils.isEmpty(likesTag)) {
				where += " AND " + KEY_LIKES + " = ?";
				args = new String[]{String.valueOf(post), likesTag};
			}
			cursor = App.appDb.query(true, DB_TABLE,null, where, args, null, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}
	
	public String toString() {
		// A list shows each item by its artist name alone.
		return artist_name;
	}

	public  boolean delete() {
		boolean isDeleted = App.appDb.delete(DB_TABLE, KEY_ID + "=" + this.id, null) > 0;
		return isDeleted;
	}
	
	public  boolean delete(long id) {
		// Deletes by the given id, ignoring this object's own id.
		boolean isDeleted = App.appDb.delete(DB_TABLE, KEY_ID + "=" + id, null) > 0;
		return isDeleted;
	}
	
	public  boolean deleteBy(String postid, String likesTag) {		
		String where = "" + KEY_POST + " = ?";
		String[] args = new String[]{String.valueOf(postid)};
		// Same filter rule as getCountBy: the tag narrows the delete only when it is non-empty,
		// otherwise all rows of that post are removed.
		if(!TextUtils.isEmpty(likesTag)) {
			where += " AND " + KEY_LIKES + " = ?";
			args = new String[]{String.valueOf(postid), likesTag};
		}
		boolean isDeleted = App.appDb.delete(DB_TABLE, where, args) > 0;
		return isDeleted;
	}	

	public static  ArrayList<SyncItem> list(Cursor c) {
		ArrayList<SyncItem> list = new ArrayList<SyncItem>();
		if (c != null) {
			// moveToNext starts from the cursor's current position, so a fresh cursor yields every
			// row; rows that fail copy are skipped, and the caller still owns and closes the
			// cursor.
			while (c.moveToNext()) {
				SyncItem item = new SyncItem();
				if (item.copy(c)) {
					list.add(item);
				}
			}
		}
		return list;
	}
	
	//convert media to syncitem
	public static SyncItem copyMedia(Media item)
	{
		// id and stamp stay 0, so the result is ready for insert rather than update.
		SyncItem syncItem = new SyncItem();
		
		syncItem.post = item.getPostId();
		syncItem.term = item.getTermId();
		syncItem.artist_name = item.getArtist_name();
		syncItem.song_name = item.getSong_name();
		syncItem.image = item.getImage();
		syncItem.category = item.getCategory();
		syncItem.download = item.getDownload();
		syncItem.likes = item.getLikes();
		syncItem.plays = item.getPlays();
		syncItem.date = item.getDate();
		
		return syncItem;
	}
	
	//convert syncitem to media
	public static Media copyMedia(SyncItem item)
	{
		String image = item.image;
		if(image.startsWith("/")) // if it's a path 
		{
			File f = new File(item.image);
			Uri uri = Uri.fromFile(f);
			image = uri.toString();
		}
		String download = item.download;
		if(download.startsWith("/")) // if it's a path 
		{
			File f = new File(item.download);
			Uri uri = Uri.fromFile(f);
			download = uri.toString();
		}		
		
		Media media = new Media();
		
		media.setPostId(item.post);
		media.setTermId(item.term);
		media.setArtist_name(item.artist_name);
		media.setSong_name(item.song_name);
		// The single stored image serves as both thumbnail and cover.
		media.setThumb(image);
		media.setCover(image);
		media.setCategory(item.category);
		media.setDownload(download);
		media.setLikes(item.likes);
		media.setPlays(item.plays);
		media.setDate(item.date);
		
		return media;
	}
	
	//sync tag getter setter
	public String getSyncTag(){
		// The sync tag is stored in the likes column.
		return likes;
	}
	
	public String[] getSyncTagParts(){
		// Empty or null gives an empty array; otherwise the tag is split on "/", e.g. "a/b/c"
		// gives ["a","b","c"].
		if(TextUtils.isEmpty(likes)) return new String[]{};
		return likes.split("/");
	}
	
	public void setSyncTag(String user, String host, String type){
		// The tag format comes from App.getSyncTag; the result replaces the likes field without
		// saving, so insert or update must follow.
		likes = App.getSyncTag(user, host, type);
	}
	
	public void setSyncTag(String tag){
		likes = tag;
	}
}
