/*
 * Wraps one named SharedPreferences file. Writes are collected in a single editor through chained
 * add and clear calls, then applied together by `commit`. Reads go straight to the preferences.
 * Each `get` builds a new wrapper, so pending edits belong only to the instance that made them.
 */
package com.melmemex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * SharedPreferences的链式封装：EasyPreference.get(context, name).addString(k, v).commit()
 */
public class EasyPreference {

    /**
     * Opened in private mode from the application context, so no activity is kept alive.
     */
    private final SharedPreferences preferences;

    /**
     * Null whenever nothing is pending. It is created on the first add or clear and dropped by
     * `commit`.
     */
    private SharedPreferences.Editor editor;

    private EasyPreference(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static EasyPreference get(Context context, String name) {
        return new EasyPreference(context, name);
    }

    private SharedPreferences.Editor editor() {
        // One editor collects every add and clear until commit writes them together.
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * Only stages the value. Nothing is stored until `commit`.
     */
    public EasyPreference addString(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    public EasyPreference addBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
        return this;
    }

    public EasyPreference addInt(String key, int value) {
        editor().putInt(key, value);
        return this;
    }

    public EasyPreference addStringSet(String key, Set<String> value) {
        editor().putStringSet(key, value);
        return this;
    }

    /**
     * Staged like any other edit. Once committed, the clear takes effect before the puts staged in
     * the same editor.
     */
    public EasyPreference clearAll() {
        editor().clear();
        return this;
    }

    /**
     * 同步写入
     */
    public boolean commit() {
        if (editor == null) {
            // With nothing staged there is nothing to write, which counts as success.
            return true;
        }
        // Writes synchronously and returns whether the write succeeded.
        boolean result = editor.commit();
        // Cleared even on failure, so later adds start a new batch.
        editor = null;
        return result;
    }

    /**
     * Reads see the stored values, not edits still waiting for `commit`.
     */
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * The returned set must not be changed in place.
     */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return preferences.getStringSet(key, defValues);
    }
}
