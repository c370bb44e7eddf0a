package com.zalvebex.ads.model;

/**
 * Why an adapter did not load. The id is the code sent to the server.
 */
public enum AdapterLoadError {
    /**
     * Codes start at 1; keep each id unchanged, as the server reads them.
     */
    PROVIDER_NO_FILL(1),
    PROVIDER_TIMED_OUT(2),
    PROVIDER_ADAPTER_ERROR(3),
    PROVIDER_UNRECOGNIZED(4),
    VIDEO_NOT_CACHED(5),
    PROVIDER_NO_ACTIVITY(6),
    INVALID_PARAMETERS(7),
    PROVIDER_STILL_LOADING(8),
    PROVIDER_LOAD_NOT_STARTED(9);

    public final int id;

    AdapterLoadError(int id) {
        this.id = id;
    }
}
