package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the old Fabric Crashlytics (not served by any registry here): reports go to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static void log(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
