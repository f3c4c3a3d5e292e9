/* Stand-in for Tray's AppPreferences (not served): see README. */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's key/value preferences, kept in one SharedPreferences file. */
public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // This stub keeps values in one private SharedPreferences file, unlike Tray, which stores
        // them through a ContentProvider built for multi-process access.
        prefs = context.getSharedPreferences(context.getPackageName() + ".tray", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void put(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }
}
