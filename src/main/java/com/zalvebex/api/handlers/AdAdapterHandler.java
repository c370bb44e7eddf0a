/*
 * Applies the server's ad provider settings from a parsed Response. handleResponse pushes the
 * global provider timeout to the AdLoader and hands adapter configs and parameter sets to the
 * AdAdapterCollection. onPostHandle then asks that collection to schedule adapter
 * auto-initialisation on a main-thread Handler.
 */
package com.zalvebex.api.handlers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.caching.VastCacheManager;

/**
 * Handles new ad providers from a server response and updates ad providers accordingly.
 */
public class AdAdapterHandler implements ResponseHandler {
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdLoader mAdLoader;
    @NonNull
    private final VastCacheManager mVastCacheManager;

    public AdAdapterHandler(@NonNull AdAdapterCollection adAdapterCollection, @NonNull AdLoader adLoader, @NonNull VastCacheManager vastCacheManager) {
        mAdAdapterCollection = adAdapterCollection;
        mAdLoader = adLoader;
        mVastCacheManager = vastCacheManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // Only created adapters or updated parameters make the result true; a timeout alone leaves
        // it false.
        boolean didSomething = false;
        if (response.globalProviderTimeout != null) {
            mAdLoader.setGlobalTimeout(response.globalProviderTimeout);
        }
        if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
            // Runs before the parameter update, so parameters arriving in the same response are
            // applied after the new adapters are created.
            mAdAdapterCollection.createAdAdapters(response.adAdapterConfigs);
            didSomething = true;
        }
        if (response.adAdapterParameters != null && response.adAdapterParameters.length > 0) {
            mAdAdapterCollection.updateAdAdapterParameters(response.adAdapterParameters);
            didSomething = true;
        }
        return didSomething;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // A Handler built on the main looper makes whatever the collection posts to it run on the
        // main thread, whichever thread calls onPostHandle.
        mAdAdapterCollection.scheduleAdapterAutoInit(new Handler(Looper.getMainLooper()));
    }
}
