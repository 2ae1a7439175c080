package com.obtania.customControl;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header rows above its items. Headers show in the order they are added, each on
 * a row of its own across the whole width. The adapter given to setAdapter is wrapped: every
 * header takes a full row of cells, the header in the first cell and empty fillers after it, so
 * with 2 columns, 3 headers and 5 items the grid holds 3 * 2 + 5 = 11 cells. Headers may be added
 * and removed before or after setAdapter; a null view is ignored.
 */
public class HeaderGridView extends GridView {

    /** View type of a header cell; negative types are never recycled by the grid. */
    private static final int ITEM_VIEW_TYPE_HEADER = -2;

    private final ArrayList<HeaderLayout> mHeaders = new ArrayList<HeaderLayout>();

    private HeaderAdapter mAdapter = null;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        if (view == null) {
            return;
        }
        HeaderLayout header = new HeaderLayout(getContext());
        if (view.getLayoutParams() == null) {
            header.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            header.addView(view);
        }
        mHeaders.add(header);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View view) {
        if (view == null) {
            return;
        }
        for (int i = 0; i < mHeaders.size(); i++) {
            if (mHeaders.get(i).getChildAt(0) == view) {
                mHeaders.remove(i);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.release();
        }
        mAdapter = adapter != null ? new HeaderAdapter(adapter) : null;
        super.setAdapter(mAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only once the grid is measured (auto_fit, or a change of
        // numColumns); header rows are re-cut to it.
        if (mAdapter != null) {
            mAdapter.setNumColumns(getNumColumns());
        }
    }

    @Override
    protected void layoutChildren() {
        // A filler takes its header's height, which may have changed since it was last measured.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FillerView) {
                getChildAt(i).forceLayout();
            }
        }
        super.layoutChildren();
    }

    /**
     * Holds one header and measures as wide as the grid, so the header drawn in the first cell
     * of its row covers the whole row.
     */
    private class HeaderLayout extends FrameLayout {

        HeaderLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell after a header, as high as that header so the next row starts below it. It is
     * invisible, so touches on it reach the header underneath.
     */
    private static class FillerView extends View {

        private View header;

        FillerView(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header != null ? header.getMeasuredHeight() : 0);
        }
    }

    /**
     * Puts the header rows before the items of the wrapped adapter and follows its changes.
     */
    private class HeaderAdapter extends BaseAdapter {

        private final ListAdapter adapter;
        private int numColumns = 1;

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        void setNumColumns(int columns) {
            if (columns >= 1 && columns != numColumns) {
                numColumns = columns;
                notifyDataSetChanged();
            }
        }

        private int headerCells() {
            return mHeaders.size() * numColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaders.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // The wrapped adapter's types, then one for fillers.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                return position % numColumns == 0 ? ITEM_VIEW_TYPE_HEADER : adapter.getViewTypeCount();
            }
            return adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            HeaderLayout header = mHeaders.get(position / numColumns);
            if (position % numColumns == 0) {
                return header;
            }
            FillerView filler = convertView instanceof FillerView ? (FillerView) convertView : new FillerView(parent.getContext());
            filler.header = header;
            filler.forceLayout();
            return filler;
        }
    }
}
