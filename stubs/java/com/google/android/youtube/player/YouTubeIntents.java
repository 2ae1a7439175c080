package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube player API's YouTubeIntents (its jar is not served here):
 * an intent that views the video's page, with the options as extras.
 */
public class YouTubeIntents {

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        intent.putExtra("force_fullscreen", fullscreen);
        intent.putExtra("finish_on_end", finishOnEnd);
        return intent;
    }
}
