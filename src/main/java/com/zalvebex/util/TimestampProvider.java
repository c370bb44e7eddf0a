package com.zalvebex.util;

/**
 * The wall clock in milliseconds.
 */
public class TimestampProvider {
    public long get() {
        // Wall-clock time, so it jumps when the device clock is set.
        return System.currentTimeMillis();
    }
}
