package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.Offer;

import java.util.HashMap;

/**
 * An ad network adapter, the plug-in that AdAdapterFactory creates from the class name that the
 * server's provider config gives. It needs a public constructor without arguments. It reports
 * what its ads do through the Listener.
 */
public interface NetworkWrapper {
    /**
     * The listener is the AdAdapter that wraps this network; every outcome goes through it.
     */
    void setListener(@NonNull Listener listener);

    @NonNull
    String getName();

    /**
     * Whether the SDK keeps this network's content state: its expiry (ttl_s) and whether a shown
     * ad used up its parameters.
     */
    boolean adadapterShouldHandleExpiryAndConsumedState();

    void init(@NonNull Activity activity, @NonNull HashMap<String, String> parameters);

    void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters);

    boolean isAdAvailable();

    void displayAd();

    void resumedAfterAdDisplay();

    /**
     * The network's callbacks, which AdAdapter implements.
     */
    interface Listener {
        void onAdLoaded();

        /**
         * The reason's id is the code sent to the server.
         */
        void onAdFailedToLoad(AdapterLoadError adapterLoadError);

        void onAdDisplayed();

        void onAdFailedToDisplay();

        void onAdSkipped();

        void onAdClicked();

        void onAdCompleted();

        void onRewardedVideoCompleted();

        void onAdClosed();

        void onVastError(int errorCode);

        void onVastReplay();

        void onVastSkip();

        void onVastProgress(int msDuration);

        void onOfferDisplayed(Offer offer);

        void onOfferRejected();

        void onOfferAccepted();

        void onOpenMRaidUrl(String url);

        void sendRequestToBeacon(@NonNull String url);
    }
}
