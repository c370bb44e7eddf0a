package com.zalvebex.caching;

import android.support.annotation.Nullable;

/**
 * The server's limits for the VAST media cache. A null field is not set and means no limit.
 */
public class VastCacheConfig {
    /**
     * Maximum number of cached ads while on a cellular (or any non-wifi) connection.
     */
    @Nullable
    public final Integer numCell;
    /**
     * Maximum number of cached ads while on wifi.
     */
    @Nullable
    public final Integer numWifi;
    /**
     * Maximum total size of the cached media files, in megabytes (1 MB = 1000000 bytes).
     */
    @Nullable
    public final Integer cacheSize;
    /**
     * How long a cached ad stays valid, in seconds.
     */
    @Nullable
    public final Integer ttl;
    /**
     * The share (0..1) of the free disk space the cache may not exceed.
     */
    @Nullable
    public final Float diskPressure;

    /**
     * Values are stored as given, with no range checks. A negative count or a diskPressure above 1
     * is kept.
     */
    public VastCacheConfig(@Nullable Integer numCell, @Nullable Integer numWifi, @Nullable Integer cacheSize,
                           @Nullable Integer ttl, @Nullable Float diskPressure) {
        this.numCell = numCell;
        this.numWifi = numWifi;
        // For example, cacheSize 50 allows 50000000 bytes and ttl 3600 keeps an ad for one hour.
        this.cacheSize = cacheSize;
        this.ttl = ttl;
        this.diskPressure = diskPressure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a VastCacheConfig.
        if (o == null || getClass() != o.getClass()) return false;
        VastCacheConfig that = (VastCacheConfig) o;
        return equal(numCell, that.numCell) && equal(numWifi, that.numWifi) && equal(cacheSize, that.cacheSize)
                && equal(ttl, that.ttl) && equal(diskPressure, that.diskPressure);
    }

    private static boolean equal(@Nullable Object a, @Nullable Object b) {
        // Two nulls are equal, so an unset limit matches an unset limit.
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal configs hash alike. A null
        // field counts as 0.
        int result = numCell != null ? numCell.hashCode() : 0;
        result = 31 * result + (numWifi != null ? numWifi.hashCode() : 0);
        result = 31 * result + (cacheSize != null ? cacheSize.hashCode() : 0);
        result = 31 * result + (ttl != null ? ttl.hashCode() : 0);
        result = 31 * result + (diskPressure != null ? diskPressure.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VastCacheConfig{numCell=" + numCell + ", numWifi=" + numWifi + ", cacheSize=" + cacheSize
                + ", ttl=" + ttl + ", diskPressure=" + diskPressure + '}';
    }
}
