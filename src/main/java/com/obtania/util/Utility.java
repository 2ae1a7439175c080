/*
 * Stateless static helpers that the screens call directly. The dialog helpers share one builder,
 * themed by API level, and one click listener that dismisses the dialog before running an optional
 * Runnable. Other methods read system services (connectivity, input method, secure settings), turn
 * numbers and times into strings, delete local files and blur bitmaps with a RenderScript
 * intrinsic. The list builders return a fresh ArrayList on every call, so a picker may change its
 * copy without affecting later calls.
 */
package com.obtania.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obtania.app.R;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: resources, dialogs, network state, formatting and the
 * profile pickers' lists.
 */
public class Utility {

    /**
     * Prefix that fixImageUrl checks for and that deleteFile strips to get a filesystem path.
     */
    private static final String FILE_SCHEME = "file://";

    public static int getCustomColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getCustomDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Screen width in pixels.
     */
    public static int getDeviceWidth(Context context) {
        // Read from the resources' display metrics, in physical pixels rather than dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * On API 21 and later the dialog gets the Material light alert theme. Older devices use the
     * default dialog theme of the context.
     */
    private static AlertDialog.Builder builder(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
            new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(context);
    }

    /**
     * Every dialog button goes through this listener, so a button with a null Runnable only closes
     * its dialog.
     */
    private static DialogInterface.OnClickListener run(final Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing comes first, so a callback that opens another dialog does not stack
                // it on top of this one.
                dialog.dismiss();
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    /**
     * A message with one OK button; onOk (may be null) runs when it is tapped.
     */
    public static void alert(Context context, String title, String message, Runnable onOk) {
        // With an OK action the dialog cannot be closed with back or an outside tap, so onOk
        // always runs. With no action it stays cancelable.
        builder(context).setTitle(title).setMessage(message)
            .setCancelable(onOk == null)
            .setPositiveButton("OK", run(onOk))
            .show();
    }

    /**
     * A Yes / No question; onNo may be null.
     */
    public static void confirm(Context context, String title, String message, Runnable onYes, Runnable onNo) {
        // Left cancelable, so back closes the dialog and neither callback runs.
        builder(context).setTitle(title).setMessage(message)
            .setPositiveButton("Yes", run(onYes))
            .setNegativeButton("No", run(onNo))
            .show();
    }

    /**
     * icon is a drawable resource id. OK only closes the dialog.
     */
    public static void showDialog(Activity activity, String title, String message, int icon) {
        builder(activity).setTitle(title).setMessage(message).setIcon(icon)
            .setPositiveButton("OK", run(null))
            .show();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either step can give null: a missing service, or no active network, such as airplane
        // mode. Both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showInternetError(Context context) {
        toast(context, context.getString(R.string.err_internet_connection));
    }

    /**
     * Encodes spaces so the URL loads; local files (file:// or an absolute path) pass unchanged.
     */
    public static String fixImageUrl(String url) {
        // A null URL comes back as null.
        if (url == null || url.startsWith(FILE_SCHEME) || url.startsWith("/")) {
            return url;
        }
        // Only spaces are encoded, after trimming the ends. For example, " a b.jpg " becomes
        // "a%20b.jpg", while other reserved characters pass through as they are.
        return url.trim().replace(" ", "%20");
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && editText != null) {
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * For example, 75500 gives "01:15". Minutes are not wrapped into hours.
     */
    public static String milisecondsToTime(int miliseconds) {
        // Negative input is clamped to 0, and integer division drops the leftover milliseconds.
        // For example, 3,600,000 gives "60:00", and minutes above 99 print with three digits.
        int seconds = Math.max(miliseconds, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Deletes a local file given as a path or a file:// URI; a missing file is ignored.
     */
    public static void deleteFile(String path) {
        // Null and empty paths are skipped before a File is built.
        if (path == null || path.length() == 0) {
            return;
        }
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        File file = new File(path);
        if (file.exists()) {
            // The boolean result of delete is not checked, so a file that cannot be removed is
            // left in place without an error.
            file.delete();
        }
    }

    /**
     * 0 when the text is not a whole number.
     */
    public static int getInt(String text) {
        try {
            // trim lets " 42 " parse as 42. A null text throws inside the try, so null, "4.5" and
            // values beyond int range such as "3000000000" all give 0.
            return Integer.parseInt(text.trim());
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns a blurred copy of the bitmap; radius is 0 < radius <= 25.
     */
    public static Bitmap scriptBlur(Context context, Bitmap bitmap, float radius) {
        // Copies into a mutable ARGB_8888 bitmap, so the caller's bitmap is untouched and the
        // pixel layout matches the 4-channel U8_4 element below.
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation input = Allocation.createFromBitmap(rs, output);
            // A second allocation of the same type takes the output, because the blur reads input
            // and writes result.
            Allocation result = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // setRadius throws for a value outside the range above. That exception passes out of
            // this method after the finally block has destroyed rs.
            script.setRadius(radius);
            script.setInput(input);
            script.forEach(result);
            // Writes the blurred pixels back into the copy, which is what the method returns.
            result.copyTo(output);
        }
        finally {
            // In finally, so the RenderScript context is released even when a step above throws.
            rs.destroy();
        }
        return output;
    }

    public static String getDeviceID(Context context) {
        // The ANDROID_ID secure setting, read as a string from the content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 16 random letters and digits.
     */
    public static String randomString() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // A new Random on each call. Each of the 16 characters is picked uniformly from the 62 in
        // chars.
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * The current time in UTC, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getUTCTime() {
        // Locale.US keeps ASCII digits whatever the device language, and the UTC zone makes the
        // result independent of the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Sets the typeface on every TextView in the view and its children.
     */
    public static void overrideFonts(Context context, View view, Typeface typeface) {
        // Recurses depth-first through every ViewGroup. TextView subclasses such as Button and
        // EditText also receive the typeface.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFonts(context, group.getChildAt(i), typeface);
            }
        }
        else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    /**
     * month is 1-based; e.g. (2024, 2, 29) is valid and (2023, 2, 29) is not.
     */
    public static boolean isValidDate(int year, int month, int day) {
        Calendar calendar = new GregorianCalendar();
        // Non-lenient, so an out-of-range field makes getTime throw instead of rolling over. For
        // example, February 29 in 2023 does not become March 1.
        calendar.setLenient(false);
        // clear drops the current time's fields, so only the three values set below are validated.
        calendar.clear();
        // Calendar months are 0-based, hence month - 1. A month of 13 or 0 is out of range and is
        // rejected.
        calendar.set(year, month - 1, day);
        try {
            // The lenient check runs here, when the fields are computed, not at set.
            calendar.getTime();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * January first, so the picker index + 1 is the month.
     */
    public static ArrayList<String> getMonthList() {
        String[] months = new DateFormatSymbols(Locale.US).getMonths();
        // getMonths can hold a thirteenth entry for lunar calendars, so subList(0, 12) keeps
        // January to December only. Locale.US gives English names.
        return new ArrayList<>(Arrays.asList(months).subList(0, 12));
    }

    /**
     * "01" to "31", as the birthday arrives ("YYYY-MM-DD").
     */
    public static ArrayList<String> getDayList() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            // Zero-padded to two digits, so an entry can be compared directly with a birthday's
            // day field, e.g. "07".
            list.add(String.format(Locale.US, "%02d", i));
        }
        return list;
    }

    /**
     * The years the profile accepts, newest first.
     */
    public static ArrayList<String> getYearList() {
        ArrayList<String> list = new ArrayList<>();
        // From 2010 down to 1900 inclusive: 111 entries, with index 0 holding 2010.
        for (int i = 2010; i >= 1900; i--) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    /**
     * Country names in English, sorted (the United States is "United States").
     */
    public static ArrayList<String> getCountryList() {
        ArrayList<String> list = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            // A region-only Locale for each ISO 3166 code, named in English.
            list.add(new Locale("", code).getDisplayCountry(Locale.US));
        }
        // Natural String order is by UTF-16 code, not locale collation, so a name starting with a
        // non-ASCII letter sorts after every ASCII one.
        Collections.sort(list);
        return list;
    }

    public static ArrayList<String> getStateList() {
        ArrayList<String> list = new ArrayList<>();
        // 51 names in alphabetical order, with District of Columbia placed between Delaware and
        // Florida.
        Collections.addAll(list, "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
            "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa",
            "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan", "Minnesota",
            "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico",
            "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island",
            "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington",
            "West Virginia", "Wisconsin", "Wyoming");
        return list;
    }
}
