/*
 * Thin wrapper over the app-private SharedPreferences file "lorvito_sdk", storing strings and ints
 * by key.
 */
package com.torriza.comanloqapilib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 */
public class SpUtil {
    private static final String NAME = "lorvito_sdk";
    private SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(Context context) {
        // A new wrapper per call; each opens the same file, so a value saved through one is read
        // through any other.
        return new SpUtil(context);
    }

    public void save(String key, String value) {
        // apply() writes to disk in the background, but later reads in this process see the value
        // at once.
        sp.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }
}
