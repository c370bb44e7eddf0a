package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Offer;

import java.util.HashMap;

/**
 * A network that shows the zone's in-app purchase or virtual goods offer.
 */
public interface OfferBasedNetworkWrapper extends NetworkWrapper {
    /**
     * Either offer may be null; these overloads sit beside the plain loadAd and isAdAvailable of
     * NetworkWrapper.
     */
    void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters,
                @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);

    boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);
}
