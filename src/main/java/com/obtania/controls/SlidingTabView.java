/*
 * Builds one tab item for a tab strip. setup inflates the content_tab layout into this
 * LinearLayout and fills the icon and title from a TabItem. setSelected then swaps the title color
 * and the icon between the item's normal and active variants. setup must run before selection can
 * change how the item looks.
 */
package com.obtania.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.objects.TabItem;

public class SlidingTabView extends LinearLayout {

	private ImageView imageIcon;
	private TextView textTitle;

	private TabItem tab = null;

	public SlidingTabView(Context context) {
		this(context, null);
	}

	public SlidingTabView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	public void setup(Context context, ViewGroup container, TabItem tabItem) {

		isInEditMode();

		View view = LayoutInflater.from(context).inflate(R.layout.content_tab, container, false);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		setLayoutParams(params);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(view, layoutParams);

		imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
		textTitle = (TextView) view.findViewById(R.id.textTitle);

		textTitle.setTypeface(App.fontSF);

		tab = tabItem;

		textTitle.setText(tab.title);

		imageIcon.setImageResource(tab.iconNormal);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		// Before setup runs, tab and both child views are still null, so only the base selection
		// state is kept. setup itself always shows the normal icon, whatever the selection state
		// is at that time.
		if (tab == null)
			return;

		textTitle.setTextColor(getResources().getColor(selected ? R.color.welcomeActive : R.color.tabNormal));

		imageIcon.setImageResource(selected ? tab.iconActive : tab.iconNormal);
	}
}
