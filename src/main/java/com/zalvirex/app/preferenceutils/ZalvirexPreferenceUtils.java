/*
 * Static helpers that save and read a login flag, group, email and user ids, a nickname and a
 * version-checked flag as key-value pairs. Savers return the result of commit(), which is true
 * when the write reached storage. Getters fall back to an empty string or false when a key was
 * never saved.
 */
package com.zalvirex.app.preferenceutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in one private preferences file, ZALVIREX_SHARED_PREFERENCES. Each getter must use
 * the same key string as its saver.
 */
public class ZalvirexPreferenceUtils {

    public static boolean saveGroupId(Context context, String groupId) {

        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        // commit() writes before returning, so calling these savers on the main thread blocks it
        // for the write; the returned boolean is commit's success result.
        return sp.edit().putString("GROUP_ID_KEY", groupId).commit();
    }

    public static boolean saveEmailId(Context context, String emailId) {

        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        return sp.edit().putString("EMAIL_ID_KEY", emailId).commit();
    }

    public static boolean setIsLogin(Context context, boolean isLogin) {

        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        return sp.edit().putBoolean("IS_LOGIN", isLogin).commit();
    }

    public static boolean isLogin(Context context) {

        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        // Defaults to false, so a fresh install reads as logged out.
        return sp.getBoolean("IS_LOGIN", false);
    }

    public static String getGroupId(Context context) {

        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        // Returns an empty string when no group id is saved; callers cannot tell that apart from a
        // saved empty id.
        return sp.getString("GROUP_ID_KEY", "");
    }

    public static boolean saveUserId(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        return sp.edit().putString("USER_ID_KEY", userId).commit();
    }

    public static String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        // Returns an empty string when no user id is saved, which is also what logout stores.
        return sp.getString("USER_ID_KEY", "");
    }


    public static boolean saveUserNickname(Context context, String userNickname) {
        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        return sp.edit().putString("USER_NICKNAME_KEY", userNickname).commit();
    }

    public static String getUserNickname(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        return sp.getString("USER_NICKNAME_KEY", "");
    }

    public static boolean saveVersionChecked(Context context, boolean versionChecked) {
        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        return sp.edit().putBoolean("VERSION_CHECKED_KEY", versionChecked).commit();
    }

    public static boolean getVersionChecked(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ZALVIREX_SHARED_PREFERENCES", Activity.MODE_PRIVATE);
        // Defaults to false until saveVersionChecked stores a value.
        return sp.getBoolean("VERSION_CHECKED_KEY", false);
    }

    /**
     * Resets the login flag and clears the email, user id and nickname by saving empty strings,
     * while the group id and version flag are kept. Each saver commits separately and its result
     * is ignored, so one failed write leaves the other values changed.
     */
    public  static  void logout(Context context) {
        ZalvirexPreferenceUtils.setIsLogin(context, false);
        ZalvirexPreferenceUtils.saveEmailId(context, "");
        ZalvirexPreferenceUtils.saveUserId(context, "");
        ZalvirexPreferenceUtils.saveUserNickname(context, "");
    }
}
