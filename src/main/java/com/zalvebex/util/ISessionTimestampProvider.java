package com.zalvebex.util;

/**
 * Gives the time at which the current session started.
 */
public interface ISessionTimestampProvider {
    /**
     * In milliseconds; compare only with times from the same clock.
     */
    long getSessionTimestampMS();
}
