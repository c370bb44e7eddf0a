/*
 * Stand-in for an offer network's adapter (an OfferBasedNetworkWrapper), since no offer network
 * can be had here. It loads when the zone has an offer, the in-app purchase one first, and, when
 * shown, reports that the offer was displayed and accepted and the ad closed.
 */
package com.zalvebex.stubs.networks;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.adapters.OfferBasedNetworkWrapper;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.Offer;

import java.util.HashMap;

public class StandInOfferNetwork extends StandInNetwork implements OfferBasedNetworkWrapper {
    @Nullable
    private Offer mOffer;

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> parameters,
                       @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer) {
        mParameters = parameters;
        mOffer = iapOffer != null ? iapOffer : virtualGoodsOffer;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = mOffer != null;
                if (mLoaded) {
                    mListener.onAdLoaded();
                } else {
                    mListener.onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
                }
            }
        });
    }

    @Override
    public boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer) {
        return mLoaded && (iapOffer != null || virtualGoodsOffer != null);
    }

    @Override
    protected void watch() {
        mListener.onOfferDisplayed(mOffer);
        mListener.onAdDisplayed();
        mListener.onOfferAccepted();
        mListener.onAdClosed();
    }
}
