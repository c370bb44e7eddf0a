package com.zalvebex.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One VAST tag from the server's ad body and the settings it is parsed, cached and shown with.
 */
public class ModelParsingInfo {
    public final int providerId;
    /**
     * Either the VAST document itself or an http(s) URL that serves it.
     */
    @NonNull
    public final String xmlOrUrl;
    /**
     * When set, every document in the chain, wrappers included, must also pass VastTagParserTask's
     * structural check. The root must be named VAST either way.
     */
    public final boolean shouldValidate;
    @Nullable
    public final String serveId;
    @Nullable
    public final Integer campaignId;
    /**
     * Seconds the cached ad stays valid; null uses the cache config's ttl.
     */
    @Nullable
    public final Integer ttl;
    public final boolean shouldShowPostroll;
    @Nullable
    public final String endCardScript;
    @Nullable
    public final String callToAction;
    /**
     * Milliseconds before the close button shows; -1 when not set.
     */
    public final int closeButtonDelay;
    /**
     * Milliseconds allowed for fetching the tag (and its wrappers); non-positive means the default.
     */
    public final long processingTimeout;

    /**
     * Every field is final and set only here, so one instance describes one tag unchanged for its
     * whole life.
     */
    public ModelParsingInfo(int providerId, @NonNull String xmlOrUrl, boolean shouldValidate, @Nullable String serveId,
                            @Nullable Integer campaignId, @Nullable Integer ttl, boolean shouldShowPostroll,
                            @Nullable String endCardScript, @Nullable String callToAction, int closeButtonDelay,
                            long processingTimeout) {
        this.providerId = providerId;
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidate = shouldValidate;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.ttl = ttl;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endCardScript = endCardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;
        this.processingTimeout = processingTimeout;
    }

    @Override
    public String toString() {
        // The tag may be a whole document, so only its start is printed.
        String tag = xmlOrUrl.length() > 100 ? xmlOrUrl.substring(0, 100) + "..." : xmlOrUrl;
        // Only the presence of endCardScript is printed, so a whole script never fills the log.
        return "ModelParsingInfo{providerId=" + providerId + ", xmlOrUrl='" + tag + '\'' + ", shouldValidate=" + shouldValidate
                + ", serveId='" + serveId + '\'' + ", campaignId=" + campaignId + ", ttl=" + ttl
                + ", shouldShowPostroll=" + shouldShowPostroll + ", endCardScript=" + (endCardScript != null ? "set" : "null")
                + ", callToAction='" + callToAction + '\'' + ", closeButtonDelay=" + closeButtonDelay
                + ", processingTimeout=" + processingTimeout + '}';
    }
}
