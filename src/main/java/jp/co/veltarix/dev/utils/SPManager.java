/*
 * Reads, writes and removes string values in one private SharedPreferences file shared by every
 * caller, so keys from different features share one namespace.
 */
package jp.co.veltarix.dev.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPManager {

    private static final String FILE_NAME = "VPLUG";

    public static void savePref(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getPref right after sees the new value.
        editor.apply();
    }

    public static String getPref(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // A key that was never saved, or has been removed, returns null.
        return sharedPreferences.getString(key, null);
    }

    public static void removePref(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(key).apply();
    }

    // isValue : 値が入っているかどうかを返す
    public static boolean isValue(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Presence is judged by comparing against the default "noData": a missing key gives false,
        // and so does a stored value that is literally "noData"; an empty string counts as
        // present.
        return (sharedPreferences.getString(key, "noData").equals("noData")) ? false : true;
    }
}
