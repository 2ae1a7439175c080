package com.obtania.customControl.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

/**
 * Holds a scrolling list (the refreshable view) and turns a drag past its edge into a refresh:
 * dragging down while the list is at its top pulls from the start, dragging up while it is at its
 * end pulls from the end. A pull let go of after PULL_THRESHOLD_DIPS (the list follows the finger
 * at half speed) starts a refresh: a spinner shows at that edge and the listeners are called. It
 * stays refreshing, and takes no new pull, until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public static enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH, DISABLED
    }

    public interface OnRefreshListener<V extends View> {
        /** Called for a pull from either edge. */
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_THRESHOLD_DIPS = 48;
    private static final float FRICTION = 2f;

    private final T mRefreshableView;
    private final ProgressBar mHeaderProgress, mFooterProgress;
    private final int mTouchSlop;
    private final float mThreshold;

    private Mode mMode = Mode.BOTH;
    private OnRefreshListener<T> mOnRefreshListener = null;
    private OnRefreshListener2<T> mOnRefreshListener2 = null;

    private boolean mRefreshing = false;
    /** The edge being pulled from (PULL_FROM_START or PULL_FROM_END), or null when not pulling. */
    private Mode mPullFrom = null;
    private float mStartY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = PULL_THRESHOLD_DIPS * getResources().getDisplayMetrics().density;

        mHeaderProgress = createProgress(context);
        addView(mHeaderProgress);

        // The layout's attributes (numColumns, divider...) are the refreshable view's too; its id
        // stays on this view only.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(View.NO_ID);
        addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mFooterProgress = createProgress(context);
        addView(mFooterProgress);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setAdapter(ListAdapter adapter) {
        ((AbsListView) mRefreshableView).setAdapter(adapter);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeaderProgress.setVisibility(View.GONE);
        mFooterProgress.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                mPullFrom = null;
                break;
            case MotionEvent.ACTION_MOVE:
                startPull(event.getY() - mStartY);
                break;
        }
        // Once a pull starts the list gets a cancel and the rest of the gesture comes here.
        return mPullFrom != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        float distance = event.getY() - mStartY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the list does not take the touch, e.g. a touch below its items.
                mStartY = event.getY();
                mPullFrom = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPullFrom == null) {
                    startPull(distance);
                }
                if (mPullFrom != null) {
                    mRefreshableView.setTranslationY(pulled(distance) / FRICTION);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPullFrom != null) {
                    mRefreshableView.setTranslationY(0);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(pulled(distance)) / FRICTION >= mThreshold) {
                        refresh(mPullFrom);
                    }
                    mPullFrom = null;
                }
                return true;
        }
        return false;
    }

    /**
     * Starts a pull once the finger has moved past the touch slop toward an edge the mode allows
     * and the list is already at that edge.
     */
    private void startPull(float distance) {
        if (Math.abs(distance) < mTouchSlop) {
            return;
        }
        if (distance > 0 && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && !canScroll(-1)) {
            mPullFrom = Mode.PULL_FROM_START;
        } else if (distance < 0 && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH) && !canScroll(1)) {
            mPullFrom = Mode.PULL_FROM_END;
        }
    }

    /** The part of a drag toward the pulled edge; moving back past the start counts as 0. */
    private float pulled(float distance) {
        return mPullFrom == Mode.PULL_FROM_START ? Math.max(distance, 0) : Math.min(distance, 0);
    }

    private boolean canScroll(int direction) {
        if (mRefreshableView instanceof AbsListView) {
            return ((AbsListView) mRefreshableView).canScrollList(direction);
        }
        return mRefreshableView.canScrollVertically(direction);
    }

    /**
     * The refreshing state is set before the listeners run, so a load they start already sees
     * isRefreshing() true.
     */
    private void refresh(Mode from) {
        mRefreshing = true;
        (from == Mode.PULL_FROM_START ? mHeaderProgress : mFooterProgress).setVisibility(View.VISIBLE);

        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
        if (mOnRefreshListener2 != null) {
            if (from == Mode.PULL_FROM_START) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private static ProgressBar createProgress(Context context) {
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        progress.setLayoutParams(params);
        progress.setVisibility(View.GONE);
        return progress;
    }
}
