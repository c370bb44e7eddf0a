package com.zalvebex.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.APIVersion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads typed values out of a map of strings, such as the attributes of a server element. A
 * missing or malformed number gives the default (0 unless one is given), a missing flag gives
 * false.
 */
public class HashMapCaster {
    @NonNull
    private final HashMap<String, String> mMap;

    public HashMapCaster(@NonNull HashMap<String, String> map) {
        mMap = map;
    }

    @Nullable
    public String get(@NonNull String key) {
        return mMap.get(key);
    }

    public int getInt(@NonNull String key) {
        // Missing or malformed gives 0.
        return getInt(key, 0);
    }

    public int getInt(@NonNull String key, int defaultValue) {
        try {
            // A missing key throws NullPointerException and a bad number NumberFormatException.
            // Both are RuntimeExceptions and give the default. " 42 " gives 42.
            return Integer.parseInt(mMap.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public long getLong(@NonNull String key) {
        try {
            // Same rule as getInt, but 0 is the only default.
            return Long.parseLong(mMap.get(key).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * "1" and "true" (in any case) are true; anything else, or nothing, is false.
     */
    public boolean getBool(@NonNull String key) {
        String value = mMap.get(key);
        // " TRUE " and "1" are true; "yes" and "0" are false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    @Nullable
    public APIVersion getAPIVersion(@NonNull String key) {
        String value = mMap.get(key);
        // A missing or empty value gives null.
        return StringUtil.isNullOrEmpty(value) ? null : new APIVersion(value.trim());
    }

    /**
     * A comma separated list of versions; empty when the key is missing.
     */
    @NonNull
    public ArrayList<APIVersion> getAPIVersions(@NonNull String key) {
        ArrayList<APIVersion> versions = new ArrayList<>();
        String value = mMap.get(key);
        if (value != null) {
            for (String part : value.split(",")) {
                // Empty parts are skipped, so "1.0,,2.0" gives two versions.
                if (part.trim().length() > 0) {
                    versions.add(new APIVersion(part.trim()));
                }
            }
        }
        return versions;
    }

    /**
     * A comma separated list of numbers; null when the key is missing or a part is not a number.
     */
    @Nullable
    public int[] getIntArray(@NonNull String key) {
        String value = mMap.get(key);
        if (value == null) {
            return null;
        }
        try {
            // The list fails as a whole: "1,x" gives null, not {1}. An empty value gives an empty
            // array.
            return StringUtil.toIntArray(value, ",");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
