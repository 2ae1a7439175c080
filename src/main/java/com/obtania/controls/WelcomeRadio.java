/*
 * A two-option, single-choice control whose header, option labels, active and normal icons and
 * starting choice come from XML attributes. The constructor inflates the layout, applies text,
 * font and first icons through setupOption, and registers itself as click listener for both option
 * rows. A click or setActive changes selected, and showOption then redraws both icons so only the
 * matching row, if any, shows iconActive.
 */
package com.obtania.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.app.App;
import com.obtania.app.R;

public class WelcomeRadio extends FrameLayout implements View.OnClickListener {

	private final Drawable iconActive, iconNormal;
	private TextView textHeader;
	private final LinearLayout layoutOption1, layoutOption2;
	/**
	 * Checked option: -1 when none is chosen, otherwise 0 or 1, set from checkedIndex and later by
	 * clicks or setActive.
	 */
	private int selected = -1;

	public WelcomeRadio(final Context context) {
		this(context, null);
	}

	public WelcomeRadio(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WelcomeRadio(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs);

		isInEditMode();

		if (attrs == null) {
			throw new IllegalArgumentException("Attributes should be provided to this view,");
		}

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WelcomeRadio);

		final String stringHeader = typedArray.getString(R.styleable.WelcomeRadio_headerText);
		final String stringOption1 = typedArray.getString(R.styleable.WelcomeRadio_optionText1);
		final String stringOption2 = typedArray.getString(R.styleable.WelcomeRadio_optionText2);
		iconActive = typedArray.getDrawable(R.styleable.WelcomeRadio_iconActive);
		iconNormal = typedArray.getDrawable(R.styleable.WelcomeRadio_iconNormal);

		// Read before setupOption runs, because setupOption picks each row's first icon from it.
		selected = typedArray.getInt(R.styleable.WelcomeRadio_checkedIndex, -1);

		typedArray.recycle();

		final View view = LayoutInflater.from(context).inflate(R.layout.layout_welcome_radio, null);
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		addView(view, params);

		textHeader = (TextView) view.findViewById(R.id.textHeader);
		layoutOption1 = (LinearLayout) view.findViewById(R.id.layoutOption1);
		layoutOption2 = (LinearLayout) view.findViewById(R.id.layoutOption2);

		layoutOption1.setOnClickListener(this);
		layoutOption2.setOnClickListener(this);

		// A missing headerText attribute leaves the header blank.
		textHeader.setText(TextUtils.isEmpty(stringHeader) ? "" : stringHeader);
		textHeader.setTypeface(App.fontSF);

		setupOption(layoutOption1, stringOption1, 0);
		setupOption(layoutOption2, stringOption2, 1);

	}

	@Override
	public void onClick(final View v) {
		// A click from any other view leaves selected unchanged but still redraws both icons.
		if (v == layoutOption1) {
			selected = 0;
		} else if (v == layoutOption2) {
			selected = 1;
		}

		showOption(layoutOption1, 0);
		showOption(layoutOption2, 1);
	}

	public int getActive() {
		return selected;
	}

	/**
	 * Any int is stored as is; a value other than 0 or 1 shows both rows with iconNormal.
	 */
	public void setActive(final int index) {
		selected = index;

		showOption(layoutOption1, 0);
		showOption(layoutOption2, 1);
	}

	/**
	 * Both rows hold their own textOption and imageOption, so lookups are scoped to the given row;
	 * i is the index that row stands for.
	 */
	private void setupOption(final LinearLayout layout, final String text, final int i) {
		final TextView textOption = (TextView) layout.findViewById(R.id.textOption);
		final ImageView imageOption = (ImageView) layout.findViewById(R.id.imageOption);

		textOption.setText(text);
		textOption.setTypeface(App.fontSF);
		imageOption.setImageDrawable(selected == i ? iconActive : iconNormal);
	}

	/**
	 * Only the icon is refreshed here; label and font stay as setupOption left them.
	 */
	private void showOption(final LinearLayout layout, final int i) {
		final ImageView imageOption = (ImageView) layout.findViewById(R.id.imageOption);

		imageOption.setImageDrawable(selected == i ? iconActive : iconNormal);
	}
}
