package com.obtania.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Text field of the profile form. With a picker list it is not typed into: a tap opens the list
 * and the chosen item becomes the input. The layout's android:hint and android:inputType go to
 * the field.
 */
public class WelcomeInput extends FrameLayout implements TextWatcher, View.OnClickListener {

    public interface OnInputChangedListener {
        /** Called on every change of the input, typed or set with setInput. */
        void onInputChanged(WelcomeInput source, String newValue);
    }

    public interface OnPickerChangedListener {
        /** Called when the input becomes another item of the picker list. */
        void onPickerChanged(WelcomeInput source, String selectedString, int selectedIndex);
    }

    private static final int[] ATTRS = { android.R.attr.hint, android.R.attr.inputType };

    private final EditText editInput;

    private List<String> pickerList = null;
    private int selectedIndex = -1;

    private OnInputChangedListener onInputChanged = null;
    private OnPickerChangedListener onPickerChanged = null;

    public WelcomeInput(final Context context) {
        this(context, null);
    }

    public WelcomeInput(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
        final CharSequence hint = typedArray.getText(0);
        final int inputType = typedArray.getInt(1, InputType.TYPE_CLASS_TEXT);
        typedArray.recycle();

        editInput = new EditText(context);
        editInput.setSingleLine(true);
        editInput.setInputType(inputType);
        editInput.setHint(hint);
        addView(editInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editInput.addTextChangedListener(this);
        editInput.setOnClickListener(this);
    }

    /**
     * A list makes the field a picker, null makes it a typed field again. The selected index
     * becomes the input's place in the new list, -1 when it is not in it.
     */
    public void setPickerList(final List<String> list) {
        pickerList = list;
        selectedIndex = list != null ? list.indexOf(getInput()) : -1;
        editInput.setFocusable(list == null);
        editInput.setFocusableInTouchMode(list == null);
    }

    public void setOnPickerChanged(final OnPickerChangedListener listener) {
        onPickerChanged = listener;
    }

    public void setOnInputChanged(final OnInputChangedListener listener) {
        onInputChanged = listener;
    }

    public void setInput(final String value) {
        // The text watcher updates the selected index and calls the listeners.
        editInput.setText(value);
    }

    public String getInput() {
        return editInput.getText().toString();
    }

    /**
     * Makes item index of the picker list the input. An index outside the list clears it.
     */
    public void setIndex(final int index) {
        setInput(pickerList != null && index >= 0 && index < pickerList.size() ? pickerList.get(index) : "");
    }

    /**
     * The input's place in the picker list, or -1 when there is no list or the input is not in it.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        editInput.setEnabled(enabled);
    }

    @Override
    public void onClick(final View view) {
        if (pickerList == null || !isEnabled()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(editInput.getHint())
                .setItems(pickerList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        setIndex(which);
                    }
                })
                .show();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        final String value = s.toString();
        final int index = pickerList != null ? pickerList.indexOf(value) : -1;
        final boolean picked = index >= 0 && index != selectedIndex;
        selectedIndex = index;

        if (onInputChanged != null) {
            onInputChanged.onInputChanged(this, value);
        }
        if (picked && onPickerChanged != null) {
            onPickerChanged.onPickerChanged(this, value, index);
        }
    }
}
