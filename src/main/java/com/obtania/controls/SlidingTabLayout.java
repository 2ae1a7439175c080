package com.obtania.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * <p>To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress. Fixed and scrollable header title
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int TITLE_OFFSET_DIPS = 14;
    private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 10;
    private static final int TAB_VIEW_VERTICAL_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

	private final SlidingTabStrip mTabStrip;

	private int mTitleOffset;

	private boolean mDistributeEvenly;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

	private SlidingTabItemGenerator mGenerator;

	private SparseArray<String> mContentDescriptions = new SparseArray<String>();

	public SlidingTabLayout(final Context context) {
		this(context, null);
	}

	public SlidingTabLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		// The cast truncates. At density 2.0 this is 28 px, and at 1.5 it is 21 px.
		mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		mTabStrip = new SlidingTabStrip(context);
		// The strip is the only child of this scroll view. Every tab goes into it, so a child
		// index in mTabStrip is the same as a page position.
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(final TabColorizer tabColorizer) {
		mTabStrip.setCustomTabColorizer(tabColorizer);
	}

	public void setDistributeEvenly(final boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	/**
	 * Sets the colors to be used for indicating the selected tab.
	 */
	public void setSelectedIndicatorColors(final int... colors) {
		mTabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
	 * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
	 * that the layout can update it's scroll position correctly.
	 */
	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
		// The listener is only stored here. The internal pager listener installed by setViewPager
		// updates the strip first and then forwards each callback to it.
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Set the custom {@link SlidingTabItemGenerator} that is used to generate the tab views.
	 */
	public void setItemGenerator(final SlidingTabItemGenerator tabItemGenerator) {
		mGenerator = tabItemGenerator;
	}

	/**
	 * Set the {@link ViewPager} to use as the data source for the tab strip and build the tabs
	 * from its adapter.
	 */
	public void setViewPager(final ViewPager viewPager) {
		// Clearing first lets setViewPager be called again, or with null, without doubling the
		// tabs.
		mTabStrip.removeAllViews();

		mViewPager = viewPager;
		if (viewPager != null) {
			// This replaces any listener already on the pager, so other listeners must be set
			// through setOnPageChangeListener.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	/**
	 * Create the default view to be used for tabs. This is called if a custom tab view is not set via
	 * {@link #setItemGenerator(SlidingTabItemGenerator)}.
	 */
	protected TextView createDefaultTabView(final Context context) {
		final TextView textView = new TextView(context);

		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setEllipsize(TextUtils.TruncateAt.END);

        textView.setSingleLine(true);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With resolveRefs true, resourceId holds the theme's selectableItemBackground drawable,
        // which gives tabs press feedback.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        textView.setTextColor(Color.WHITE);
        textView.setBackgroundResource(outValue.resourceId);

        // At density 2.0 this gives 32 px vertical and 20 px horizontal padding.
        int vertical = (int) (TAB_VIEW_VERTICAL_PADDING_DIPS * getResources().getDisplayMetrics().density);
        int horizontal = (int) (TAB_VIEW_HORIZONTAL_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(horizontal, vertical, horizontal, vertical);

		return textView;
	}

	/**
	 * Builds one tab per adapter page, where tab i is page i. The pager must already have an
	 * adapter, or getCount throws a NullPointerException.
	 */
	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabItem = null;

			if (mGenerator != null)
				tabItem = mGenerator.getTabItem(i, mTabStrip);

			if (tabItem == null)
				tabItem = createDefaultTabView(getContext());

			TextView textView = null;
			// Only TextView tabs receive the page title. Other generated views have to fill in
			// their own text.
			if (TextView.class.isInstance(tabItem))
				textView = (TextView) tabItem;
			if (mDistributeEvenly) {
				final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabItem.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
			}

			if (textView != null)
				textView.setText(adapter.getPageTitle(i));
			tabItem.setOnClickListener(tabClickListener);

			// Descriptions are applied only while tabs are built, so setContentDescription must be
			// called before setViewPager.
			final String desc = mContentDescriptions.get(i, null);
			if (desc != null)
				tabItem.setContentDescription(desc);

			mTabStrip.addView(tabItem);
			if (i == mViewPager.getCurrentItem()) {
				tabItem.setSelected(true);
			}
		}
	}

	public void setContentDescription(final int i, final String desc) {
		mContentDescriptions.put(i, desc);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mViewPager != null) {
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(final int tabIndex, final int positionOffset) {
		final int tabStripChildCount = mTabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		final View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// The first tab at rest stays flush left. Otherwise, with a tab left of 300 and an
			// offset of 28, the scroll is 272.
			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= mTitleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			final int tabStripChildCount = mTabStrip.getChildCount();
			if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
				return;
			}

			mTabStrip.onViewPagerPageChanged(position, positionOffset);

			final View selectedTitle = mTabStrip.getChildAt(position);
			// The fraction of the page swipe is turned into pixels of the current tab. Halfway
			// across a 200 px tab gives 100.
			final int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			mScrollState = state;

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(final int position) {
			// A selection made while idle gets no following onPageScrolled calls, so the indicator
			// and the scroll are moved here instead.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}

			// Keeps exactly one tab in the selected state.
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				mTabStrip.getChildAt(i).setSelected(position == i);
			}

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}

	}

	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			// The clicked view is matched by identity. A view that is not in the strip changes
			// nothing.
			for (int i = 0; i < mTabStrip.getChildCount(); i++) {
				if (v == mTabStrip.getChildAt(i)) {
					mViewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	/**
	 * Allows complete control over the colors drawn in the tab layout. Set with
	 * {@link #setCustomTabColorizer(TabColorizer)}.
	 */
	public interface TabColorizer {

		/**
		 * @return return the color of the indicator used when {@code position} is selected.
		 */
		public int getIndicatorColor(int position);
	}

	/**
	 * Allows the generation of the underlying view hierarchy for this view.
	 *
	 * Generated views can be gained and setup with the data from the PagerAdapter
	 * by calling the methods inside PagerAdapter which correspond to the position given
	 * inside this interface's getTabItem
	 */
	public interface SlidingTabItemGenerator {
		/**
		 * Create a view that is to be used as a tab item.
		 *
		 * @param number This parameter can be used to obtain the page title with the corresponding
		 *                  index from the PagerAdapter set to the ViewPager
		 * @param handle The parent view handle
		 * @return Should return a view to be added to the tab strip, or null to use the default tab view.
		 */
		public View getTabItem(int number, final ViewGroup handle);
	}
}
