package com.obtania.customControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.obtania.app.R;

/**
 * One blocking progress dialog for the whole app. show() replaces any dialog already shown;
 * unshow() and dismiss() do nothing when none shows.
 */
public class LoadingDialog {

    private static CustomProgressDialog mDialog;

    public static void show(Context context) {
        unshow();
        try {
            mDialog = new CustomProgressDialog(context, R.layout.progressdialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.setCancelable(false);
            mDialog.show();
        }
        catch (Exception ex) {
            // A finished activity has no window to show in.
            mDialog = null;
        }
    }

    public static void unshow() {
        if (mDialog != null) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
            catch (Exception ex) {
                // The activity's window is already gone.
            }
            mDialog = null;
        }
    }

    public static void dismiss() {
        unshow();
    }
}
