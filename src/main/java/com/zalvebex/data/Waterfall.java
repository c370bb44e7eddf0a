/*
 * Wraps an ordered array of provider ids and keeps the order it was given, turning null into an
 * empty array. getOrderedProviders returns the internal array itself, so a caller that writes to
 * it changes this waterfall, its equality and its hash.
 */
package com.zalvebex.data;

import java.util.Arrays;

public class Waterfall {
    private final int[] orderedProviders;

    public Waterfall(int[] orderedProviders) {
        this.orderedProviders = orderedProviders != null ? orderedProviders : new int[0];
    }

    public int size() {
        return orderedProviders.length;
    }

    public int[] getOrderedProviders() {
        return orderedProviders;
    }

    /**
     * A linear scan that returns the first index, so for a duplicate id the earlier position wins.
     * The -1 for an absent id is what contains tests for.
     */
    public int positionOfProvider(final int providerId) {
        final int len = orderedProviders.length;
        for (int i = 0; i < len; i++) {
            if (orderedProviders[i] == providerId) return i;
        }
        return -1;
    }

    public boolean contains(final int providerId) {
        return positionOfProvider(providerId) != -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(orderedProviders);
    }

    public String asCsvString() {
        final StringBuilder sb = new StringBuilder();
        for (int i : orderedProviders) {
            sb.append(i).append(',');
        }

        final int len = sb.length();
        // Drops the trailing comma, so {4, 7, 2} gives "4,7,2" and an empty waterfall gives "".
        return len == 0 ? "" : sb.substring(0, len - 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Waterfall waterfall = (Waterfall) o;

        // Equal only when both arrays hold the same ids in the same order, so {1, 2} differs from
        // {2, 1}.
        return Arrays.equals(orderedProviders, waterfall.orderedProviders);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(orderedProviders);
    }
}
