package com.zalvirex.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Shared helpers: the user's last known position, message dialogs, text checks, keyboard.
 */
public class ZalvirexUtils {

    /** User's latitude; 0 until a location is known. */
    public static double CURRENT_LATITUDE = 0;

    /** User's longitude; 0 until a location is known. */
    public static double CURRENT_LONGITUDE = 0;

    /**
     * Shows the message in an alert with an OK button.
     */
    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the message in an alert whose OK button finishes the activity.
     */
    public static void showDialogCloseActivity(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Whether the whole text matches the regular expression.
     */
    public static boolean isMatch(String text, String regex) {
        return Pattern.matches(regex, text);
    }

    /**
     * Whether the text is null or blank.
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Hides the soft keyboard from the activity's focused view, if any.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Formats a time in milliseconds as date and time in the system formats
     * (DateUtils.initSystemTimeFormat must have run).
     */
    public static String getCurrentTimeStamp(Context context, long millis) {
        Date date = new Date(millis);
        return DateUtils.getSystemDateFormat().format(date) + " " + DateUtils.getSystemTimeFormat().format(date);
    }
}
