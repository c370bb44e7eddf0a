package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.TimestampProvider;

import java.util.HashMap;

/**
 * This class is responsible for taking a display request and
 * - Finding an appropriate ad
 * - Determining if that ad passes frequency capping at the time of display
 * - Creating an AdDisplayRequest for tracking the progress of the display
 */
public class AdDisplayHandler {
    private static final String TAG = "AdDisplayHandler";

    public static final String DEFAULT_PREROLL_ACCEPT   = "Yes please!";
    public static final String DEFAULT_PREROLL_REJECT   = "No thanks";
    public static final String DEFAULT_POSTROLL_CONTINUE = "Continue";

    // If a display request is active for this long it is considered dead and can be replaced.
    public static final long DISPLAY_REQUEST_CONSIDERED_DEAD_MS = 60_000;

    public interface Listener {
        /**
         * Called when a display request finishes, whatever its result.
         */
        void onAdDisplayFinished(@NonNull AdZone adZone, @NonNull AdDisplayOutcome outcome);
        void reportUrlToOpen(@NonNull String url);
        /**
         * Called when Ad has rendered
         */
        void onAdDidDisplay(int adapterId, int mediaType);
    }

    /**
     * Used to track the frequency capping of content.
     */
    public static class FrequencyCapper {
        @NonNull
        final HashMap<String, Integer> mFrequencyCounters = new HashMap<>();

        /**
         * A frequency of N shows on the first call for a zone and then on every Nth call after it.
         *
         * So if frequency is 3 then:
         * - Call one returns true
         * - Calls two and three return false
         * - Call four returns true
         */
        boolean shouldDisplayBasedOnFrequency(@NonNull AdZone zone) {
            // The counter is keyed by zone name, so zones that share a name share one cap.
            Integer counter = mFrequencyCounters.get(zone.name);
            if (counter == null) {
                // The first call starts the counter at the frequency itself, which is always
                // divisible by it, so the first display is always allowed.
                counter = zone.frequency;
            } else {
                counter = counter + 1;
            }
            mFrequencyCounters.put(zone.name, counter);

            //noinspection RedundantIfStatement
            if (counter % zone.frequency == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;

    @NonNull
    private final AdDisplayRequest.Factory mAdDisplayRequestFactory;

    @NonNull
    private final Activity mActivity;

    @NonNull
    private final FrequencyCapper mFrequencyCapper;

    @NonNull
    private final TimestampProvider mTimestampProvider;

    @Nullable
    private Listener mListener;

    @Nullable
    private AdDisplayRequest mCurrentDisplay;

    public AdDisplayHandler(@NonNull Activity activity,
                             @NonNull AdAdapterCollection adAdapterCollection,
                             @NonNull AdDisplayRequest.Factory adDisplayRequestFactory,
                             @NonNull TimestampProvider timestampProvider) {
        this(activity, adAdapterCollection, adDisplayRequestFactory, timestampProvider, new FrequencyCapper());
    }

    public AdDisplayHandler(@NonNull Activity activity,
                             @NonNull AdAdapterCollection adAdapterCollection,
                             @NonNull AdDisplayRequest.Factory adDisplayRequestFactory,
                             @NonNull TimestampProvider timestampProvider,
                             @NonNull FrequencyCapper frequencyCapper) {
        this.mActivity = activity;
        this.mAdAdapterCollection = adAdapterCollection;
        this.mAdDisplayRequestFactory = adDisplayRequestFactory;
        this.mTimestampProvider = timestampProvider;
        this.mFrequencyCapper = frequencyCapper;
    }

    public void displayAd(@NonNull AdZone zone,
                           @Nullable HashMap<String, String> options) {

        // Sanity check to make sure a user didn't call show multiple times (or if library is used
        // in a singleTask and the job was restored)
        if (mCurrentDisplay != null) {
            // A display that started less than 60 000 ms ago blocks a new one. For example, a
            // display started at t=0 blocks until t=60 000.
            if (mTimestampProvider.get() < (mCurrentDisplay.getStartTime() + DISPLAY_REQUEST_CONSIDERED_DEAD_MS)) {
                FuseLog.public_w(TAG, "Tried to display an ad while another display request is active, ignoring");
                return;
            }

            FuseLog.public_w(TAG, "Tried to display an ad while another display request is active. However the request is older than "+DISPLAY_REQUEST_CONSIDERED_DEAD_MS+" ms.\n" +
                    "This could be caused by a singleTask activity in your app or incorrect SDK integration.\n" +
                    "Proceeding with showing a new ad.");

            // Abort the existing display request
            mCurrentDisplay.abort();
        }


        if (!zone.getEnabled()) {
            if (mListener != null) {
                AdDisplayOutcome outcome = new AdDisplayOutcome(mTimestampProvider.get(), new AdDisplayOutcome.Event(0, "ad_failed_to_display", AdDisplayError.ZoneDisabled));
                mListener.onAdDisplayFinished(zone, outcome);
            }
            return;
        }

        // The frequency counter advances only when the zone is enabled. A capped call ends
        // silently with no listener callback.
        if (!mFrequencyCapper.shouldDisplayBasedOnFrequency(zone)) {
            FuseLog.i(TAG, "Ad display blocked due to frequency cap");
            return;
        }

        AdAdapter adAdapter = mAdAdapterCollection.getTopAvailableAdapterForZone(zone);
        if (adAdapter == null) {
            if (mListener != null) {
                AdDisplayOutcome outcome = new AdDisplayOutcome(mTimestampProvider.get(), new AdDisplayOutcome.Event(0, "ad_failed_to_display", AdDisplayError.ZoneNotLoaded));
                mListener.onAdDisplayFinished(zone, outcome);
            }
            return;
        }

        String prerollAcceptText = null;
        String prerollRejectText = null;
        String postrollContinueText = null;
        boolean showPreroll = true;
        boolean showPostroll = true;
        boolean manuallyHandleMRaidClicks = false;
        if (options != null) {
            String handleAdUrls = options.get("FuseSDKOption_HandleAdURLs");
            // Anything other than "true" (case-insensitive), including a missing value, gives
            // false.
            manuallyHandleMRaidClicks = Boolean.parseBoolean(handleAdUrls);

            prerollAcceptText = options.get("FuseRewardedOptionKey_PreRollYesButtonText");
            prerollRejectText = options.get("FuseRewardedOptionKey_PreRollNoButtonText");
            postrollContinueText = options.get("FuseRewardedOptionKey_PostRollContinueButtonText");

            String showPrerollString = options.get("FuseRewardedAdOptionKey_ShowPreRoll");
            // A missing option means show. Any value other than "true" hides it.
            showPreroll = showPrerollString == null || showPrerollString.equalsIgnoreCase("true");

            String showPostrollString = options.get("FuseRewardedAdOptionKey_ShowPostRoll");
            showPostroll = showPostrollString == null || showPostrollString.equalsIgnoreCase("true");
        }

        //if there is no values for the texts set the default values
        if (prerollAcceptText == null) {
            prerollAcceptText = DEFAULT_PREROLL_ACCEPT;
        }
        if (prerollRejectText == null) {
            prerollRejectText = DEFAULT_PREROLL_REJECT;
        }
        if (postrollContinueText == null){
            postrollContinueText = DEFAULT_POSTROLL_CONTINUE;
        }

        boolean isRewardedAdapter = adAdapter.isRewarded();

        // Parse background color value
        Integer containerBackgroundColor = null;
        if (options != null) {
            try {
                // parseInt throws NumberFormatException on null, so a missing or non-numeric
                // colour leaves the value null.
                containerBackgroundColor = Integer.parseInt(options.get("FuseSDKOption_ContainerBackgroundColor"));
            } catch (NumberFormatException e) {

            }
        }

        mCurrentDisplay = mAdDisplayRequestFactory.create(adAdapter,
                zone,
                isRewardedAdapter && showPreroll, prerollAcceptText, prerollRejectText, //Preroll options
                isRewardedAdapter && showPostroll, postrollContinueText, //Postroll options
                manuallyHandleMRaidClicks,
                containerBackgroundColor,
                this);

        // Display immediately
        mCurrentDisplay.display(mActivity, mTimestampProvider.get());
    }

    // Callback from AdDisplayRequest
    public void onAdDisplayFinished(@NonNull AdDisplayRequest adDisplayRequest,
                                     @NonNull AdDisplayOutcome outcome) {

        // An aborted request that was replaced leaves the newer one current.
        if (adDisplayRequest == mCurrentDisplay) {
            mCurrentDisplay = null;
        }

        if (mListener == null) return;

        mListener.onAdDisplayFinished(adDisplayRequest.getAdZone(), outcome);
    }

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    public void reportUrlToOpen(@NonNull String url) {
        if (mListener != null) {
            mListener.reportUrlToOpen(url);
        }
    }

    public void onAdDidDisplay(@NonNull AdDisplayRequest adDisplayRequest, int adapterID, int mediaType) {
        // Callbacks from a request that is no longer current, such as one that was replaced, are
        // dropped.
        if (adDisplayRequest == mCurrentDisplay) {
            if (mListener != null) {
                mListener.onAdDidDisplay(adapterID, mediaType);
            }
        }
    }
}
