/*
 * Wraps the default SharedPreferences behind a lazily created shared instance: every read and
 * write looks up the preferences for the Context given to setContext, so setContext must run
 * before any other call. Writes go through apply, so a new value is visible in memory at once
 * while the disk write happens in the background. Range-checked reads replace out-of-range values
 * with the caller's default, and several methods are aliases delegating to these. The ready flag
 * is only stored and returned; no read or write consults it.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preference store based on SharedPreferences. Not thread-safe.
 */

public class PreferenceStore {

    private static PreferenceStore instance;
    private Context context;
    private boolean ready;

    public static PreferenceStore getInstance() {
        // Created on first call and reused afterwards; the constructor is protected, so only this
        // package and subclasses can create others.
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    protected PreferenceStore() {
    }

    /**
     * Clears all preferences
     */
    public void clear() {
        // Removes every key in the default preferences file, not only keys written through this
        // class.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public Boolean readBoolean(String key) {
        // An absent key reads as false.
        return readBooleanOr(key, false);
    }

    public float readFloat(String key, float defaultValue) {
        // The full float range means only NaN and infinities fall back to the default.
        return readFloatInRange(key, defaultValue, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public int readInt(String key, int defaultValue) {
        // With the full int range no stored value is ever replaced, so this acts as a plain
        // getInt.
        return readIntInRange(key, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public String readStringOrNull(String key) {
        return readString(key, null);
    }

    public Boolean readBooleanOr(String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public float readFloatInRange(String key, float defaultValue, float minValue, float maxValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float value = prefs.getFloat(key, defaultValue);
        // The negated form also catches NaN, which fails both comparisons, e.g. with range 0 to 1
        // a stored 1.5 or NaN returns the default.
        if (!(value >= minValue && value <= maxValue)) {
            value = defaultValue;
        }
        return value;
    }

    public int readIntInRange(String key, int defaultValue, int minValue, int maxValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getInt on a key stored as another type throws ClassCastException, which is not caught
        // here.
        int value = prefs.getInt(key, defaultValue);
        if (value < minValue || value > maxValue) {
            value = defaultValue;
        }
        return value;
    }

    public String readString(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public Boolean isFlagSet(String key) {
        return readBoolean(key);
    }

    public int getInt(String key, int defaultValue) {
        return readInt(key, defaultValue);
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        return readBooleanOr(key, defaultValue);
    }

    public void putBoolean(String key, Boolean value) {
        writeBoolean(key, value);
    }

    public void putInt(String key, int value) {
        writeInt(key, value);
    }

    public void writeBoolean(String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A null Boolean is unboxed for putBoolean and throws NullPointerException.
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void writeFloat(String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void writeInt(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void writeString(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
