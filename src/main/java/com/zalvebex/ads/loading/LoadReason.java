package com.zalvebex.ads.loading;

/**
 * Why a zone is loaded. A larger priority wins: a load for showing beats a preload, which beats
 * any other load.
 */
public enum LoadReason {
    /**
     * Declared out of priority order: compare getPriority, never ordinal or compareTo.
     */
    Preload(1),
    Show(2),
    Other(0);

    private final int mPriority;

    LoadReason(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }
}
