package com.zalvebex.ads.loading;

/**
 * A VAST error an adapter reported while its zone loaded, with the wall-clock time in ms.
 */
public class TimestampedVastError {
    /**
     * No equals or hashCode, so a HashSet keeps two errors with the same fields apart.
     */
    public final int adapterId;
    public final int code;
    public final long timestamp;

    public TimestampedVastError(int adapterId, int code, long timestamp) {
        this.adapterId = adapterId;
        this.code = code;
        this.timestamp = timestamp;
    }
}
