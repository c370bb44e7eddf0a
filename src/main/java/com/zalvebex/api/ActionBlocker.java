package com.zalvebex.api;

import android.os.SystemClock;

/**
 * Keeps a minimal delay between two requests to the server.
 */
public class ActionBlocker {
    public static final long MIN_DELAY_MS = 250;

    /**
     * Starts one delay in the past so the first request may go at once: at uptime 0, -250 + 250 -
     * 0 = 0.
     */
    private long mLastRequest = -MIN_DELAY_MS;

    /**
     * The ms to wait before the next request may go; 0 when it may go now. On the uptime clock that
     * Handler schedules by.
     */
    public synchronized long getDelayMS() {
        return Math.max(0, mLastRequest + MIN_DELAY_MS - SystemClock.uptimeMillis());
    }

    public synchronized void onRequestSent() {
        mLastRequest = SystemClock.uptimeMillis();
    }
}
