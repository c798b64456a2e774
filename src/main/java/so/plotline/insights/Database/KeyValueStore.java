/*
 * Wraps one private SharedPreferences file, "insights_sdk_store", as a string-only key-value
 * store. Callers keep numbers as text and parse them on read.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small local store: flags, attributes, event counts and story progress.
 */
public class KeyValueStore {
    public static final String PREFERENCES_NAME = "insights_sdk_store";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }
}
