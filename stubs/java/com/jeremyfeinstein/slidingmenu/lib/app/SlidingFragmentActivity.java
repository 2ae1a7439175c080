package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * Small working replacement of SlidingMenu's SlidingFragmentActivity (not served by any registry here):
 * a FragmentActivity whose menu view lies behind its content; toggle() slides the content aside to show
 * the menu, or back over it.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private FrameLayout root;
    private View behind;
    private View content;

    private FrameLayout root() {
        if (root == null) {
            root = new FrameLayout(this);
            super.setContentView(root);
        }
        return root;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, root(), false));
    }

    @Override
    public void setContentView(View view) {
        if (content != null) root().removeView(content);
        content = view;
        root().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, root(), false));
    }

    public void setBehindContentView(View view) {
        if (behind != null) root().removeView(behind);
        behind = view;
        behind.setVisibility(View.GONE);
        root().addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return behind != null && behind.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        if (behind == null) return;
        behind.setVisibility(View.VISIBLE);
        // Moves at once by three quarters of the width, where SlidingMenu animates the slide and
        // takes the offset from its settings.
        if (content != null) content.setTranslationX(root().getWidth() * 0.75f);
    }

    public void showContent() {
        if (behind != null) behind.setVisibility(View.GONE);
        if (content != null) content.setTranslationX(0);
    }

    public void toggle() {
        if (isMenuShowing()) showContent();
        else showMenu();
    }
}
