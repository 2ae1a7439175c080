package com.obtania.customControl.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.obtania.customControl.HeaderGridView;

/**
 * Pull to refresh around a grid. The grid is a {@link HeaderGridView}, so setAdapter keeps the
 * header rows added to it.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new HeaderGridView(context, attrs);
    }
}
