package com.obtania.customControl;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * A dialog showing the given layout. The layout is set in onCreate, so callers can still call
 * requestWindowFeature after construction.
 */
public class CustomProgressDialog extends Dialog {

    private final int mLayout;

    public CustomProgressDialog(Context context, int layout) {
        super(context);
        mLayout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout);
    }
}
