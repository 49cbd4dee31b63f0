package core.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values of one named SharedPreferences file.
 */
public class SharedPrefs {

    private final SharedPreferences preferences;

    public SharedPrefs(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the key has no value.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
