/*
 * Stand-in for a third-party ad network's adapter (a plain NetworkWrapper), since no ad network
 * can be had here. It loads when its parameters name an ad unit and, when shown, reports what a
 * user's full watch would: displayed, its beacons, a click on its URL, completed, the reward for a
 * rewarded one, closed.
 */
package com.zalvebex.stubs.networks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.zalvebex.ads.adapters.NetworkWrapper;
import com.zalvebex.ads.model.AdapterLoadError;

import java.util.HashMap;
import java.util.Map;

public class StandInNetwork implements NetworkWrapper {
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected Listener mListener;
    protected HashMap<String, String> mParameters = new HashMap<>();
    protected boolean mLoaded;

    @Override
    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean adadapterShouldHandleExpiryAndConsumedState() {
        return false;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> parameters) {
        mParameters = parameters;
    }

    /**
     * Whether the parameters are enough to load an ad.
     */
    protected boolean canLoad(@NonNull HashMap<String, String> parameters) {
        String unit = parameters.get("ad_unit");
        return unit != null && unit.length() > 0;
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull final HashMap<String, String> parameters) {
        mParameters = parameters;
        final boolean loaded = canLoad(parameters);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = loaded;
                if (loaded) {
                    mListener.onAdLoaded();
                } else {
                    mListener.onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
                }
            }
        });
    }

    @Override
    public boolean isAdAvailable() {
        return mLoaded;
    }

    @Override
    public void displayAd() {
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        });
    }

    /**
     * What the network reports while a user watches the whole ad.
     */
    protected void watch() {
        mListener.onAdDisplayed();
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            if (entry.getKey().startsWith("beacon-")) {
                mListener.sendRequestToBeacon(entry.getValue());
            }
        }
        String clickUrl = mParameters.get("click_url");
        if (clickUrl != null) {
            mListener.onAdClicked();
            mListener.onOpenMRaidUrl(clickUrl);
        }
        mListener.onAdCompleted();
        if ("true".equals(mParameters.get("isRewarded"))) {
            mListener.onRewardedVideoCompleted();
        }
        mListener.onAdClosed();
    }

    @Override
    public void resumedAfterAdDisplay() {
    }
}
