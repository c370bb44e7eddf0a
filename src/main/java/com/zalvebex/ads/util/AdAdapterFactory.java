package com.zalvebex.ads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ActivityProvider;
import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.adapters.NetworkWrapper;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;

/**
 * Creates the ad adapter for a provider config: the NetworkWrapper class that the config names,
 * wrapped in an AdAdapter with its own ExpiryTimer.
 */
public class AdAdapterFactory {
    private static final String TAG = "AdAdapterFactory";

    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final DeviceInfo mDeviceInfo;

    public AdAdapterFactory(@NonNull ActivityProvider activityProvider, @NonNull DeviceInfo deviceInfo) {
        mActivityProvider = activityProvider;
        mDeviceInfo = deviceInfo;
    }

    /**
     * Null for a disabled config, or for a class that is not there or is no NetworkWrapper.
     */
    @Nullable
    public AdAdapter createAdAdapter(@NonNull AdAdapterConfig config) {
        // Checked first, so a disabled config never loads its class.
        if (!config.isEnabled) {
            FuseLog.d(TAG, "Adapter " + config.id + " is disabled");
            return null;
        }
        NetworkWrapper network;
        try {
            // Needs a no-argument constructor; a missing class, a missing or inaccessible
            // constructor, a constructor that throws, or a class that is no NetworkWrapper all end
            // in the catch.
            network = (NetworkWrapper) Class.forName(config.className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            FuseLog.w(TAG, "Could not create adapter " + config.id + " of class " + config.className, e);
            return null;
        }
        // Each adapter gets its own ExpiryTimer and a new network instance.
        AdAdapter adapter = new AdAdapter(config, network, mActivityProvider, new AdAdapter.ExpiryTimer());
        adapter.setIsTablet(mDeviceInfo.isTablet);
        return adapter;
    }
}
