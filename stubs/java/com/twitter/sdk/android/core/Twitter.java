package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for the Twitter SDK's entry point (not served by any registry here).
 */
public class Twitter {

    public static void initialize(Context context) {
    }
}
