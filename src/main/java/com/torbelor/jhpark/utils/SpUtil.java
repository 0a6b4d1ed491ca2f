/*
 * Static access to one private preferences file through App's context. The preferences are fetched
 * again on every call, so the methods work only after App.onCreate.
 */
package com.torbelor.jhpark.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbelor.jhpark.app.App;

/**
 * 本地配置存取，缺省值为false、""和0
 */
public class SpUtil {
    private static final String NAME = "jhpark";

    private static SharedPreferences sp() {
        return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return sp().getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background but updates memory at once, so a following get
        // sees the new value.
        sp().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return sp().getString(key, "");
    }

    public static void setString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return sp().getInt(key, 0);
    }

    public static void setInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }
}
