package com.zalvebex.data;

import android.support.annotation.NonNull;

/**
 * A dotted version such as "2.7.0". Two versions are equal when their text is.
 */
public class APIVersion {
    @NonNull
    private final String mVersion;

    public APIVersion(@NonNull String version) {
        mVersion = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compared as text, so "2.7" and "2.7.0" are different versions and there is no ordering.
        return mVersion.equals(((APIVersion) o).mVersion);
    }

    @Override
    public int hashCode() {
        // Matches equals, so versions work as hash keys.
        return mVersion.hashCode();
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
