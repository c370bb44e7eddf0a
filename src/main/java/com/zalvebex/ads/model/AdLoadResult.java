package com.zalvebex.ads.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.loading.TimestampedVastError;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The outcome of loading one zone: whether an ad loaded, when the load started (wall clock, ms),
 * how long it took (ms), the error when none loaded and each adapter's result.
 */
public class AdLoadResult {
    public final boolean adDidLoad;
    public final long startTime;
    public final long duration;
    @Nullable
    public final FuseCheckAdError error;
    @NonNull
    public final HashSet<TimestampedVastError> vastErrors;
    @NonNull
    public final AdapterLoadResult[] providerResults;

    public AdLoadResult(boolean adDidLoad, long startTime, long duration, @Nullable FuseCheckAdError error,
                        @NonNull HashSet<TimestampedVastError> vastErrors) {
        // No adapter results, kept as an empty array.
        this(adDidLoad, startTime, duration, error, vastErrors, new AdapterLoadResult[0]);
    }

    public AdLoadResult(boolean adDidLoad, long startTime, long duration, @Nullable FuseCheckAdError error,
                        @NonNull HashSet<TimestampedVastError> vastErrors, @Nullable AdapterLoadResult[] providerResults) {
        this.adDidLoad = adDidLoad;
        this.startTime = startTime;
        this.duration = duration;
        this.error = error;
        // The set is stored as passed, not copied, so later changes to it show here.
        this.vastErrors = vastErrors;
        // Never null afterwards, so callers can loop without a check.
        this.providerResults = providerResults != null ? providerResults : new AdapterLoadResult[0];
    }

    @Override
    public String toString() {
        // startTime and vastErrors are left out.
        return "AdLoadResult{loaded " + adDidLoad + ", " + duration + "ms, " + error + ", " + Arrays.toString(providerResults) + '}';
    }
}
