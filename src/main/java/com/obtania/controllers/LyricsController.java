/*
 * Shows lyrics for a media URL in an EditText laid over an image view, with a progress area.
 * lyricsStart hides the image, shows progress, and either takes the text from the static cache or
 * starts an AsyncGetLyrics task. That task's callbacks update the views, and a successful result
 * is cached by URL. start registers a one-shot layout listener that sizes the editor to the
 * image's height, and stop cancels any task and brings the image back.
 */
package com.obtania.controllers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.tasks.AsyncGetLyrics;

import java.util.HashMap;

public class LyricsController implements AsyncGetLyrics.AsyncGetLyricsListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static, so the URL-to-lyrics cache is shared by every instance for the life of the process;
     * only successful results are stored.
     */
    public static HashMap<String, String> lyricsMap = new HashMap<>();
    private Context context;
    private View imageView;
    private EditText editView;
    private LinearLayout layoutProgress;
    private TextView textProgress;
    private ProgressBar progressBar;

    public LyricsController(Context c, View v, EditText e, LinearLayout l) {
        context = c;
        imageView = v;
        editView = e;
        layoutProgress = l;
        textProgress = (TextView) l.findViewById(R.id.textProgress);
        progressBar = (ProgressBar) layoutProgress.findViewById(R.id.progressLyrics);
    }

    @Override
    public void onGlobalLayout() {
        int iw = imageView.getWidth();
        int ih = imageView.getHeight();
        ViewGroup.LayoutParams lp = editView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The editor takes the image's height and the full parent width; the listener then removes
        // itself, so the resize happens once per start.
        lp.height = ih;
        editView.setLayoutParams(lp);
        unlisten();
    }

    public void start() {
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void stop() {
        lyricsStop();
        unlisten();
    }

    public void unlisten() {
        // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    private void lyricsUI(boolean lyrics) {
        if (lyrics) {
            imageView.setAlpha(0.f);
            layoutProgress.setVisibility(View.VISIBLE);
        } else {
            imageView.setAlpha(1.f);
            editView.setVisibility(View.GONE);
            editView.setOnTouchListener(null);
            layoutProgress.setVisibility(View.GONE);
        }
    }

    /**
     * At most one task is tracked; lyricsCancel cancels it with interruption and clears the
     * reference.
     */
    private AsyncGetLyrics taskLyrics = null;

    private void lyricsCancel() {
        if (taskLyrics != null) {
            taskLyrics.cancel(true);
            taskLyrics = null;
        }
    }

    public void lyricsStop() {
        lyricsUI(false);
        lyricsCancel();
    }

    public void lyricsStart(Context c, String url) {
        lyricsCancel();
        lyricsUI(true);
        String lyrics = lyricsMap.get(url);
        // A cached non-empty entry is shown at once through lyricsDone, while an empty string
        // counts as a miss.
        if (!TextUtils.isEmpty(lyrics)) {
            lyricsDone(url, lyrics);
        } else {
            editView.setVisibility(View.VISIBLE);
            // The task is stored before it starts so that a later cancel can reach it.
            App.startTask(taskLyrics = new AsyncGetLyrics(c, url, this));
        }
    }

    @Override
    public void lyricsStarted(String url) {
        textProgress.setText("Loading lyrics...");
        textProgress.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void lyricsDone(String url, String lyrics) {
        progressBar.setVisibility(View.GONE);
        lyricsMap.put(url, lyrics);
        editView.setOnTouchListener(this);
        editView.setText(lyrics);
        editView.setVisibility(View.VISIBLE);
        textProgress.setVisibility(View.GONE);
    }

    @Override
    public void lyricsError(String url, String message) {
        editView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        textProgress.setText(message);
        textProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stops a scrolling parent from taking the gesture so the editor can scroll its own text,
        // and lets the parent intercept again on ACTION_UP. Returning false leaves normal EditText
        // handling in place.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return false;
    }
}
