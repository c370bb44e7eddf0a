package com.zalvebex.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.annotation.NonNull;

import com.zalvebex.ActivityProvider;

/**
 * The orientation of the current activity, as Configuration numbers it.
 */
public class OrientationProvider {
    @NonNull
    private final ActivityProvider mActivityProvider;

    public OrientationProvider(@NonNull ActivityProvider activityProvider) {
        mActivityProvider = activityProvider;
    }

    /**
     * ORIENTATION_UNDEFINED when there is no activity.
     */
    public int getOrientation() {
        // Asked at each call, so a rotation or a new activity shows at once. The result is one of
        // Configuration's ORIENTATION_ values.
        Activity activity = mActivityProvider.get();
        if (activity == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return activity.getResources().getConfiguration().orientation;
    }
}
