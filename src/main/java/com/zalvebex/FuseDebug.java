package com.zalvebex;

import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.AdManager;
import com.zalvebex.log.FuseLog;

/**
 * Debug hooks: logs the session start, each adapter's initialisation and each provider that loads
 * a zone.
 */
public class FuseDebug implements AdManager.DebugListener, AdAdapter.DebugListener {
    private static final String TAG = "FuseDebug";

    /**
     * Belongs to neither listener interface; BackEnd hands this object to NewSessionHandler.
     */
    public void setSessionStarted() {
        FuseLog.d(TAG, "Session started");
    }

    @Override
    public void onProviderDidLoad(@NonNull String zoneName, int adapterID) {
        FuseLog.d(TAG, "Zone " + zoneName + " loaded by adapter " + adapterID);
    }

    @Override
    public void onAdapterWillInitialize(@NonNull AdAdapter adAdapter) {
        // The log text comes from the adapter's toString.
        FuseLog.d(TAG, "Initializing adapter " + adAdapter);
    }
}
