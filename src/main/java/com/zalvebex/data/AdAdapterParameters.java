/*
 * Holds one adapter's server-sent values, beacon URLs and end card as a value object whose equals
 * and hashCode compare the id and the three maps by content. The constructor stores the maps as
 * given, so later changes to them change equality and the hash, which matters for an instance kept
 * in a hash-based collection.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * The ad body that the server sends for one adapter: its values, its beacon URLs by event name and
 * its end card.
 */
public class AdAdapterParameters {
    public final int id;
    @NonNull
    public final HashMap<String, String> values;
    @NonNull
    public final HashMap<String, String> beacons;
    @NonNull
    public final HashMap<String, String> endCard;

    public AdAdapterParameters(int id, @NonNull HashMap<String, String> values, @NonNull HashMap<String, String> beacons,
                               @NonNull HashMap<String, String> endCard) {
        this.id = id;
        this.values = values;
        this.beacons = beacons;
        this.endCard = endCard;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdAdapterParameters that = (AdAdapterParameters) o;
        return id == that.id && values.equals(that.values) && beacons.equals(that.beacons) && endCard.equals(that.endCard);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with the usual 31 multiplier, so
        // equal objects hash equally.
        int result = id;
        result = 31 * result + values.hashCode();
        result = 31 * result + beacons.hashCode();
        result = 31 * result + endCard.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AdAdapterParameters{" + id + ", " + values + ", " + beacons + ", " + endCard + '}';
    }
}
