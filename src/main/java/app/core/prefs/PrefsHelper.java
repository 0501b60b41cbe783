/*
 * Static wrappers over the default SharedPreferences file, plus a network check. Each call looks
 * the file up through the application context, so every caller reaches the same file whatever
 * Activity it passes. Writes use apply, so a read right after sees the new value while the disk
 * write finishes in the background.
 */
package app.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Static key-value helper over the app's default SharedPreferences file. Every screen, the
 * sign-in helper and the push registration read and write their flags here, so a key written
 * by one is seen by the others.
 */
public class PrefsHelper {

    /**
     * Going through the application context makes the result independent of which screen's context
     * a caller holds.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() changes the in-memory copy at once and writes to disk asynchronously, so no
        // write failure is reported to the caller.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * There is no matching getLong here; long values are written but not read through this helper.
     */
    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * True when the device has a connected network. Ads and server calls are made only then.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // A null here means there is no active network. isConnected excludes a network that is
        // still connecting.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
