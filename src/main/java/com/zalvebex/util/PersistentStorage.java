/*
 * Keeps string values across process restarts in one private SharedPreferences file. Every
 * instance opens that file by PREFS_NAME, so each one sees what another wrote.
 */
package com.zalvebex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * String values that outlive the process, kept in the SDK's own shared preferences.
 */
public class PersistentStorage {
    private static final String PREFS_NAME = "com.zalvebex.storage";
    @NonNull
    private final SharedPreferences mPreferences;

    public PersistentStorage(@NonNull Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getValue(@NonNull String key) {
        return mPreferences.getString(key, null);
    }

    public void setValue(@NonNull String key, @Nullable String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        mPreferences.edit().putString(key, value).apply();
    }
}
