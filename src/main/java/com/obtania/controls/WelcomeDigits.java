/*
 * Shows a code typed into one EditText as single characters spread over five WelcomeDigit boxes.
 * The constructor reads digitsLength into maxLength, caps the EditText at that length and
 * registers this view as its focus and text listener. Each text change and each gain of focus
 * calls displayInput, which re-splits the trimmed text over the boxes, while losing focus turns
 * the cursor off on all five. getDigits and setDigits go through the EditText, which is the only
 * holder of the value.
 */
package com.obtania.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obtania.app.R;
import com.obtania.util.Utility;

public class WelcomeDigits extends FrameLayout implements
View.OnFocusChangeListener, TextWatcher {

	private final EditText editDigit;

	private final WelcomeDigit welcomeDigit1, welcomeDigit2, welcomeDigit3,
			welcomeDigit4, welcomeDigit5;

	/**
	 * Cap on typed characters passed to the LengthFilter; replaced by the digitsLength attribute,
	 * with 5 as its default.
	 */
	private int maxLength = 5;

	public WelcomeDigits(final Context context) {
		this(context, null);
	}

	public WelcomeDigits(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WelcomeDigits(final Context context, final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs);

		isInEditMode();

		// Layout attributes are required, so building the view without them throws before anything
		// is inflated.
		if (attrs == null) {
			throw new IllegalArgumentException(
					"Attributes should be provided to this view,");
		}

		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.WelcomeDigits);

		maxLength = typedArray.getInt(R.styleable.WelcomeDigits_digitsLength, 5);

		typedArray.recycle();

		// Inflated with no parent, so the root's XML layout params are not applied; the params
		// below make it full width and centred.
		final View view = LayoutInflater.from(context).inflate(
				R.layout.layout_welcome_digits, null);
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		addView(view, params);

		editDigit = (EditText) view.findViewById(R.id.editDigit);

		welcomeDigit1 = (WelcomeDigit) view
				.findViewById(R.id.welcomeDigit1);
		welcomeDigit2 = (WelcomeDigit) view
				.findViewById(R.id.welcomeDigit2);
		welcomeDigit3 = (WelcomeDigit) view
				.findViewById(R.id.welcomeDigit3);
		welcomeDigit4 = (WelcomeDigit) view
				.findViewById(R.id.welcomeDigit4);
		welcomeDigit5 = (WelcomeDigit) view
				.findViewById(R.id.welcomeDigit5);

		editDigit.setImeActionLabel("DONE",
				EditorInfo.IME_ACTION_DONE);
		editDigit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
		editDigit.setOnFocusChangeListener(this);
		editDigit.addTextChangedListener(this);

	}

	@Override
	public void afterTextChanged(final Editable s) {

		final String value = editDigit.getText().toString().trim();

		displayInput(value);

		welcomeDigit1.setDigitCursor(true);

		// Once five or more characters are present, the soft keyboard is closed through
		// Utility.hideKeyboard.
		if (value.length() >= 5) {
			Utility.hideKeyboard(getContext(), editDigit);
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		final String value = editDigit.getText().toString().trim();
	}

	/**
	 * Box i gets the i-th character, or an empty string once value runs out; with "42" and
	 * maxLength 5 the boxes get "4", "2", "", "", "". Positions past 4 have no box and set
	 * nothing.
	 */
	public void displayInput(final String value) {
		for (int i = 0; i < maxLength; i++) {

			String currVal = "";

			if (value.length() > 0 && i < value.length()) {
				currVal = value.substring(i, i + 1);
			}

			if (i == 0) {
				welcomeDigit1.setDigit(currVal);
			} else if (i == 1) {
				welcomeDigit2.setDigit(currVal);
			} else if (i == 2) {
				welcomeDigit3.setDigit(currVal);
			} else if (i == 3) {
				welcomeDigit4.setDigit(currVal);
			} else if (i == 4) {
				welcomeDigit5.setDigit(currVal);
			}
		}
	}

	public String getDigits() {
		return editDigit.getText().toString().trim();
	}

	@Override
	public void onFocusChange(final View view, final boolean hasFocus) {

		// Gaining focus redraws from the current text and marks the first box.
		if (hasFocus) {
			displayInput(editDigit.getText().toString().trim());

			welcomeDigit1.setDigitCursor(true);
		} else {
			welcomeDigit1.setDigitCursor(false);
			welcomeDigit2.setDigitCursor(false);
			welcomeDigit3.setDigitCursor(false);
			welcomeDigit4.setDigitCursor(false);
			welcomeDigit5.setDigitCursor(false);
		}

	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
	}

	/**
	 * value must not be null, since it is trimmed; setText also triggers afterTextChanged, so the
	 * boxes are refreshed there too.
	 */
	public void setDigits(final String value) {
		final String trimmed = value.trim();

		editDigit.setText(trimmed);

		displayInput(trimmed);
	}
}
