package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;

/**
 * Collection object for collection of all known AdZones data. There could be 0 or more AdZones.
 */
public class AdZoneCollection {
    private static final String TAG = AdZoneCollection.class.getSimpleName();
    /**
     * The default zone name
     */
    private static final String DEFAULT = "default";

    @NonNull
    private HashMap<String, AdZone> mAdZones = new HashMap<>();

    /**
     * Update the collection of current AdZones with the specified AdZones.
     *
     * @param adZones The zones to store
     */
    public void setAdZones(@NonNull AdZone[] adZones) {
        // Builds a new map and swaps it in, so zones missing from the new array are dropped.
        HashMap<String, AdZone> newZones = new HashMap<String, AdZone>(adZones.length);
        FuseLog.v(TAG, "Got Ad Zones:");
        for (AdZone adZone : adZones) {
            FuseLog.v(TAG, adZone.name + ": " + adZone.waterfall.toString() + " Rewarded: " + (adZone.rewardedObject != null));
            // Names are stored in lower case so that get can look them up without regard to case.
            newZones.put(adZone.name.toLowerCase(), adZone);
        }
        mAdZones = newZones;
    }

    /**
     * Get the ad zone for the given name. If no zone was downloaded for this name, will attempt to pull it from downloaded zones with the name "default".
     * If no zone exists in this cache, returns a new empty zone with the name "default"
     *
     * @param adZoneName The name of the zone, or null for "default"
     * @return The AdZone with the specified name, or the "default" AdZone, or a new, empty "default" AdZone
     */
    @NonNull
    public AdZone get(@Nullable String adZoneName) throws IllegalStateException {
        if (adZoneName == null) {
            adZoneName = DEFAULT;
        }
        AdZone zone = mAdZones.get(adZoneName.toLowerCase());
        // An unknown name falls back to the stored "default" zone.
        if (zone == null) {
            zone = mAdZones.get(DEFAULT);
        }
        if (zone == null) {
            // A new empty zone is created on each call, so callers never get null but repeated
            // calls return different objects.
            return new AdZone(0, DEFAULT, new int[]{}, 0, false);
        }
        return zone;
    }

    /**
     * Get all current zones.
     */
    public HashMap<String, AdZone> getAll() {
        return mAdZones;
    }
}
