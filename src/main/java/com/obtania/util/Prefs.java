/*
 * Keeps app settings and account and session values in one private SharedPreferences file, through
 * static typed put and get helpers that reopen the file on each call and write synchronously. The
 * named accessors wrap those helpers with a fixed key constant, so callers never spell keys
 * themselves. Getters fall back to 0, "", false or 0L when a key is missing, so contains is the
 * only way to tell an unset value from a stored default. hasAccount and hasAccessed combine stored
 * values into a login check and a recency check.
 */
package com.obtania.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Shared Preference utility to simplify saving/retrieval of values in
 * SharedPreference
 */
public class Prefs {
	/**
	 * Every helper opens this one file in private mode, so all keys share a single namespace, and
	 * changing the name orphans values already stored.
	 */
	public final static String PREFS_NAME = "OBTANIA";
	public final static String PREF_WELCOME_LIST = "PREF_WELCOME_LIST";
	public final static String PREF_TOKEN = "PREF_TOKEN";
	public final static String PREF_AUTO_LOCK = "PREF_AUTO_LOCK";
	public final static String PREF_HD_VIDEO = "PREF_HD_VIDEO";
	public final static String PREF_PUBLISH_TO_TIMELINE = "PREF_PUBLISH_TO_TIMELINE";
	public final static String PREF_USER_ID = "PREF_USER_ID";
	public final static String PREF_USER_EMAIL = "PREF_USER_EMAIL";
	public final static String PREF_USER_TOKEN = "PREF_USER_TOKEN";
	public final static String PREF_USER_TYPE = "PREF_USER_TYPE";
	public final static String PREF_ACTIVATION_EMAIL = "PREF_ACTIVATION_EMAIL";
	public final static String PREF_ACCESSED = "PREF_ACCESSED";
	public final static String PREF_LAST_LAUNCH = "PREF_LAST_LAUNCH";
	public final static String PREF_LAST_PLAYED = "PREF_LAST_PLAYED";
	public final static String PREF_SONG_START = "PREF_SONG_START";
	public final static String PREF_RELATED_MEDIA = "PREF_RELATED_MEDIA";
	public final static String PREF_GUEST_LOGIN= "PREF_GUEST_LOGIN";
	
	public static boolean contains(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		return pref.contains(key);
	}

	public static void putInt(Context ctx, String key, int value) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		// commit writes to disk on the calling thread before returning, and each put helper and
		// remove work the same way, so heavy use on the main thread blocks it.
		editor.commit();
	}

	public static int getInt(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// A missing key yields 0, the same as a stored 0; check contains when the difference
		// matters.
		return pref.getInt(key, 0);
	}

	public static void putString(Context ctx, String key, String value) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// A missing key yields the empty string rather than null, which hasAccount relies on
		// through TextUtils.isEmpty.
		return pref.getString(key, "");
	}
	
	public static void putBoolean(Context ctx, String key, boolean value) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getBoolean(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// False when unset, so getAutoLock and getHD read false until a value is stored;
		// containsAutoLock and containsHD tell the two cases apart.
		return pref.getBoolean(key, false);
	}

	public static void putLong(Context ctx, String key, long value) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static Long getLong(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// The primitive long is boxed into a Long, so the result is never null; getAccessed and
		// getLastLaunch unbox it again.
		return pref.getLong(key, 0);
	}

	public static void remove(Context ctx, String key) {
		// Removing only when the key exists skips opening an editor and committing for absent
		// keys.
		if (contains(ctx, key)) {
			SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(key);
			editor.commit();
		}
	}
	
	public static boolean getAutoLock(Context ctx) {
		return Prefs.getBoolean(ctx, PREF_AUTO_LOCK);
	}

	public static boolean containsAutoLock(Context ctx) {
		return Prefs.contains(ctx, PREF_AUTO_LOCK);
	}

	public static void setAutoLock(Context ctx, boolean val) {
		Prefs.putBoolean(ctx, PREF_AUTO_LOCK, val);
	}

	public static boolean getHD(Context ctx) {
		return Prefs.getBoolean(ctx, PREF_HD_VIDEO);
	}

	public static void setHD(Context ctx, boolean val) {
		Prefs.putBoolean(ctx, PREF_HD_VIDEO, val);
	}

	public static boolean containsHD(Context ctx) {
		return Prefs.contains(ctx, PREF_HD_VIDEO);
	}
	
	public static void setToken(Context ctx, String val) {
		Prefs.putString(ctx, PREF_TOKEN, val);
	}

	public static String getToken(Context ctx) {
		return Prefs.getString(ctx, PREF_TOKEN);
	}

	public static String getWelcomeList(Context ctx) {
		return Prefs.getString(ctx, PREF_WELCOME_LIST);
	}

	public static void setWelcomeList(Context ctx, String val) {
		Prefs.putString(ctx, PREF_WELCOME_LIST, val);
	}
	
	public static String getUserID(Context ctx) {
		return Prefs.getString(ctx, PREF_USER_ID);
	}

	public static void setUserID(Context ctx, String val) {
		Prefs.putString(ctx, PREF_USER_ID, val);
	}

	/**
	 * The email key being present counts as a stored user even if it holds an empty string;
	 * getUser and getUserEmail both read that same key.
	 */
	public static boolean containsUser(Context ctx) {
		return Prefs.contains(ctx, PREF_USER_EMAIL);
	}

	public static String getUser(Context ctx) {
		return Prefs.getString(ctx, PREF_USER_EMAIL);
	}
	
	public static String getUserEmail(Context ctx) {
		return Prefs.getString(ctx, PREF_USER_EMAIL);
	}

	public static void setUserEmail(Context ctx, String val) {
		Prefs.putString(ctx, PREF_USER_EMAIL, val);
	}

	public static String getUserToken(Context ctx) {
		return Prefs.getString(ctx, PREF_USER_TOKEN);
	}

	public static void setUserToken(Context ctx, String val) {
		Prefs.putString(ctx, PREF_USER_TOKEN, val);
	}

	public static String getUserType(Context ctx) {
		return Prefs.getString(ctx, PREF_USER_TYPE);
	}

	public static void setUserType(Context ctx, String val) {
		Prefs.putString(ctx, PREF_USER_TYPE, val);
	}
	
	public static String getActivationEmail(Context ctx) {
		return Prefs.getString(ctx, PREF_ACTIVATION_EMAIL);
	}

	public static void setActivationEmail(Context ctx, String val) {
		Prefs.putString(ctx, PREF_ACTIVATION_EMAIL, val);
	}
	
	public static long getAccessed(Context ctx) {
		return Prefs.getLong(ctx, PREF_ACCESSED);
	}

	public static void setAccessed(Context ctx, long val) {
		Prefs.putLong(ctx, PREF_ACCESSED, val);
	}
	
	public static long getLastLaunch(Context ctx) {
		return Prefs.getLong(ctx, PREF_LAST_LAUNCH);
	}

	public static void setLastLaunch(Context ctx, long val) {
		Prefs.putLong(ctx, PREF_LAST_LAUNCH, val);
	}
	
	public static String getLastPlayed(Context ctx) {
		return Prefs.getString(ctx, PREF_LAST_PLAYED);
	}

	public static void setLastPlayed(Context ctx, String val) {
		Prefs.putString(ctx, PREF_LAST_PLAYED, val);
	}
	
	public static boolean hasAccount(Context ctx) {
		String userID = Prefs.getUserID(ctx);
		String userEmail = Prefs.getUserEmail(ctx);
		String token = Prefs.getUserToken(ctx);
		
		
		// All three values must be non-empty: for example, a stored ID and email with no token
		// give false.
		if(!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(userEmail)
				&& !TextUtils.isEmpty(token)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean hasAccessed(Context ctx) {
		long accessed = getAccessed(ctx);
		// The stored access time is compared in seconds, so setAccessed has to receive epoch
		// seconds, not milliseconds, for this check to work.
		long now = System.currentTimeMillis()/1000;
		boolean retVal = false;
		
		// 60 days in seconds
		long diff = 60*60*24*60;
		// The window is 5,184,000 seconds; with accessed = 1,000,000 the check holds until now
		// passes 6,184,000, and an unset value of 0 always gives false.
		if(accessed != 0 && now <= (accessed + diff)) {
			retVal = true;
		}
		
		return retVal;
	}
	

	
	public static boolean canCheckUpdate(Context ctx) {
		long lastCheck = Prefs.getLastLaunch(ctx);
		long now = System.currentTimeMillis()/1000;
		
		// Update checks are always allowed
		return true;
	}
}
