package com.zalvirex.app.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Returned by convertLongToString when formatting yields an empty string.
     */
    public static final String DEFAULT_TIME = "0000-00-00T00:00:00";

    private final static String TAG = "DateUtils";

    /**
     * Date format for generating and parsing json string
     */
    public static final SimpleDateFormat PHOTO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /*
    * 24 & 12 time format are used to
    * convert date to time string
    * */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * h counts hours 1-12, so noon formats as "12:00 PM".
     */
    public static final SimpleDateFormat TIME_FORMAT_12 = new SimpleDateFormat("h:mm a");

    private static DateFormat systemDateFormat;
    private static DateFormat systemTimeFormat;

    public static DateFormat getSystemDateFormat() {
        return systemDateFormat;
    }

    public static void setSystemDateFormat(DateFormat systemDateFormat) {
        DateUtils.systemDateFormat = systemDateFormat;
    }

    public static DateFormat getSystemTimeFormat() {
        return systemTimeFormat;
    }

    public static void setSystemTimeFormat(DateFormat systemTimeFormat) {
        DateUtils.systemTimeFormat = systemTimeFormat;
    }
    /**
     * Parses string into date. String must fit {@link #PHOTO_DATE_FORMAT}
     */
    public static Date parseDateFromJson(String dateInJsonFormat) {
        // Returns null for empty input or when the text does not fit PHOTO_DATE_FORMAT.
        Date date = null;
        if (!TextUtils.isEmpty(dateInJsonFormat)) {
            date = new Date();

            try {
                // Remove time fraction
                int indexOfPoint = dateInJsonFormat.indexOf('.');
                if (indexOfPoint != -1) {
                    dateInJsonFormat = dateInJsonFormat.substring(0, indexOfPoint);
                }

                date = PHOTO_DATE_FORMAT.parse(dateInJsonFormat);
                // Shifts the parsed instant forward by the default zone's offset. DST is taken at
                // the parsed date, not now. At UTC+1 in summer, 3,600,000 + 3,600,000 = 7,200,000
                // ms are added.
                TimeZone tz = TimeZone.getDefault();
                int offset = tz.getRawOffset();
                if (tz.inDaylightTime(date)) {
                    offset += tz.getDSTSavings();
                }

                if (offset != 0) {
                    date.setTime(date.getTime() + offset);
                }
            } catch (ParseException e) {
                date = null;
                Log.e(TAG, "Cannot parse date" + e.getMessage());
            }
        }
        return date;
    }

    /**
     * Converts date of type {@link java.util.Date} to string according to
     * {@link #PHOTO_DATE_FORMAT}
     */
    public static String convertDateToJsonString(Date date) {
        return date == null ? null : PHOTO_DATE_FORMAT.format(date);
    }

    public static String convertDateToTimeString(Date date) {
        return date == null ? "" : TIME_FORMAT.format(date);
    }

    /**
     * Converts a long value which contains a time in milliseconds to a string
     * according to {@link #PHOTO_DATE_FORMAT}
     */
    public static String convertLongToString(long millis) {
        return convertLongToString(millis, DEFAULT_TIME);
    }

    /**
     * Converts a long value which contains a time in milliseconds to a string
     * according to {@link #PHOTO_DATE_FORMAT}
     *
     * @param millis       the time in milliseconds
     * @param defaultValue the value returned if formatting yields an empty string
     * @return a string which represents the time
     */
    public static String convertLongToString(long millis, String defaultValue) {
        SimpleDateFormat sdf = (SimpleDateFormat) PHOTO_DATE_FORMAT.clone();
        // UTC is set on a copy, so the shared PHOTO_DATE_FORMAT keeps its zone for later parses.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String s = sdf.format(new Date(millis));

        return TextUtils.isEmpty(s) ? defaultValue : s;
    }

    /**
     * Until this or the setters run, getSystemTimeFormat and getSystemDateFormat return null.
     */
    public static void initSystemTimeFormat(Context context) {
        String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        DateFormat systemTimeFormat;

        // An unset 12/24 setting falls back to the platform's locale time format. "12" picks the
        // 12-hour format, and any other value picks 24-hour.
        if (TextUtils.isEmpty(timeFormat)) {
            systemTimeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        } else if (timeFormat.equals("12")) {
            systemTimeFormat = TIME_FORMAT_12;
        } else {
            systemTimeFormat = TIME_FORMAT;
        }
        DateFormat systemDateFormat = android.text.format.DateFormat.getDateFormat(context
                .getApplicationContext());
        DateUtils.setSystemTimeFormat(systemTimeFormat);
        DateUtils.setSystemDateFormat(systemDateFormat);
    }

}
