/*
 * Wraps private SharedPreferences files in static helpers, one file per pool name; the three
 * constants are the pools used by the non-persistent, persistent and keychain stores. Every call
 * reopens the pool by name. Writes go through apply(), which updates memory at once and writes to
 * disk in the background.
 */
package app.localsettings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides methods for accessing the local settings and secret stores
 */
public abstract class PreferencesStore {
    public static final String userPreferencesPoolName = "user_preferences";
    public static final String backupPreferencesPoolName = "user_preferences_backup";
    public static final String keychainPreferencesPoolName = "user_preferences_keychain";

    public static void removeValue(Context context, String poolName, String key) {
        // Removing a key that is not present leaves the pool unchanged.
        openPreferences(context, poolName).edit().remove(key).apply();
    }

    public static void clearAll(Context context, String poolName) {
        openPreferences(context, poolName).edit().clear().apply();
    }

    public static String getValue(Context context, String poolName, String key, String defaultValue) {
        // Returns defaultValue when the key is absent; a non-string value stored under the key
        // makes getString throw ClassCastException.
        return openPreferences(context, poolName).getString(key, defaultValue);
    }

    private static SharedPreferences openPreferences(Context context, String storeName) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public static void putValue(Context context, String poolName, String key, String value) {
        openPreferences(context, poolName).edit().putString(key, value).apply();
    }
}
