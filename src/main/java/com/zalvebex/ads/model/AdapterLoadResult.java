package com.zalvebex.ads.model;

import android.support.annotation.Nullable;

/**
 * How one adapter of a waterfall fared: its start in ms from the zone load's start (-1 when it
 * never started) and its duration in ms.
 */
public class AdapterLoadResult {
    public final int id;
    public final boolean didLoad;
    /**
     * E.g. an adapter that started 200 ms after the zone load and took 350 ms shows as 200+350ms.
     */
    public final int relativeStartTime;
    public final int duration;
    @Nullable
    public final AdapterLoadError error;

    public AdapterLoadResult(int id, boolean didLoad, int relativeStartTime, int duration, @Nullable AdapterLoadError error) {
        this.id = id;
        this.didLoad = didLoad;
        this.relativeStartTime = relativeStartTime;
        this.duration = duration;
        this.error = error;
    }

    @Override
    public String toString() {
        return "AdapterLoadResult{" + id + ", loaded " + didLoad + ", " + relativeStartTime + "+" + duration + "ms, " + error + '}';
    }
}
