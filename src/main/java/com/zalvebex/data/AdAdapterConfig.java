/*
 * Holds one ad adapter's settings in final fields. createFromValues builds it from the server's
 * attribute map, and getNetworkParams flattens part of it back into a string map. equals, hashCode
 * and toString all leave out sdkVersion, baseUrl, vastCacheTimeout and initDelay, so two configs
 * that differ only in those four fields are equal. The lists and the map are final references to
 * mutable objects, which the constructor stores as given.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.fusesdk.BuildConfig;
import com.zalvebex.util.HashMapCaster;

import java.util.ArrayList;
import java.util.HashMap;

public class AdAdapterConfig {

    public final int id;
    @NonNull
    public final String className;
    public final boolean isEnabled;
    public final boolean isFuseAd;
    public final boolean isLoggingEnabled;
    public final boolean isServerToServer;
    public final boolean isVast;
    public final boolean isVideo;
    public final boolean isRewarded;
    public final boolean shouldPreload;
    public final int rotateMode;
    public final long closeButtonDelay;
    public final boolean returnToInterstitial;
    public final int rewardTimer;
    public final int backgroundColor;
    @Nullable
    public final String maxVastFileSize;
    public final boolean shouldValidateSchema;
    @Nullable
    public final APIVersion minimumAdapterVersion;
    @Nullable
    public final APIVersion maximumAdapterVersion;
    /**
     * getNetworkParams calls toString on this field, so a null value would throw there.
     */
    public final APIVersion sdkVersion;
    @NonNull
    public final String baseUrl;
    /**
     * This list and the two collections below are never null after construction, because the
     * constructor replaces null with an empty instance.
     */
    @NonNull
    public final ArrayList<APIVersion> blacklistedAdapterVersions;
    @NonNull
    public final ArrayList<APIVersion> blacklistedProviderVersions;
    @NonNull
    public final HashMap<String, String> providerIds;
    public final int timeout;
    /**
     * Read from the "ad_type" attribute.
     */
    public final int mediaType;
    /**
     * showAdTimeout comes from "showad_to", preloadAdTimeout from "checkad_to", and
     * otherLoadingTimeout from "default_to". getNetworkParams exports none of these three.
     */
    public final int showAdTimeout;
    public final int preloadAdTimeout;
    public final int otherLoadingTimeout;
    /**
     * Read from "vast_cache_to" and exported under that same key.
     */
    public final int vastCacheTimeout;
    /**
     * Falls back to -1 when "init_delay" is absent, through the default passed to getInt.
     */
    public final int initDelay;


    public AdAdapterConfig(int id,
                            @NonNull String className,
                            boolean isEnabled,
                            boolean isFuseAd,
                            boolean isLoggingEnabled,
                            boolean isServerToServer,
                            boolean isVast,
                            boolean isVideo,
                            boolean isRewarded,
                            boolean shouldPreload,
                            int rotateMode,
                            long closeButtonDelay,
                            boolean returnToInterstitial,
                            int rewardTimer,
                            int backgroundColor,
                            @Nullable String maxVastFileSize,
                            boolean shouldValidateSchema,
                            @Nullable APIVersion minimumAdapterVersion,
                            @Nullable APIVersion maximumAdapterVersion,
                            @NonNull ArrayList<APIVersion> blacklistedAdapterVersions,
                            @NonNull ArrayList<APIVersion> blacklistedProviderVersions,
                            @Nullable HashMap<String, String> providerIds,
                            int timeout,
                            int mediaType,
                            int showAdTimeout,
                            int preloadAdTimeout,
                            int otherLoadingTimeout,
                            @NonNull APIVersion sdkVersion,
                            @NonNull String baseUrl,
                            int vastCacheTimeout,
                            int initDelay) {
        this.id = id;
        this.className = className;
        this.isEnabled = isEnabled;
        this.isFuseAd = isFuseAd;
        this.isLoggingEnabled = isLoggingEnabled;
        this.isServerToServer = isServerToServer;
        this.isVast = isVast;
        this.isVideo = isVideo;
        this.isRewarded = isRewarded;
        this.shouldPreload = shouldPreload;
        this.rotateMode = rotateMode;
        this.closeButtonDelay = closeButtonDelay;
        this.returnToInterstitial = returnToInterstitial;
        this.rewardTimer = rewardTimer;
        this.backgroundColor = backgroundColor;
        this.maxVastFileSize = maxVastFileSize;
        this.shouldValidateSchema = shouldValidateSchema;
        this.minimumAdapterVersion = minimumAdapterVersion;
        this.maximumAdapterVersion = maximumAdapterVersion;
        this.sdkVersion = sdkVersion;
        this.baseUrl = baseUrl;
        // Null collections become empty ones with capacity 0, so later code can iterate or call
        // equals without null checks. Non-null arguments are stored by reference, so the caller
        // and this config share them. className and baseUrl get no such substitution.
        this.blacklistedAdapterVersions = blacklistedAdapterVersions != null ? blacklistedAdapterVersions : new ArrayList<APIVersion>(0);
        this.blacklistedProviderVersions = blacklistedProviderVersions != null ? blacklistedProviderVersions : new ArrayList<APIVersion>(0);
        this.providerIds = providerIds != null ? providerIds : new HashMap<String, String>(0);
        this.timeout = timeout;
        this.mediaType = mediaType;
        this.showAdTimeout = showAdTimeout;
        this.preloadAdTimeout = preloadAdTimeout;
        this.otherLoadingTimeout = otherLoadingTimeout;
        this.vastCacheTimeout = vastCacheTimeout;
        this.initDelay = initDelay;
    }

    public HashMap<String, String> getNetworkParams() {
        // Copying providerIds keeps the puts below from altering the config's own map. A provider
        // id whose key matches one of the 13 fixed keys added here is overwritten. Fields such as
        // id, className, isEnabled, mediaType, the version bounds, the blacklists and the three
        // other timeouts are not exported.
        HashMap<String, String> networkParams = providerIds != null ? new HashMap<>(providerIds) : new HashMap<String, String>();
        networkParams.put("isVideo", isVideo ? "true" : "false");
        networkParams.put("isRewarded", isRewarded ? "true" : "false");
        networkParams.put("shouldPreload", shouldPreload ? "true" : "false");
        networkParams.put("rewardTimer", Integer.toString(rewardTimer));
        // Colors are written as signed decimal ints; for example, 0xFF000000 becomes "-16777216".
        networkParams.put("backgroundColor", Integer.toString(backgroundColor));
        networkParams.put("rotateMode", Integer.toString(rotateMode));
        networkParams.put("timeout", Integer.toString(timeout));
        networkParams.put("fuse_sdk_version", sdkVersion.toString());
        networkParams.put("closeButtonDelay", Long.toString(closeButtonDelay));
        networkParams.put("shouldValidateSchema", shouldValidateSchema ? "true" : "false");
        networkParams.put("maxFileSize", maxVastFileSize);
        networkParams.put("baseUrl", baseUrl);
        networkParams.put("vast_cache_to", Integer.toString(vastCacheTimeout));
        return networkParams;
    }

    /**
     * Maps the server's short attribute names to fields, such as "pl" to shouldPreload and "cb_ms"
     * to closeButtonDelay. The SDK version is the build's own and does not come from attrs.
     */
    public static AdAdapterConfig createFromValues(@NonNull HashMap<String, String> attrs, @Nullable HashMap<String, String> providerIds) {
        // Arguments must stay in the constructor's exact parameter order. Many neighbouring
        // parameters share a type, so swapping, for example, "showad_to" and "checkad_to" would
        // still compile and silently misassign the values. "abl" fills the blacklisted adapter
        // versions, "pbl" the provider versions, and "rti" returnToInterstitial.
        HashMapCaster map = new HashMapCaster(attrs);
        return new AdAdapterConfig(
                map.getInt("id"),
                map.get("class"),
                map.getBool("enabled"),
                map.getBool("fusead"),
                map.getBool("log"),
                map.getBool("s2s"),
                map.getBool("vast"),
                map.getBool("video"),
                map.getBool("rewarded"),
                map.getBool("pl"),
                map.getInt("rotate"),
                map.getLong("cb_ms"),
                map.getBool("rti"),
                map.getInt("reward_timer"),
                map.getInt("bgc"),
                map.get("max_size"),
                map.getBool("validate_xml"),
                map.getAPIVersion("min_ver"),
                map.getAPIVersion("max_ver"),
                map.getAPIVersions("abl"),
                map.getAPIVersions("pbl"),
                providerIds,
                map.getInt("timeout"),
                map.getInt("ad_type"),
                map.getInt("showad_to"),
                map.getInt("checkad_to"),
                map.getInt("default_to"),
                new APIVersion(BuildConfig.VERSION_NAME),
                map.get("baseurl"),
                map.getInt("vast_cache_to"),
                map.getInt("init_delay", -1)
        );
    }

    /**
     * Compares the primitive fields first, then className and the nullable objects. className is
     * dereferenced directly, relying on its non-null contract.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdAdapterConfig that = (AdAdapterConfig) o;

        if (id != that.id) return false;
        if (isEnabled != that.isEnabled) return false;
        if (isFuseAd != that.isFuseAd) return false;
        if (isLoggingEnabled != that.isLoggingEnabled) return false;
        if (isServerToServer != that.isServerToServer) return false;
        if (isVast != that.isVast) return false;
        if (isVideo != that.isVideo) return false;
        if (isRewarded != that.isRewarded) return false;
        if (shouldPreload != that.shouldPreload) return false;
        if (rotateMode != that.rotateMode) return false;
        if (closeButtonDelay != that.closeButtonDelay) return false;
        if (returnToInterstitial != that.returnToInterstitial) return false;
        if (rewardTimer != that.rewardTimer) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (shouldValidateSchema != that.shouldValidateSchema) return false;
        if (timeout != that.timeout) return false;
        if (mediaType != that.mediaType) return false;
        if (showAdTimeout != that.showAdTimeout) return false;
        if (preloadAdTimeout != that.preloadAdTimeout) return false;
        if (otherLoadingTimeout != that.otherLoadingTimeout) return false;
        if (!className.equals(that.className)) return false;
        if (maxVastFileSize != null ? !maxVastFileSize.equals(that.maxVastFileSize) : that.maxVastFileSize != null)
            return false;
        if (minimumAdapterVersion != null ? !minimumAdapterVersion.equals(that.minimumAdapterVersion) : that.minimumAdapterVersion != null)
            return false;
        if (maximumAdapterVersion != null ? !maximumAdapterVersion.equals(that.maximumAdapterVersion) : that.maximumAdapterVersion != null)
            return false;
        // List equality needs the same versions in the same order, so identical blacklists listed
        // in a different order make the configs unequal. providerIds, below, is compared as a
        // HashMap, where order does not matter.
        if (blacklistedAdapterVersions != null ? !blacklistedAdapterVersions.equals(that.blacklistedAdapterVersions) : that.blacklistedAdapterVersions != null)
            return false;
        if (blacklistedProviderVersions != null ? !blacklistedProviderVersions.equals(that.blacklistedProviderVersions) : that.blacklistedProviderVersions != null)
            return false;
        return providerIds != null ? providerIds.equals(that.providerIds) : that.providerIds == null;

    }

    /**
     * Folds the fields in with the usual multiply-by-31 scheme; int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + className.hashCode();
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + (isFuseAd ? 1 : 0);
        result = 31 * result + (isLoggingEnabled ? 1 : 0);
        result = 31 * result + (isServerToServer ? 1 : 0);
        result = 31 * result + (isVast ? 1 : 0);
        result = 31 * result + (isVideo ? 1 : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (shouldPreload ? 1 : 0);
        result = 31 * result + rotateMode;
        // XOR-ing the high and low halves folds the long into an int, as Long.hashCode does. For
        // 1500 the high half is 0, so this term is 1500.
        result = 31 * result + (int) (closeButtonDelay ^ (closeButtonDelay >>> 32));
        result = 31 * result + (returnToInterstitial ? 1 : 0);
        result = 31 * result + rewardTimer;
        result = 31 * result + backgroundColor;
        result = 31 * result + (maxVastFileSize != null ? maxVastFileSize.hashCode() : 0);
        result = 31 * result + (shouldValidateSchema ? 1 : 0);
        result = 31 * result + (minimumAdapterVersion != null ? minimumAdapterVersion.hashCode() : 0);
        result = 31 * result + (maximumAdapterVersion != null ? maximumAdapterVersion.hashCode() : 0);
        result = 31 * result + (blacklistedAdapterVersions != null ? blacklistedAdapterVersions.hashCode() : 0);
        result = 31 * result + (blacklistedProviderVersions != null ? blacklistedProviderVersions.hashCode() : 0);
        result = 31 * result + (providerIds != null ? providerIds.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + mediaType;
        result = 31 * result + showAdTimeout;
        result = 31 * result + preloadAdTimeout;
        result = 31 * result + otherLoadingTimeout;
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null maxVastFileSize prints as 'null'.
        return "AdAdapterConfig{" +
                "id=" + id +
                ", className='" + className + '\'' +
                ", isEnabled=" + isEnabled +
                ", isFuseAd=" + isFuseAd +
                ", isLoggingEnabled=" + isLoggingEnabled +
                ", isServerToServer=" + isServerToServer +
                ", isVast=" + isVast +
                ", isVideo=" + isVideo +
                ", isRewarded=" + isRewarded +
                ", shouldPreload=" + shouldPreload +
                ", rotateMode=" + rotateMode +
                ", closeButtonDelay=" + closeButtonDelay +
                ", returnToInterstitial=" + returnToInterstitial +
                ", rewardTimer=" + rewardTimer +
                ", backgroundColor=" + backgroundColor +
                ", maxVastFileSize='" + maxVastFileSize + '\'' +
                ", shouldValidateSchema=" + shouldValidateSchema +
                ", minimumAdapterVersion=" + minimumAdapterVersion +
                ", maximumAdapterVersion=" + maximumAdapterVersion +
                ", blacklistedAdapterVersions=" + blacklistedAdapterVersions +
                ", blacklistedProviderVersions=" + blacklistedProviderVersions +
                ", providerIds=" + providerIds +
                ", timeout=" + timeout +
                ", mediaType=" + mediaType +
                ", showAdTimeout=" + showAdTimeout +
                ", preloadAdTimeout=" + preloadAdTimeout +
                ", otherLoadingTimeout=" + otherLoadingTimeout +
                '}';
    }
}
