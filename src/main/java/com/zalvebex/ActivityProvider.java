package com.zalvebex;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Holds the app's current activity, weakly, so that a finished activity is not kept alive.
 */
public class ActivityProvider {
    /**
     * Starts empty, so get returns null until set is called, and again once the activity is
     * collected.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);

    @Nullable
    public Activity get() {
        return mActivity.get();
    }

    public void set(@Nullable Activity activity) {
        mActivity = new WeakReference<>(activity);
    }
}
