package com.obtania.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of popups such as {@link QuickAction}: owns the PopupWindow, which closes on a touch
 * outside it or on Back.
 */
public class PopupWindows {

    protected PopupWindow mWindow;

    public PopupWindows(Context context) {
        mWindow = new PopupWindow(context);
    }

    /**
     * Shows root as the popup's content, sized to it. Called before the popup is shown.
     */
    public void setup(View root) {
        mWindow.setContentView(root);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        // The content draws its own frame; without a background outside touches would not close
        // the window on older platforms.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
