package com.zalvebex.ads.loading;

import com.zalvebex.ads.model.AdapterLoadError;

/**
 * A load error of one adapter, with the ms since the zone load started.
 */
public class TimestampedProviderStatus {
    /**
     * An int of ms holds up to about 24.8 days.
     */
    public final int duration;
    public final AdapterLoadError error;

    public TimestampedProviderStatus(int duration, AdapterLoadError error) {
        this.duration = duration;
        this.error = error;
    }
}
