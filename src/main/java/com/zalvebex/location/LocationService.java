package com.zalvebex.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

/**
 * The device's last known location, without asking for a new fix.
 */
public class LocationService {
    /**
     * The most recent of the providers' last fixes; null without an activity, without the location
     * permission or without any fix.
     */
    @Nullable
    public Location getRawLastKnownLocation(@Nullable Activity activity) {
        if (activity == null) {
            return null;
        }
        // Either fine or coarse permission is enough; null comes back only when both are missing.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are asked. The fix with the latest time wins, whatever its
            // accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // getLastKnownLocation throws this when the permission is missing at call time; that
            // counts as no location.
            return null;
        }
        return best;
    }
}
