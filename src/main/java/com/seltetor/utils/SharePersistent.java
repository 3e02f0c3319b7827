package com.seltetor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings (a SharedPreferences file). A string not stored reads as "".
 * Without a context nothing is read or written.
 */
public class SharePersistent {

    private static final String PREFERENCES_NAME = "gd_share_persistent";
    private static SharePersistent instance = new SharePersistent();

    private SharePersistent() {
    }

    public static SharePersistent getInstance() {
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context == null ? null : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String get(Context context, String key) {
        SharedPreferences sp = preferences(context);
        return sp == null ? "" : sp.getString(key, "");
    }

    public boolean getBoolean(Context context, String key) {
        SharedPreferences sp = preferences(context);
        return sp != null && sp.getBoolean(key, false);
    }

    public int getInt(Context context, String key) {
        SharedPreferences sp = preferences(context);
        return sp == null ? 0 : sp.getInt(key, 0);
    }

    public long getLong(Context context, String key) {
        SharedPreferences sp = preferences(context);
        return sp == null ? 0L : sp.getLong(key, 0L);
    }

    public float getFloat(Context context, String key) {
        SharedPreferences sp = preferences(context);
        return sp == null ? 0f : sp.getFloat(key, 0f);
    }

    public void put(Context context, String key, String value) {
        SharedPreferences sp = preferences(context);
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    public void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = preferences(context);
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public void putInt(Context context, String key, int value) {
        SharedPreferences sp = preferences(context);
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public void putLong(Context context, String key, long value) {
        SharedPreferences sp = preferences(context);
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }

    public void putFloat(Context context, String key, float value) {
        SharedPreferences sp = preferences(context);
        if (sp != null) {
            sp.edit().putFloat(key, value).apply();
        }
    }

    public void clear(Context context, String key) {
        SharedPreferences sp = preferences(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }
}
