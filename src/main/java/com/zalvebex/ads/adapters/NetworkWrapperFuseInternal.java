package com.zalvebex.ads.adapters;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * A network that plays the ad bodies the SDK's own server sends.
 */
public interface NetworkWrapperFuseInternal extends NetworkWrapper {
    /**
     * Whether the network waits for VAST content before it can load.
     */
    boolean getNeedsVastContent();

    /**
     * Whether the parameters hold what this network needs to load an ad.
     */
    boolean verifyParameters(@NonNull HashMap<String, String> parameters);
}
