package com.obtania.customControl.uihider;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars through an anchor view. The flags choose what hide() hides:
 * FLAG_FULLSCREEN (2) the status bar, FLAG_HIDE_NAVIGATION (6) the status and navigation bars.
 */
public class SystemUiHider {

    private static final int FLAG_FULLSCREEN = 0x2;
    public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    private final View mAnchorView;
    private final int mFlags;

    private int mShowFlags;
    private int mHideFlags;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    private SystemUiHider(View anchorView, int flags) {
        mAnchorView = anchorView;
        mFlags = flags;
    }

    /**
     * Lays the content out behind the bars, so hiding them later does not resize it.
     */
    public void setup() {
        mShowFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        mAnchorView.setSystemUiVisibility(mShowFlags);
    }

    /**
     * The system shows the bars again on the next touch and reports it to the window's
     * visibility listeners.
     */
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }
}
