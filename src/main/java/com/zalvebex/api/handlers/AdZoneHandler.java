package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Hands the zones of a server response to the zone collection. A response without zones leaves
 * the known zones as they are.
 */
public class AdZoneHandler implements ResponseHandler {
    @NonNull
    private final AdZoneCollection mAdZoneCollection;

    public AdZoneHandler(@NonNull AdZoneCollection adZoneCollection) {
        mAdZoneCollection = adZoneCollection;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // An empty array means the reply held no zones, not that every zone was removed. adZones
        // is taken to be non-null.
        if (response.adZones.length == 0) {
            return false;
        }
        mAdZoneCollection.setAdZones(response.adZones);
        return true;
    }

    /**
     * Nothing to do after the other handlers.
     */
    @Override
    public void onPostHandle(@NonNull Response response) {
    }
}
