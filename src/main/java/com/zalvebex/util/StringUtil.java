package com.zalvebex.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable String s) {
        // Whitespace counts as content: " " is not empty.
        return s == null || s.length() == 0;
    }

    /**
     * For example {3, 7} with "," gives "3,7"; an empty array gives "".
     */
    @NonNull
    public static String join(@NonNull int[] values, @NonNull String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Splits and parses each part, trimmed; empty parts are skipped, so "" gives an empty array.
     * A part that is not a number throws NumberFormatException.
     */
    @NonNull
    public static int[] toIntArray(@NonNull String s, @NonNull String separator) {
        // The separator is quoted, so "." or "|" splits on that character rather than acting as a
        // regex. Trailing empty parts are dropped by split.
        String[] parts = s.split(Pattern.quote(separator));
        // Sized for every part; copyOf cuts it to the parsed ones. "3,,7" gives count 2 and {3,
        // 7}.
        int[] values = new int[parts.length];
        int count = 0;
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.length() > 0) {
                values[count++] = Integer.parseInt(trimmed);
            }
        }
        return Arrays.copyOf(values, count);
    }
}
