/*
 * Wraps one ad network behind a common load, availability and display flow. load initialises the
 * network on first use, then refuses content that has expired or, for networks that leave that
 * state to the adapter, has been consumed. display marks content consumed, and updateParameters
 * rebuilds the parameter map, clears both states and restarts the ExpiryTimer from the ttl. The
 * ExpiryTimer flags expiry from its own thread and tells the ExpiryListener. Network callbacks
 * arrive on this object as NetworkWrapper.Listener and are passed on, when set, to the
 * LoadListener from the last load or the DisplayListener from the last display.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ActivityProvider;
import com.zalvebex.ads.adapters.NetworkWrapper;
import com.zalvebex.ads.adapters.NetworkWrapperFuseInternal;
import com.zalvebex.ads.adapters.OfferBasedNetworkWrapper;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Offer;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps a single ad network: keeps its parameters, tracks the expired and
 * consumed state of its content and forwards the network's callbacks to the
 * load and display listeners.
 */
public class AdAdapter implements NetworkWrapper.Listener {
    /**
     * Public and assigned in the full constructor, which also makes this adapter its owner; the
     * no-argument constructor leaves it null.
     */
    @Nullable
    public ExpiryTimer expiryTimer;
    @Nullable
    private final NetworkWrapper network;
    /**
     * Replaced on each load call; network load callbacks go to whichever listener the latest load
     * set.
     */
    private LoadListener loadListener;
    /**
     * Set only by a display call that passes the availability check, so display callbacks before
     * any such call are dropped.
     */
    private DisplayListener displayListener;
    /**
     * Network settings from the config plus an is_tablet entry, extended by updateParameters; this
     * map is what init and loadAd receive.
     */
    private HashMap<String, String> parameters;
    @Nullable
    private DebugListener debugListener;
    @Nullable
    private ExpiryListener expiryListener;
    @Nullable
    private final AdAdapterConfig config;

    @Nullable
    private final String tag;
    private final int id;

    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;
    @NonNull
    private final ActivityProvider activityProvider;
    private final int mediaType;

    /**
     * Taken from the network once at construction; when true, the adapter itself enforces the
     * consumed rule in load and the ttl in updateParameters.
     */
    private final boolean shouldHandleExpiryAndConsumedState;

    /**
     * Set true by display and cleared by updateParameters or setIsConsumed.
     */
    private boolean fuseAdConsumed = false;

    /**
     * Written from the Timer thread in onContentExpired and from the caller's thread elsewhere.
     */
    private volatile boolean isExpired;
    private boolean mIsTablet = false;
    /**
     * Set once the network has been initialised with an activity; before that, isAdAvailable
     * reports false.
     */
    private boolean initialized = false;
    private int initDelay;

    public AdAdapter(@NonNull AdAdapterConfig config, @NonNull final NetworkWrapper network,
                     @NonNull final ActivityProvider activityProvider,
                     @NonNull ExpiryTimer expiryTimer) {
        this.activityProvider = activityProvider;
        this.id = config.id;
        this.config = config;
        // Must come after config is assigned, since getBaseParameters reads the config's network
        // params.
        parameters = getBaseParameters();
        this.network = network;
        // Registers this adapter as the network's listener while the constructor is still running,
        // so the network can call back before the remaining fields are set.
        network.setListener(this);
        this.tag = "AdAdapter-" + network.getName();
        this.shouldHandleExpiryAndConsumedState = network.adadapterShouldHandleExpiryAndConsumedState();
        this.showAdTimeout = config.showAdTimeout;
        this.preloadAdTimeout = config.preloadAdTimeout;
        this.otherLoadingTimeout = config.otherLoadingTimeout;
        this.mediaType = config.mediaType;
        this.expiryTimer = expiryTimer;
        // Links the timer back to this adapter so its task can call onContentExpired.
        this.expiryTimer.setOwner(this);
        this.initDelay = config.initDelay;
        this.isExpired = false;
    }

    /**
     * Fills the final fields with fixed values and leaves network, config, activity provider,
     * parameters and expiry timer null. On such an instance, only members that touch none of these
     * can be called.
     */
    AdAdapter() {
        this.id = 1;
        this.config = null;
        this.network = null;
        this.tag = null;
        this.showAdTimeout = 1;
        this.preloadAdTimeout = 1;
        this.otherLoadingTimeout = 1;
        this.activityProvider = null;
        this.mediaType = 1;
        this.shouldHandleExpiryAndConsumedState = false;
    }

    public void initNetwork() {
        Activity activity = activityProvider.get();
        // Returning before initialized is set means a later call, once an activity exists, can
        // still initialise the network.
        if (activity == null) {
            FuseLog.w(tag, "Could not init as no valid activity found");
            return;
        }
        // Keeps the network from being initialised twice; the debug listener hears about it before
        // network.init runs.
        if (!initialized) {
            initialized = true;
            if (debugListener != null) {
                debugListener.onAdapterWillInitialize(this);
            }
            network.init(activity, parameters);
        }
    }

    public boolean isRewarded() {
        return config.isRewarded;
    }

    public int getTimeoutForLoadReason(LoadReason loadReason) {
        // Preload and Show each have their own timeout; every other reason shares
        // otherLoadingTimeout.
        switch (loadReason) {
            case Preload:
                return preloadAdTimeout;
            case Show:
                return showAdTimeout;
            default:
                return otherLoadingTimeout;
        }
    }

    public void resumedAfterAdDisplay() {
        network.resumedAfterAdDisplay();
    }

    public void load(@NonNull LoadListener loadingListener, @NonNull AdZone zone) {
        // Initialises lazily on the first load; this does nothing if the network is already
        // initialised or no activity is available.
        initNetwork();
        // Stored before any check so that the failure callbacks below reach this listener.
        loadListener = loadingListener;
        Activity activity = activityProvider.get();
        if (activity == null) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_ACTIVITY);
            return;
        }

        boolean isOfferBased = network instanceof OfferBasedNetworkWrapper;

        // Checked for every network. The consumed check below applies only when the adapter
        // handles that state and the network is not offer based.
        if (isExpired()) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            FuseLog.d(tag, "Tried to load but ad parameters have expired");
            return;
        }

        if (shouldHandleExpiryAndConsumedState && fuseAdConsumed && !isOfferBased) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
            FuseLog.d(tag, "Tried to load but ad parameters have been consumed");
            return;
        }

        // Offer based networks also receive the zone's in-app purchase and virtual goods offers.
        if (isOfferBased) {
            ((OfferBasedNetworkWrapper) network).loadAd(activity, parameters, zone.IAPOfferObject, zone.virtualGoodsOfferObject);
        } else {
            network.loadAd(activity, parameters);
        }
    }

    public void setIsConsumed(boolean consumed) {
        fuseAdConsumed = consumed;
    }

    /**
     * The consumed state is only tracked for networks that leave expiry and consumed state
     * handling to the adapter. Their parameters count as consumed once an ad has been
     * displayed, until new parameters are set.
     *
     * @return whether the current parameters have been used up
     */
    public boolean isConsumed() {
        if (!shouldHandleExpiryAndConsumedState) return false;
        return fuseAdConsumed;
    }

    /**
     * The expired state is set once the content's ttl has passed and cleared when new
     * parameters are set.
     *
     * @return whether the ad content has expired
     */
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * Runs on the ExpiryTimer's thread, and so does the expiry listener call.
     */
    public void onContentExpired(long ttl) {
        isExpired = true;
        if (expiryListener != null) {
            expiryListener.onContentExpired(this, ttl);
        }
    }

    /**
     * Checks whether new ad parameters have to be requested before loading, because the network
     * needs VAST content or the current parameters are expired, consumed or invalid.
     * @return needsNewParameters
     */

    public boolean fuseAdNeedsNewParameters() {
        // A need for VAST content forces a new request regardless of the adapter's own state.
        if (network instanceof NetworkWrapperFuseInternal
                && ((NetworkWrapperFuseInternal) network).getNeedsVastContent()) {
            return true;
        }

        // Networks that handle their own expiry and consumed state never ask for new parameters
        // here, apart from the VAST case above.
        if (!shouldHandleExpiryAndConsumedState) return false;
        // Any network for which the adapter handles expiry and consumed state is cast here, so it
        // must be a NetworkWrapperFuseInternal or this throws ClassCastException.
        NetworkWrapperFuseInternal fuseNetwork = (NetworkWrapperFuseInternal) network;

        // Content the network already holds takes precedence over the flags below, so a loaded ad
        // needs no new parameters even if it is expired or consumed.
        if (initialized && network.isAdAvailable()) {
            return false;
        }

        if (isExpired()) {
            return true;
        }

        if (isConsumed()) {
            return true;
        }

        // With fresh, unused content, the network decides from the parameter map itself.
        return !fuseNetwork.verifyParameters(parameters);
    }

    public void display(@NonNull AdZone adZone, @NonNull Activity activity,
                        @NonNull DisplayListener listener) {
        // Rejects null with IllegalArgumentException despite the annotation.
        if (listener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        }

        // When no ad is available, the listener gets NetworkError directly and is not stored, so
        // no later network callback reaches it.
        if (!isAdAvailable(adZone)) {
            listener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(tag, "Display requested for network : " + network.toString()
                    + " which is not reporting ad available.  This shouldn't happen"
                    + " and will almost certainly fail to display");
            return;
        }

        // The listener is stored before displayAd so that callbacks during display reach it. The
        // expiry timer stops so content cannot be flagged expired while showing, and consumed is
        // set after the call.
        displayListener = listener;
        expiryTimer.stopTimer();
        network.displayAd();
        fuseAdConsumed = true;
    }

    public void updateParameters(@NonNull AdAdapterParameters params) {
        // New parameters always clear expiry, even for networks whose expiry the adapter doesn't
        // handle.
        isExpired = false;
        if (shouldHandleExpiryAndConsumedState) {
            String ttls = params.values.get("ttl_s");
            if (ttls != null) {
                try {
                    // ttl_s is in seconds and may be fractional: "2.5" gives 2.5 * 1000 = 2500 ms.
                    // A value of zero or less starts no timer and leaves any running timer as it
                    // is; unparseable text stops the timer.
                    final long ttl = (long) (Float.parseFloat(ttls) * 1000.0f);

                    if (ttl > 0) {
                        expiryTimer.startTimer(ttl);
                    }
                } catch (NumberFormatException ex) {
                    FuseLog.e(tag, "Could not parse ttl value: " + ttls);
                    this.expiryTimer.stopTimer();
                }
            } else {
                // Without a ttl_s entry, the content never expires through the timer.
                expiryTimer.stopTimer();
            }
        }

        // Rebuilt from the base rather than merged into the old map, so keys from earlier
        // parameters don't carry over. Entries in params.values replace base entries with the same
        // key, is_tablet included.
        parameters = getBaseParameters();
        parameters.putAll(params.values);

        for (String key : params.beacons.keySet()) {
            // Each beacon is stored under its key with a beacon- prefix; for example, key start
            // becomes beacon-start.
            parameters.put("beacon-" + key, params.beacons.get(key));
        }

        String script = params.endCard.get("script");
        if (script != null) {
            parameters.put("endcard_script", script);
        }

        // Fresh parameters count as unused.
        fuseAdConsumed = false;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("(");
        // Gives the id in parentheses, then a space and the network name; for example, id 7 yields
        // (7) followed by the name.
        builder.append(id).append(") ")
                .append(network.getName());

        return builder.toString();
    }

    public boolean isAdAvailable(@NonNull AdZone adZone) {
        // Never available before initNetwork has run with an activity, and expired content is
        // never reported available.
        if (!initialized) {
            return false;
        }

        boolean isOfferBased = network instanceof OfferBasedNetworkWrapper;

        if (isOfferBased) {
            return !isExpired() && ((OfferBasedNetworkWrapper) network).isAdAvailable(
                    adZone.IAPOfferObject,
                    adZone.virtualGoodsOfferObject);
        } else {
            return !isExpired() && network.isAdAvailable();
        }

    }

    @Nullable
    public Integer getAssetId() {
        // Returns null when asset_id is absent or not a whole number, such as 12a or 3.0;
        // getCampaignId below works the same way with campaign_id.
        try {
            final String rawAssetId = parameters.get("asset_id");
            if (rawAssetId == null) {
                return null;
            }

            return Integer.parseInt(rawAssetId);
        } catch (Exception ex) {
            return null;
        }
    }

    @Nullable
    public Integer getCampaignId() {
        try {
            final String rawCampaignId = parameters.get("campaign_id");
            if (rawCampaignId == null) {
                return null;
            }

            return Integer.parseInt(rawCampaignId);
        } catch (Exception ex) {
            return null;
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    public boolean isVideo() {
        return config.isVideo;
    }

    @NonNull
    public String getName() {
        return network.getName();
    }

    public void setExpiryListener(@Nullable ExpiryListener listener) {
        this.expiryListener = listener;
    }

    public void setIsTablet(boolean isTablet) {
        mIsTablet = isTablet;
        // Also written into the current map, and getBaseParameters reads the field, so the flag
        // survives the next updateParameters.
        parameters.put("is_tablet", String.valueOf(isTablet));
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public HashMap<String, String> getBaseParameters() {
        // Copied into a new map, so later puts don't change the config's map.
        HashMap<String, String> params = new HashMap<>(config.getNetworkParams());
        params.put("is_tablet", String.valueOf(isTablet()));
        return params;
    }

    public int getInitDelay() {
        return initDelay;
    }

    public void setDebugListener(@Nullable DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    /**
     * Each network callback from here down logs, then forwards to the matching listener when one
     * is set, and is dropped when none is.
     */
    public void onAdLoaded() {
        FuseLog.v(tag, "Ad Cached");
        if (loadListener != null) {
            loadListener.onAdLoaded(this);
        }
    }

    public void onAdFailedToLoad(AdapterLoadError adapterLoadError) {
        FuseLog.v(tag, "Ad Failed To Load: " + adapterLoadError.name());
        if (loadListener != null) {
            loadListener.onAdFailedToLoad(this, adapterLoadError);
        }
    }

    public void onAdDisplayed() {
        FuseLog.v(tag, "Ad Displayed");
        if (displayListener != null) {
            displayListener.onAdDisplayed(this);
        }
    }

    public void onAdFailedToDisplay() {
        FuseLog.v(tag, "Ad Failed To Display");
        if (displayListener != null) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    public void onAdSkipped() {
        FuseLog.v(tag, "Ad Skipped");
        if (displayListener != null) {
            displayListener.onAdSkipped(this);
        }
    }

    public void onAdClicked() {
        FuseLog.v(tag, "Ad Clicked");
        if (displayListener != null) {
            displayListener.onAdClicked(this);
        }
    }

    public void onAdCompleted() {
        FuseLog.v(tag, "Ad Completed");
        if (displayListener != null) {
            displayListener.onAdCompleted(this);
        }
    }

    public void onRewardedVideoCompleted() {
        FuseLog.v(tag, "Ad Rewarded Completed");
        if (displayListener != null) {
            displayListener.onRewardedVideoCompleted(this);
        }
    }

    public void onAdClosed() {
        FuseLog.v(tag, "Ad Closed");
        if (displayListener != null) {
            displayListener.onAdClosed(this);
        }
    }

    /**
     * Unlike the other callbacks, this one goes to both the display and the load listener,
     * whichever are set.
     */
    public void onVastError(int errorCode) {
        FuseLog.v(tag, "Vast Error: " + errorCode);
        if (displayListener != null) {
            displayListener.onVastError(this, errorCode);
        }

        if (loadListener != null) {
            loadListener.onVastError(this, errorCode);
        }
    }

    public void onVastReplay() {
        FuseLog.v(tag, "Vast Replay");
        if (displayListener != null) {
            displayListener.onVastReplay(this);
        }
    }

    public void onVastSkip() {
        FuseLog.v(tag, "Vast Skip");
        if (displayListener != null) {
            displayListener.onVastSkip(this);
        }
    }

    public void onVastProgress(int msDuration) {
        FuseLog.v(tag, "Vast Progress");
        if (displayListener != null) {
            displayListener.onVastProgress(this, msDuration);
        }
    }

    public void onOfferDisplayed(Offer offer) {
        FuseLog.v(tag, "Offer Displayed");
        if (displayListener != null) {
            displayListener.onOfferDisplayed(offer);
        }
    }

    public void onOfferRejected() {
        FuseLog.v(tag, "Offer Rejected");
        if (displayListener != null) {
            displayListener.onOfferRejected();
        }
    }

    public void onOfferAccepted() {
        FuseLog.v(tag, "Offer Accepted");
        if (displayListener != null) {
            displayListener.onOfferAccepted();
        }
    }

    public void onOpenMRaidUrl(String url) {
        FuseLog.v(tag, "Mraid URL open: " + url);
        if (displayListener != null) {
            displayListener.onOpenMRaidUrl(url);
        }
    }

    public void sendRequestToBeacon(@NonNull String url) {
        FuseLog.v(tag, "Sending beacon: " + url);
        if (displayListener != null) {
            displayListener.sendRequestToBeacon(url);
        }
    }

    public int getID() {
        return id;
    }

    public interface LoadListener {
        void onAdLoaded(@NonNull AdAdapter adAdapter);

        void onAdFailedToLoad(
                @NonNull AdAdapter adAdapter,
                @NonNull AdapterLoadError adapterLoadError);

        void onVastError(@NonNull AdAdapter adAdapter, int code);
    }

    public interface DisplayListener {
        void onAdDisplayed(AdAdapter adAdapter);

        void onAdFailedToDisplay(AdAdapter adAdapter, AdDisplayError adDisplayError);

        void onAdSkipped(AdAdapter adAdapter);

        void onAdClicked(AdAdapter adAdapter);

        void onAdCompleted(AdAdapter adAdapter);

        void onRewardedVideoCompleted(AdAdapter adAdapter);

        void onAdClosed(AdAdapter adAdapter);

        void onVastError(AdAdapter adAdapter, int code);

        void onVastReplay(AdAdapter adAdapter);

        void onVastSkip(AdAdapter adAdapter);

        void onVastProgress(AdAdapter adAdapter, int msDuration);

        void onOfferDisplayed(Offer offer);

        void onOfferAccepted();

        void onOfferRejected();

        void onOpenMRaidUrl(@NonNull String url);

        void sendRequestToBeacon(@NonNull String url);
    }

    public interface DebugListener {
        void onAdapterWillInitialize(@NonNull AdAdapter adAdapter);
    }

    public interface ExpiryListener {
        void onContentExpired(@NonNull AdAdapter adAdapter, long expiryMS);
    }

    /**
     * Holds at most one pending expiry; each start replaces the previous timer.
     */
    public static class ExpiryTimer {

        @Nullable
        private Timer timer;
        @Nullable
        public AdAdapter owner = null;

        public void setOwner(@NonNull AdAdapter owner) {
            this.owner = owner;
        }

        public void startTimer(final long expiryMS) {
            // Cancels the earlier timer so only the newest ttl can fire.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
            }

            // A new Timer is created on each start, because a cancelled Timer cannot schedule
            // again.
            final Timer timer = new Timer();
            this.timer = timer;

            // The task cancels the local Timer it was scheduled on, not the field, so a newer
            // timer is unaffected.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs once, so its thread ends with it.
                    timer.cancel();
                    // With no owner, the timer still runs out but no adapter is told.
                    if (owner != null) {
                        owner.onContentExpired(expiryMS);
                    }
                }
            }, expiryMS);

            // Reads the owner's name, so owner must be set before startTimer is called or this
            // throws NullPointerException.
            FuseLog.v("ExpiryTimer", owner.getName() + " <- content will expire in " + expiryMS + "ms");
        }

        /**
         * Only clears the field when no timer is running; the owner is never told of a stopped
         * timer.
         */
        public void stopTimer() {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
            }

            this.timer = null;
        }
    }
}
