/*
 * Coordinates ad zones from loading through display to reporting to the server. Public calls
 * resolve a zone name through AdZoneCollection, which never returns null, and pass the zone to
 * AdLoader to load it or to AdDisplayHandler to show it. Those collaborators call back into this
 * object through the listener interfaces it registers for in the constructor. Load results are
 * reported per adapter and per zone to the API and the FuseSDKListener, and display outcomes
 * become a series of timestamped API events. Both paths can end in fetchAdConfigs, which requests
 * fresh configs and can reload the zone. A zone queued by displayZoneIfLoadedWithinTimeout is
 * shown automatically if its load finishes within 15 seconds.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.IAPOfferInfo;
import com.zalvebex.RewardedInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.Response;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Offer;
import com.zalvebex.data.Reward;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.ISessionTimestampProvider;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.StringUtil;
import com.zalvebex.util.TimezoneInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Manages state for ads, including loading, displaying and reporting.
 * Delegates loading and display responsibility to other classes.
 */
public class AdManager implements AdLoader.Listener, AdDisplayHandler.Listener, AdAdapterCollection.Listener {
    private static final String TAG = AdManager.class.getSimpleName();

    /**
     * Debug hook called after a zone loads successfully, with the zone name and the ID of the top
     * available adapter; no call is made if no adapter is available at that moment.
     */
    public interface DebugListener {
        void onProviderDidLoad(@NonNull String zoneName, int adapterID);
    }

    @NonNull
    private final AdZoneCollection mAdZoneCollection;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdLoader mAdLoader;
    @NonNull
    private final AdDisplayHandler mAdDisplayHandler;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    @NonNull
    private final API mApi;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;
    @NonNull
    private final ISessionTimestampProvider mSessionTimestampProvider;

    /**
     * Account ID sent with reward_earned reports; it stays null until setRewardedVideoUserID is
     * called, and null is then passed to the API.
     */
    @Nullable
    /*package*/ String mRewardedAccountId;
    // constants
    private static final int quickLoadTimeoutMS = 15000;
    /**
     * Decides whether a closed, non-aborted ad reloads its zone after the config fetch; it starts
     * true and is only ever cleared, by disableAutoLoadOnAdClose.
     */
    private boolean mShouldLoadAfterClose = true;

    /**
     * The three queue fields are set together by displayZoneIfLoadedWithinTimeout and cleared
     * together by displayZone, so one queueing triggers at most one automatic display.
     */
    @Nullable
    /*package*/ String mQueuedZone;
    @Nullable
    /*package*/ HashMap<String, String> mQueuedOptions;
    @Nullable
    /*package*/ Date mQueueUntil;

    /**
     * Null means no debug callbacks are made.
     */
    @Nullable
    private DebugListener debugListener = null;

    public AdManager(@NonNull AdZoneCollection adZoneCollection,
                     @NonNull AdAdapterCollection adAdapterCollection, @NonNull AdLoader loader,
                     @NonNull AdDisplayHandler adDisplayHandler, @NonNull DeviceInfo deviceInfo, @NonNull OrientationProvider orientationProvider,
                     @NonNull TimezoneInfo timezoneInfo, @NonNull FuseSDKListener listener,
                     @NonNull API api, @NonNull AdBodyRequestManager adBodyRequestManager, @NonNull ISessionTimestampProvider sessionTimestampProvider) {
        mAdZoneCollection = adZoneCollection;

        mAdAdapterCollection = adAdapterCollection;
        // Registering as listener on the adapter collection, the loader and the display handler
        // routes their callbacks to the listener methods below.
        mAdAdapterCollection.setListener(this);

        mApi = api;

        mAdLoader = loader;
        mAdLoader.setListener(this);

        mAdDisplayHandler = adDisplayHandler;
        mAdDisplayHandler.setListener(this);

        mListener = listener;
        mOrientationProvider = orientationProvider;
        mTimezoneInfo = timezoneInfo;
        mDeviceInfo = deviceInfo;
        mAdBodyRequestManager = adBodyRequestManager;
        mSessionTimestampProvider = sessionTimestampProvider;
    }

    public void setDebugListener(DebugListener listener) {
        this.debugListener = listener;
    }

    /**
     * The name goes through AdZoneCollection.get, so null or an unknown name loads the stored
     * default zone, or a fresh empty default zone if none is stored.
     */
    public void loadZone(@Nullable String zoneName, @NonNull LoadReason reason) {
        FuseLog.d(TAG, "Downloading zone: " + zoneName + ", reason: " + reason.name());
        AdZone adZone = mAdZoneCollection.get(zoneName);
        mAdLoader.loadZone(adZone, reason);
    }

    /**
     * Clears any pending queued display first, so a later load of the queued zone will not show a
     * second ad; this also applies when called from checkAdDisplayQueuedAdsWithZone.
     */
    public void displayZone(@Nullable String zoneName, @Nullable HashMap<String, String> options) {
        mQueuedZone = null;
        mQueuedOptions = null;
        mQueueUntil = null;

        FuseLog.i(TAG, "Display: " + zoneName);
        AdZone adZone = mAdZoneCollection.get(zoneName);
        mAdDisplayHandler.displayAd(adZone, options);
    }

    /**
     * Queues the zone for display, so that it is shown automatically if an ad for it
     * finishes loading before the queue timeout runs out.
     */
    public void displayZoneIfLoadedWithinTimeout(@Nullable String zoneName, @Nullable HashMap<String, String> options) {
        // The collection lowercases names on lookup, so this resolves to the same zone as a null
        // name passed to get.
        if (zoneName == null) {
            zoneName = "DEFAULT";
        }
        mQueuedZone = zoneName;
        mQueuedOptions = options;
        Date queueUntil = new Date();
        // The deadline is now plus 15000 ms; e.g. queued at 100000 it expires at 115000, and a
        // load finishing at 114999 still triggers the display.
        queueUntil.setTime(queueUntil.getTime() + quickLoadTimeoutMS); // offset by timeout time
        mQueueUntil = queueUntil;

        FuseLog.d(TAG, "Queueing zone: " + zoneName + " if loaded within " + (quickLoadTimeoutMS / 1000) + " seconds, will display automatically");
    }

    /**
     * Automatically displays the ads this AdManager object has queued,
     * if the given zone is the queued zone and the queue has not yet timed out.
     *
     * @param adZone An ad zone that just finished loading
     */
    /*package*/
    void checkAdDisplayQueuedAdsWithZone(@NonNull AdZone adZone) {
        // immediately check the loaded zone against our queued zone
        AdZone queuedZone = mAdZoneCollection.get(mQueuedZone);
        // This is a reference comparison, so it matches only when both lookups return the same
        // AdZone instance; an unknown queued name therefore matches a loaded stored default zone,
        // but two freshly built empty default zones never match.
        if (queuedZone == adZone) { // queued zone and loaded zone are the same!
            // next, make sure we already called display ads
            if (mQueueUntil != null) {
                // A queue past its deadline is not cleared here; it is ignored and gets reset by
                // the next displayZone call or queueing call.
                Date now = new Date();

                // is this zone still within the queue timeout?
                if (now.before(mQueueUntil)) {
                    FuseLog.d(TAG, "Automatically displaying ads for queued zone: " + mQueuedZone);
                    displayZone(mQueuedZone, mQueuedOptions);
                }
            }
        }
    }


    /**
     * Checks if an ad for the given zone is currently loaded
     */
    public boolean isAdAvailable(@Nullable String zoneName) {
        AdZone zone = mAdZoneCollection.get(zoneName);
        // A disabled zone is reported as unavailable without asking the adapters.
        if (!zone.getEnabled()) {
            return false;
        }
        // The zone counts as available when any adapter currently has an ad for it; null means
        // none does.
        AdAdapter adapter = mAdAdapterCollection.getTopAvailableAdapterForZone(zone);
        return adapter != null;
    }

    /**
     * AdLoader.Listener
     */
    @Override
    public void didFinishLoadingAdZone(@NonNull AdZone adZone, @NonNull AdLoadResult result) {
        FuseLog.d(TAG, "Downloading Finished: " + adZone + " | " + result);
        // The listener hears about availability before any reporting; the third argument is always
        // 0 here.
        mListener.adAvailabilityResponse(result.adDidLoad, adZone.name, 0);

        if (result.adDidLoad && debugListener != null) {
            AdAdapter adapter = mAdAdapterCollection.getTopAvailableAdapterForZone(adZone);
            if (adapter != null) {
                debugListener.onProviderDidLoad(adZone.name, adapter.getID());
            }
        }

        for (AdapterLoadResult adapterResult : result.providerResults) {
            int requestDuration = adapterResult.duration;
            // Absolute adapter start minus session start; e.g. a zone load started at 50000, an
            // adapter started 200 ms later and a session begun at 40000 give 10200.
            long sinceSession = result.startTime + adapterResult.relativeStartTime - mSessionTimestampProvider.getSessionTimestampMS();

            if (adapterResult.relativeStartTime >= 0) // only report requests that were actually started
            {
                mApi.adapterLoadRequested(adapterResult.id, adZone.id, adapterResult.relativeStartTime, null);
            }
            // A loaded adapter reports its waterfall position and the whole waterfall as CSV,
            // along with duration and session offset.
            if (adapterResult.didLoad) {
                mApi.adapterLoadSuccess(adapterResult.id, adZone.id, adZone.waterfall.positionOfProvider(adapterResult.id), adZone.waterfall.asCsvString(), requestDuration, sinceSession, null);
            } else if (adapterResult.error != null) {
                // Fill, timeout, adapter, unrecognized and cache errors are reported as load
                // failures. Missing activity and invalid parameters mean the adapter could not try
                // to load. Any other error, or a failure with no error, sends nothing.
                switch (adapterResult.error) {
                    case PROVIDER_NO_FILL:
                    case PROVIDER_TIMED_OUT:
                    case PROVIDER_ADAPTER_ERROR:
                    case PROVIDER_UNRECOGNIZED:
                    case VIDEO_NOT_CACHED: {
                        int position = adZone.waterfall.positionOfProvider(adapterResult.id);
                        mApi.adapterLoadFail(adapterResult.id, adZone.id, position, adZone.waterfall.asCsvString(), requestDuration, sinceSession, adapterResult.error.id, null);
                    }
                    break;
                    case PROVIDER_NO_ACTIVITY:
                    case INVALID_PARAMETERS:
                        mApi.adapterNotReadyToLoad(adapterResult.id, adZone.id, adapterResult.duration, null);
                        break;
                    default:
                        break;
                }
            }
        }

        // The zone-level offset uses only the zone start time, unlike the per-adapter offset
        // above, which adds the adapter's relative start.
        long sinceSession = result.startTime - mSessionTimestampProvider.getSessionTimestampMS();
        if (result.adDidLoad) {
            mApi.checkAdSuccess(adZone.id, adZone.waterfall.asCsvString(), result.duration, sinceSession, null);
        } else {
            // A failed result with no error is reported with the CHECKAD_UNDEFINED code.
            int errorID = result.error != null ? result.error.id : FuseCheckAdError.CHECKAD_UNDEFINED.id;
            mApi.checkAdFail(adZone.id, adZone.waterfall.asCsvString(), result.duration, sinceSession, errorID, null);
            // fetch fresh ad configs after a failed check, without auto-loading
            fetchAdConfigs(adZone, null, false);
        }

        // Runs last, so a queued display starts only after the availability callback and all load
        // reports have been sent.
        checkAdDisplayQueuedAdsWithZone(adZone);
    }

    /**
     * Convenience method for checking result of calling outcome.getEventTimestamp(eventType) which do not have to check for null
     *
     * @param eventType The event type to fetch
     * @return A timestamp or -1
     */
    private static long getEventTimestamp(@NonNull AdDisplayOutcome outcome, @NonNull String eventType) {
        Long val = outcome.getEventTimestamp(eventType);
        // A missing event gives -1, and callers still add that to the display start time.
        return val != null ? val : -1;
    }

    /**
     * Convenience method for checking result of calling outcome.getEventTimestamp(eventType, index) which do not have to check for null
     *
     * @param eventType The event type to fetch
     * @param index     The index of the event type to fetch
     * @return A timestamp or -1
     */
    private static long getEventTimestamp(@NonNull AdDisplayOutcome outcome, @NonNull String eventType, int index) {
        // Indexed variant for event types that can be recorded several times, such as the vast_*
        // events.
        Long val = outcome.getEventTimestamp(eventType, index);
        return val != null ? val : -1;
    }


    /**
     * AdDisplayHandler.Listener
     */
    @Override
    public void onAdDisplayFinished(@NonNull AdZone adZone, @NonNull AdDisplayOutcome outcome) {
        FuseLog.i(TAG, "Ad Display Finished");

        // The adapter ID may be null; every API report below needs it, so each branch checks it
        // before reporting.
        Integer adapterID = outcome.getAdapterId();
        long displayStartTime = outcome.getStartTime();
        boolean notAborted = !outcome.didAbortAd();
        boolean hasPrerolls = outcome.getEventCount("preroll_shown") > 0;
        boolean didReactToPreroll = outcome.getEventCount("preroll_accepted") + outcome.getEventCount("preroll_rejected") > 0;
        // If a preroll was shown but neither accepted nor rejected, the ad went away during the
        // preroll; no reports are sent, but adWillClose and the config fetch at the end still run
        // if the ad was not aborted.
        boolean destroyedDuringPreroll = hasPrerolls && !didReactToPreroll;

        if (destroyedDuringPreroll) {
            FuseLog.i(TAG, "Ad was destroyed during preroll");
        } else if (outcome.didShowAd()) {
            if (adapterID == null) {
                FuseLog.e(TAG, "Trying to report ad completion event but adapter id is unknown");
                // Returning here also skips adWillClose and fetchAdConfigs at the end of the
                // method.
                return;
            }
            Offer offer = outcome.getOffer();
            Integer contentID = offer != null ? offer.id : null;
            Integer assetID = outcome.getAssetId();
            Integer campaignID = outcome.getCampaignId();

            long ts = getEventTimestamp(outcome, "ad_displayed");
            // Session offset of the display start; e.g. a display at 90000 in a session begun at
            // 60000 gives 30000.
            long sinceSession = displayStartTime - mSessionTimestampProvider.getSessionTimestampMS();
            // Event timestamps are offsets from the display start, so displayStartTime + ts gives the
            // absolute time, e.g. start 1000000 with offset 2500 gives 1002500.
            mApi.adDisplayed(adapterID, adZone.id, contentID, assetID, campaignID, adZone.waterfall.positionOfProvider(adapterID), adZone.waterfall.asCsvString(), ts, sinceSession, displayStartTime + ts, null);

            // preroll accepted event
            if (outcome.getEventCount("preroll_accepted") > 0) {
                ts = getEventTimestamp(outcome, "preroll_accepted");
                mApi.rewardAccepted(adapterID, adZone.id, ts, displayStartTime + ts, null);
            }

            if (offer != null) {
                if (outcome.getEventCount("offer_displayed") > 0) {
                    ts = getEventTimestamp(outcome, "offer_displayed");
                    mApi.offerViewed(adapterID, adZone.id, offer.id, offer.contentId, ts, displayStartTime + ts, null);
                }
            }

            // now report what happened after the ad was shown
            ts = getEventTimestamp(outcome, "ad_clicked");
            // The click timestamp is read before this check, so it is -1 when no ad_clicked event
            // exists, but it is sent only when didClickAd is true.
            if (outcome.didClickAd()) {
                mApi.adClicked(adapterID, adZone.id, ts, outcome.getAssetId(), outcome.getCampaignId(), displayStartTime + ts, null);
            }
            // vast report rules
            int count;
            int value;
            count = outcome.getEventCount("vast_progress");
            // Each recorded vast_progress event is sent separately with its context value and
            // absolute time; the error, skip and replay loops below follow the same pattern, and
            // skip and replay send no value.
            for (int i = 0; i < count; ++i) {
                ts = getEventTimestamp(outcome, "vast_progress", i);
                value = outcome.getEventContext("vast_progress", i);
                mApi.vastProgress(adapterID, value, displayStartTime + ts, null);
            }
            count = outcome.getEventCount("vast_error");
            for (int i = 0; i < count; ++i) {
                ts = getEventTimestamp(outcome, "vast_error", i);
                value = outcome.getEventContext("vast_error", i);
                mApi.vastError(adapterID, value, displayStartTime + ts, null);
            }
            count = outcome.getEventCount("vast_skip");
            for (int i = 0; i < count; ++i) {
                ts = getEventTimestamp(outcome, "vast_skip", i);
                mApi.vastSkip(adapterID, displayStartTime + ts, null);
            }
            count = outcome.getEventCount("vast_replay");
            for (int i = 0; i < count; ++i) {
                ts = getEventTimestamp(outcome, "vast_replay", i);
                mApi.vastReplay(adapterID, displayStartTime + ts, null);
            }

            if (offer != null && outcome.getEventCount("offer_accepted") > 0) {
                ts = getEventTimestamp(outcome, "offer_accepted");
                mApi.offerAccepted(adapterID, adZone.id, offer.id, offer.contentId, ts, displayStartTime + ts, null);
                Object offerInfo = offer.getInfo();
                // offer_accepted is reported even for an aborted ad, but the listener hears of the
                // acceptance only when the ad was not aborted.
                if (notAborted) {
                    if (offerInfo instanceof IAPOfferInfo) {
                        mListener.IAPOfferAcceptedWithObject((IAPOfferInfo) offerInfo);
                    } else {
                        // Any info that is not an IAPOfferInfo is cast to VGOfferInfo, so an
                        // offer's info has to be one of these two types.
                        mListener.virtualGoodsOfferAcceptedWithObject((VGOfferInfo) offerInfo);
                    }
                }
            }
            if (offer != null && outcome.getEventCount("offer_rejected") > 0) {
                ts = getEventTimestamp(outcome, "offer_rejected");
                mApi.offerRejected(adapterID, adZone.id, offer.id, offer.contentId, ts, displayStartTime + ts, null);
            }
            // ad is watched
            if (outcome.wasVideoAd()) {
                // Only video ads get a completion report: completed ones send ad_completed, and
                // all others are reported as skipped using the ad_skipped time.
                if (outcome.didCompleteAd()) {
                    ts = getEventTimestamp(outcome, "ad_completed");
                    mApi.adCompleted(adapterID, adZone.id, ts, displayStartTime + ts, null);
                } else {
                    ts = getEventTimestamp(outcome, "ad_skipped");
                    mApi.adSkipped(adapterID, adZone.id, ts, displayStartTime + ts, null);
                }
            }

            // A reward reaches the listener and the API only if the ad was not aborted and the
            // zone has a reward object; the listener is called before the report is sent.
            if (outcome.didEarnReward() && notAborted) {
                Reward reward = adZone.rewardedObject;
                if (reward != null) {
                    RewardedInfo rewardObj = reward.getInfo();

                    mListener.rewardedAdCompleteWithObject(rewardObj);
                    ts = getEventTimestamp(outcome, "reward_earned");
                    mApi.rewardEarned(adapterID, adZone.id, ts, mRewardedAccountId, rewardObj.rewardItemId, rewardObj.rewardAmount, displayStartTime + ts, null);
                }
            }

            if (outcome.getEventCount("ad_closed") > 0) {
                ts = getEventTimestamp(outcome, "ad_closed");
                mApi.adClosed(adapterID, adZone.id, ts, displayStartTime + ts, null);
            }
        } else {
            long sinceSession = displayStartTime - mSessionTimestampProvider.getSessionTimestampMS();
            // A rejected preroll is reported as a decline rather than a display failure; without a
            // known adapter nothing is sent to the API, and the listener is not told either.
            if (outcome.getEventCount("preroll_rejected") > 0) {
                if (adapterID != null) {
                    long ts = getEventTimestamp(outcome, "preroll_rejected");
                    mListener.adDeclined();
                    mApi.rewardDeclined(adapterID, adZone.id, ts, displayStartTime + ts, null);
                }
            } else {
                // The listener is told about a display failure even when the adapter is unknown;
                // only the API report needs the ID.
                mListener.adFailedToDisplay();
                if (adapterID != null) {
                    AdDisplayError error = outcome.getError();

                    long ts = getEventTimestamp(outcome, "ad_failed_to_display");
                    // The error code is the AdDisplayError ordinal, or 0 when no error was
                    // recorded.
                    mApi.adDisplayFailed(adapterID, adZone.id, adZone.waterfall.positionOfProvider(adapterID), adZone.waterfall.asCsvString(), ts, sinceSession, error == null ? 0 : error.ordinal(), displayStartTime + ts, null);
                }
            }
        }

        // Aborted ads skip both the close notification and the refresh; otherwise the zone reloads
        // after the fetch only while auto-load on close is still enabled.
        if (notAborted) {
            // notify the listener and refresh the ad configs
            mListener.adWillClose();
            fetchAdConfigs(adZone, adapterID, mShouldLoadAfterClose);
        }
    }

    /*package*/
    void fetchAdConfigs(@NonNull AdZone adZone, @Nullable Integer adapterID, final boolean autoLoad) {
        // Requests fresh configs for the zone and, when autoLoad is set, reloads the zone once the
        // request completes or fails.
        DeviceInfo.Rect visibleWindowSize = mDeviceInfo.getVisibleWindowSize();

        int[] adapterIDs = mAdAdapterCollection.getAdapterIdsRequiringContent();
        // The adapter that just displayed is appended if it is not already listed; e.g. adapters
        // [3, 5] needing content plus adapter 7 give [3, 5, 7], sent as "3,5,7", while adapter 5
        // leaves [3, 5] unchanged.
        if (adapterID != null) {
            boolean alreadyListed = false;
            for (int id : adapterIDs) {
                if (id == adapterID) {
                    alreadyListed = true;
                    break;
                }
            }
            if (!alreadyListed) {
                int[] newArray = Arrays.copyOf(adapterIDs, adapterIDs.length + 1);
                newArray[newArray.length - 1] = adapterID;
                adapterIDs = newArray;
            }
        }

        // An empty list is sent as -1; e.g. no adapters needing content and a null adapter ID give
        // needList "-1".
        String needList = "-1";
        if (adapterIDs.length > 0) {
            needList = StringUtil.join(adapterIDs, ",");
        }

        mApi.getAds(adZone.name, needList, mOrientationProvider.getOrientation(),
                mTimezoneInfo.getTimezoneAbbreviation(), Integer.toString(mTimezoneInfo.getTimezoneOffset()),
                visibleWindowSize.height, visibleWindowSize.width, visibleWindowSize.top, visibleWindowSize.bottom,
                mDeviceInfo.getScreenScale(), mDeviceInfo.isConnectedToWifi(), new Action.ActionListener<AdManager>(this) {
                    @Override
                    public void onActionRequestCompleted(AdManager object, Response response) {
                        // The callback works through the AdManager it is handed, while adZone and
                        // autoLoad are captured from the enclosing call.
                        if (autoLoad) {
                            object.loadZone(adZone.name, LoadReason.Other);
                        }
                        // The server may override the next body request delay; without one it
                        // waits the default delay.
                        int delayMs = AdBodyRequestManager.DEFAULT_DELAY_MS;
                        // Only a successful request schedules a body request; the failure callback
                        // below only reloads.
                        if (response.autoFetchAdsDelay != null) {
                            delayMs = response.autoFetchAdsDelay;
                        }
                        mAdBodyRequestManager.postRequest(delayMs);
                    }

                    @Override
                    public void onActionRequestFailed(AdManager object, @NonNull FuseError error) {
                        // A failed config request still reloads when autoLoad is set, but it
                        // schedules no body request.
                        if (autoLoad) {
                            object.loadZone(adZone.name, LoadReason.Other);
                        }
                    }
                });
    }

    /**
     * AdDisplayHandler.Listener
     */
    @Override
    public void reportUrlToOpen(@NonNull String url) {
        // Click URLs from the display handler are passed straight to the SDK listener.
        mListener.handleAdClickWithUrl(url);
    }

    @Override
    public void onAdDidDisplay(int adapterId, int mediaType) {
        mListener.adDidShow(adapterId, mediaType);
    }

    /**
     * Data Getters
     */
    public boolean zoneHasReward(@Nullable String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID); // may be a completely default zone
        return zone.rewardedObject != null;
    }

    @Nullable
    public RewardedInfo getRewardedInfo(@Nullable String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        // Unknown names fall back to the default zone, so this can return the default zone's
        // reward info.
        if (zone.rewardedObject != null) {
            return zone.rewardedObject.getInfo();
        }
        return null;
    }

    public boolean zoneHasIAPOffer(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        return zone.IAPOfferObject != null;
    }

    public boolean zoneHasVirtualGoodsOffer(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        return zone.virtualGoodsOfferObject != null;
    }

    /**
     * Get the info specifying a purchasable product for the specified ad zone.
     *
     * @param zoneID the name of the ad zone
     * @return the info specifying the IAP purchasable product
     */
    @Nullable
    public IAPOfferInfo getIAPOfferInfo(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        // The cast assumes that the IAP offer's info is an IAPOfferInfo.
        return zone.IAPOfferObject != null ? (IAPOfferInfo) zone.IAPOfferObject.getInfo() : null;
    }

    /**
     * Get the info specifying a purchasable virtual good reward for the specified ad zone.
     *
     * @param zoneID the name of the ad zone
     * @return the info specifying the virtual goods purchasable reward
     */
    @Nullable
    public VGOfferInfo getVirtualGoodsOfferInfo(String zoneID) {
        AdZone zone = mAdZoneCollection.get(zoneID);
        // The cast assumes that the virtual goods offer's info is a VGOfferInfo.
        return zone.virtualGoodsOfferObject != null ? (VGOfferInfo) zone.virtualGoodsOfferObject.getInfo() : null;
    }

    public void setRewardedVideoUserID(String rewardedVideoUserID) {
        // Used only as the account ID in reward_earned reports.
        mRewardedAccountId = rewardedVideoUserID;
    }

    @Override
    public void onContentExpired(int adapterId, long check_ad_time, long expired_content_ttl) {
        // Both times are divided by 1000 with truncation, e.g. 125999 becomes 125, and the TTL is
        // then narrowed to int; the second argument is always an empty string.
        mApi.contentExpired(adapterId, "", check_ad_time / 1000, (int) (expired_content_ttl / 1000), null);
    }

    public void disableAutoLoadOnAdClose() {
        // One-way switch; no method here sets it back to true.
        mShouldLoadAfterClose = false;
    }
}
