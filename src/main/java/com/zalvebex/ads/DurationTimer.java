package com.zalvebex.ads;

import android.os.SystemClock;

/**
 * Measures the milliseconds since start(); 0 before it.
 */
public class DurationTimer {
    /**
     * -1 means not started; elapsedRealtime counts through sleep and ignores wall clock changes.
     */
    private long mStart = -1;

    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    public long getCurrentDuration() {
        return mStart < 0 ? 0 : SystemClock.elapsedRealtime() - mStart;
    }
}
