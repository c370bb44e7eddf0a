package com.zalvebex.api;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.api.Action.ActionListener;
import com.zalvebex.api.Action.Params;
import com.mopub.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the API for the Fuse Mediation SDK with functions for the reporting actions to the Fuse Powered server.
 */
public class API extends APIBase {
    public API(@NonNull Context context, @NonNull RequestBuilder requestBuilder) {
        super(context, requestBuilder);
    }

    /**
     * Constructor with explicitly supplied dependencies.
     *
     * @param context        the application's context.
     * @param requestQueue   the request queue to use for all network calls.
     * @param requestBuilder an instance of a RequestBuilder.
     * @param handler        the Handler to use to schedule timed actions.
     * @param actionBlocker  the action blocker to use to track minimal delay between actions.
     */
    public API(@NonNull Context context, @NonNull RequestQueue requestQueue, @NonNull RequestBuilder requestBuilder,
               @NonNull Handler handler, @NonNull final ActionBlocker actionBlocker) {
        super(context, requestQueue, requestBuilder, handler, actionBlocker);
    }

    /**
     * Initialize a new session.
     *
     * @param deviceBuildUser          the build user name of the device
     * @param deviceModel              the model of the device
     * @param deviceSDKLevel           the Android SDK version of the device
     * @param deviceHardwareName       the hardware name of the device
     * @param localeCountry            the country of the device locale
     * @param localeLanguage           the language of the device locale
     * @param orientation              the device orientation
     * @param timezone                 the time zone the device is using
     * @param timezoneOffset           the time offset from GMT
     * @param windowHeight             height
     * @param windowWidth              width
     * @param windowTopOffset          The top offset from the Window manager's size.
     * @param windowBottomOffset       The bottom offset from the Window manager's size.
     * @param isConnectedToWifi        Whether the device is connected to Wifi or not.
     * @param isJailbroken             Whether the device has been 'jail broken',
     *                                 Android OS rooted or has been compromised in some way to circumvent standard authorisation and security models.
     * @param encryptionBroken         Whether the device or the os on it has been compromised.
     * @param latitude                 The most recently known latitude or <b>null</b> if not available.
     * @param longitude                The most recently known longitude or <b>null</b> if not available.
     * @param locationAccuracy         The horizontal accuracy of the location or <b>null</b> if not available.
     * @param screenScale              The resolution scale setting.
     * @param optOut                   Whether the device has opted out of interaction with the server.
     * @param networkCarrier           the telecommunications provider
     * @param gameBundleId             the app name [package name]
     * @param androidID                the android ID for the device
     * @param listener                 the listener for processing responses from this action.
     */
    public void startSession(@Nullable String deviceBuildUser, @Nullable String deviceModel, @Nullable String deviceSDKLevel,
                             @Nullable String deviceHardwareName, @Nullable String localeCountry, @Nullable String localeLanguage,
                             int orientation, @Nullable String timezone, @Nullable String timezoneOffset, int windowHeight, int windowWidth,
                             int windowTopOffset, int windowBottomOffset, boolean isConnectedToWifi, boolean isJailbroken,
                             boolean encryptionBroken, @Nullable Double latitude, @Nullable Double longitude, @Nullable Double locationAccuracy,
                             double screenScale, boolean optOut, @Nullable String networkCarrier, @NonNull String gameBundleId,
                             @NonNull String androidID, @Nullable ActionListener listener) {
        // Keys are added only for non-null arguments, so a missing value is left out of the
        // payload entirely rather than sent as a JSON null. The server has to treat each optional
        // key as possibly absent.
        Params obj = new Params();
        if (deviceBuildUser != null) {
            obj.put("name", deviceBuildUser);
        }
        if (deviceModel != null) {
            obj.put("model", deviceModel);
        }
        if (deviceSDKLevel != null) {
            obj.put("sysver", deviceSDKLevel);
        }
        if (deviceHardwareName != null) {
            obj.put("machine", deviceHardwareName);
        }
        if (localeCountry != null) {
            obj.put("country", localeCountry);
        }
        if (localeLanguage != null) {
            obj.put("language", localeLanguage);
        }
        // Orientation and the window geometry are primitives, so they are always sent. A zero here
        // is a real value, not a marker for "unknown".
        obj.put("o", orientation);
        if (timezone != null) {
            obj.put("tz", timezone);
        }
        if (timezoneOffset != null) {
            obj.put("tzo", timezoneOffset);
        }
        // The short keys "h", "w", "t" and "b" are part of the wire format that the server reads.
        obj.put("h", windowHeight);
        obj.put("w", windowWidth);
        obj.put("t", windowTopOffset);
        obj.put("b", windowBottomOffset);
        obj.put("wifi", isConnectedToWifi);
        obj.put("jb", isJailbroken);
        obj.put("e", encryptionBroken);
        // Latitude, longitude and accuracy are boxed so that an unknown location is omitted.
        // resumeSession takes primitives instead and always sends them.
        if (latitude != null) {
            obj.put("lat", latitude);
        }
        if (longitude != null) {
            obj.put("lon", longitude);
        }
        if (locationAccuracy != null) {
            obj.put("ha", locationAccuracy);
        }
        obj.put("scale", screenScale);
        obj.put("opt_out", optOut);
        if (networkCarrier != null) {
            obj.put("carrier", networkCarrier);
        }
        // The bundle id and the Android id are declared non-null and are put without a check, so
        // every session start carries both.
        obj.put("bundle", gameBundleId);
        obj.put("android_id", androidID);
        // Each public method builds a fresh Params and wraps it in one Action of a fixed
        // ActionType. The ActionType, not the method name, decides how the request is routed.
        Action action = new Action(ActionType.SESSION_START, obj, listener);
        postAction(action);
    }

    /**
     * Get an ad.
     *
     * @param currentZoneName    the name of the zone attempting to be retrieved from server.
     * @param neededProviders    a comma separated list of the ad sources needed.
     * @param orientation        device orientation
     * @param timezone           the time zone the device is using.
     * @param timezoneOffset     the time offset from GMT.
     * @param windowHeight       the height of the window
     * @param windowWidth        the width of the window
     * @param windowTopOffset    The top offset from the Window manager's size.
     * @param windowBottomOffset The bottom offset from the Window manager's size.
     * @param screenScale        The scaling factor for <b>windowHeight</b> and <b>windowWidth</b>.
     * @param isConnectedToWifi  Whether the device is connected to Wifi or not.
     * @param listener           the listener to use for processing the result of the action.
     */
    public void getAds(@NonNull String currentZoneName, @NonNull String neededProviders, int orientation, @NonNull String timezone,
                       @NonNull String timezoneOffset, int windowHeight, int windowWidth, int windowTopOffset, int windowBottomOffset,
                       double screenScale, boolean isConnectedToWifi, @Nullable ActionListener listener) {
        // Unlike startSession, every field here is required and there is no null filtering, so
        // callers must supply the time zone strings.
        Params obj = new Params();
        obj.put("zone_name", currentZoneName);
        // "need" is a single comma-separated string, for example "1,4,7". It is passed through
        // unchanged, so the caller formats it.
        obj.put("need", neededProviders);
        obj.put("o", orientation);
        obj.put("tz", timezone);
        obj.put("tzo", timezoneOffset);
        obj.put("h", windowHeight);
        obj.put("w", windowWidth);
        obj.put("t", windowTopOffset);
        obj.put("b", windowBottomOffset);
        obj.put("scale", screenScale);
        obj.put("wifi", isConnectedToWifi);
        Action action = new Action(ActionType.GET_AD, obj, listener);
        postAction(action);
    }

    /**
     * Request the body of any ad(s) retrieved by <b>getAds</b>.
     *
     * @param orientation       device orientation
     * @param timezone          the time zone the device is using.
     * @param timezoneOffset    the time offset from GMT.
     * @param windowHeight      the height of the window
     * @param windowWidth       the width of the window
     * @param windowTopOffset   The top offset from the Window manager's size.
     * @param windowBottomOffset The bottom offset from the Window manager's size.
     * @param isConnectedToWifi Whether the device is connected to Wifi or not.
     * @param listener          the listener to use for processing the result of the action.
     */
    public void requestAdBodies(int orientation, @NonNull String timezone, @NonNull String timezoneOffset,
                                int windowHeight, int windowWidth, int windowTopOffset, int windowBottomOffset,
                                boolean isConnectedToWifi, @Nullable ActionListener listener) {
        // This carries the same device and window fields as getAds but no zone name, scale or
        // providers.
        Params obj = new Params();
        obj.put("o", orientation);
        obj.put("tz", timezone);
        obj.put("tzo", timezoneOffset);
        obj.put("h", windowHeight);
        obj.put("w", windowWidth);
        obj.put("t", windowTopOffset);
        obj.put("b", windowBottomOffset);
        obj.put("wifi", isConnectedToWifi);
        Action action = new Action(ActionType.REQUEST_AD_BODY, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when an ad is clicked in the app.
     *
     * @param adapterId             the id of the adapter that was used
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param assetId               the id of the video or image player
     * @param campaignId            the id of the campaign previously used for this ad
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void adClicked(int adapterId, int adZoneId, long timeFromAdRequestMS, @Nullable Integer assetId, @Nullable Integer campaignId, long timestamp, @Nullable ActionListener listener) {
        // "ad_network" carries the adapter id as an int.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        // The zone id is sent as given; the parameter docs use -1 for an unknown zone.
        obj.put("zone_id", adZoneId);
        // The millisecond delta is converted to fractional seconds with float division. For
        // example, 1500 ms becomes 1.5 and 250 ms becomes 0.25. A float holds about 7 significant
        // digits, so deltas above roughly 16,777,216 ms (about 4.6 hours) lose their last digits.
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        if (assetId != null) {
            obj.put("asset_id", assetId);
        }
        if (campaignId != null) {
            obj.put("campaign_id", campaignId);
        }
        // The timestamp is sent as the long that was passed in; no unit conversion happens here.
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.NETWORK_AD_CLICK, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when a Ad is completed in the app (when a ad is seen until the last frame).
     *
     * @param adapterId             the id of the adapter that was used
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void adCompleted(int adapterId, int adZoneId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        // The same ms-to-seconds float conversion as adClicked: 3000 ms is sent as 3.0.
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.NETWORK_AD_COMPLETE, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when a Ad is skipped in the app.
     *
     * @param adapterId             the id of the adapter that was used
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void adSkipped(int adapterId, int adZoneId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        // A skip is reported with the same fields as a completion and differs only in its
        // ActionType.
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.NETWORK_VIDEO_SKIP, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when an ad is displayed in the app.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param offerId               the id of the offer contained in the ad
     * @param assetId               the id of the video or image player
     * @param campaignId            the id of the campaign previously used for this ad
     * @param waterfallPosition     the position (index) of this waterfall provider
     * @param waterfall             the comma delimited (or single) waterfall
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param timeFromSessionRequestMS the time delta from session to ad viewed in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void adDisplayed(int adapterId, int adZoneId, @Nullable Integer offerId, @Nullable Integer assetId,
                            @Nullable Integer campaignId, int waterfallPosition, @NonNull String waterfall,
                            long timeFromAdRequestMS, long timeFromSessionRequestMS, long timestamp, @Nullable ActionListener listener) {
        // Offer, asset and campaign ids are optional and are omitted when null. The zone and
        // waterfall fields are always present.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        if (offerId != null) {
            obj.put("offer_id", offerId);
        }
        if (assetId != null) {
            obj.put("asset_id", assetId);
        }
        if (campaignId != null) {
            obj.put("campaign_id", campaignId);
        }
        // The waterfall position is an index into the comma-delimited waterfall string sent next
        // to it. For example, position 1 with "3,5,9" refers to the entry 5, assuming a zero-based
        // index.
        obj.put("waterfall_position", waterfallPosition);
        obj.put("waterfall", waterfall);
        // Unlike adClicked, the delays here are sent as raw milliseconds under "t_action" and
        // "t_session", not as "seconds". 1500 ms stays 1500.
        obj.put("t_action", timeFromAdRequestMS);
        obj.put("t_session", timeFromSessionRequestMS);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.NETWORK_AD_VIEW, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when a Ad display has failed in the app.
     *
     * @param adapterId             the id of the adapter that was used
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param waterfallPosition     the position (index) of this waterfall provider
     * @param waterfall             the comma delimited (or single) waterfall
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param timeFromSessionRequestMS the time delta from session to ad viewed in milliseconds
     * @param error                 the error code returned from the ad network
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void adDisplayFailed(int adapterId, int adZoneId, int waterfallPosition, @NonNull String waterfall,
                                long timeFromAdRequestMS, long timeFromSessionRequestMS, int error, long timestamp, @Nullable ActionListener listener) {
        // This mirrors adDisplayed without the optional ids and adds the network's integer error
        // code.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("waterfall_position", waterfallPosition);
        obj.put("waterfall", waterfall);
        obj.put("t_action", timeFromAdRequestMS);
        obj.put("t_session", timeFromSessionRequestMS);
        // The error code is passed through as reported by the ad network and is not mapped to any
        // local set.
        obj.put("error", error);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.NETWORK_AD_VIEW_FAILED, obj, listener);
        postAction(action);
    }

    /**
     * Reporting that the check ad call (to see if a ad is available) was successful.
     *
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param waterfall             the comma delimited (or single) waterfall
     * @param timeFromAdRequestMS  time delta from ad requests to check ad in milliseconds.
     * @param timeFromSessionRequestMS the time delta from session to ad viewed in milliseconds
     *  @param listener              the listener to use for processing the result of the action
     */
    public void checkAdSuccess(int adZoneId, @NonNull String waterfall, long timeFromAdRequestMS, long timeFromSessionRequestMS, @Nullable ActionListener listener) {
        // No adapter id is sent, because a check-ad result applies to the whole waterfall of the
        // zone.
        Params obj = new Params();
        obj.put("zone_id", adZoneId);
        obj.put("waterfall", waterfall);
        // Raw milliseconds, matching the other waterfall-related actions.
        obj.put("t_action", timeFromAdRequestMS);
        obj.put("t_session", timeFromSessionRequestMS);
        Action action = new Action(ActionType.NETWORK_CHECKAD_SUCCESS, obj, listener);
        postAction(action);
    }

    /**
     * Reporting that the check ad call (to see if a ad is available) failed.
     *
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param waterfall             the comma delimited (or single) waterfall
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param timeFromSessionRequestMS the time delta from session to ad viewed in milliseconds
     * @param error                 the error code returned from the ad network
     * @param listener              the listener to use for processing the result of the action
     */
    public void checkAdFail(int adZoneId, @NonNull String waterfall, long timeFromAdRequestMS, long timeFromSessionRequestMS, int error, @Nullable ActionListener listener) {
        // This matches checkAdSuccess plus an "error" field; the two differ in ActionType.
        Params obj = new Params();
        obj.put("zone_id", adZoneId);
        obj.put("waterfall", waterfall);
        obj.put("t_action", timeFromAdRequestMS);
        obj.put("t_session", timeFromSessionRequestMS);
        obj.put("error", error);
        Action action = new Action(ActionType.NETWORK_CHECKAD_FAIL, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when the ad has successfully loaded.
     *
     * @param adapterId             the id of the adapter that was used
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param waterfallPosition     the position (index) of this waterfall provider
     * @param waterfall             the comma delimited (or single) waterfall
     * @param timeFromAdRequestMS  time delta from ad requests to ads loaded in milliseconds.
     * @param timeFromSessionRequestMS the time delta from session to ad viewed in milliseconds
     * @param listener              the listener to use for processing the result of the action
     */
    public void adapterLoadSuccess(int adapterId, int adZoneId, int waterfallPosition, @NonNull String waterfall,
                                   long timeFromAdRequestMS, long timeFromSessionRequestMS, @Nullable ActionListener listener) {
        // This carries the same key set as adDisplayFailed minus "error" and "timestamp".
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("waterfall_position", waterfallPosition);
        obj.put("waterfall", waterfall);
        obj.put("t_action", timeFromAdRequestMS);
        obj.put("t_session", timeFromSessionRequestMS);
        Action action = new Action(ActionType.NETWORK_PROVIDER_LOADED, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when the ad has failed to load.
     *
     * @param adapterId             the id of the adapter that was used
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param waterfallPosition     the position (index) of this waterfall provider
     * @param waterfall             the comma delimited (or single) waterfall
     * @param timeFromAdRequestMS  time delta from ad requests to ad viewed in milliseconds
     * @param timeFromSessionRequestMS the time delta from session to ad viewed in milliseconds
     * @param error                 the error code returned from the ad network
     * @param listener              the listener to use for processing the result of the action
     */
    public void adapterLoadFail(int adapterId, int adZoneId, int waterfallPosition, @NonNull String waterfall,
                                long timeFromAdRequestMS, long timeFromSessionRequestMS, int error, @Nullable ActionListener listener) {
        // The same keys as adapterLoadSuccess plus "error", reported under a different ActionType.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("waterfall_position", waterfallPosition);
        obj.put("waterfall", waterfall);
        obj.put("t_action", timeFromAdRequestMS);
        obj.put("t_session", timeFromSessionRequestMS);
        obj.put("error", error);
        Action action = new Action(ActionType.NETWORK_PROVIDER_FAILED, obj, listener);
        postAction(action);
    }

    /**
     * This is reporting when the ad has been requested.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param listener              the listener to use for processing the result of the action
     */
    public void adapterLoadRequested(int adapterId, int adZoneId, long timeFromAdRequestMS, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        // This action uses the float "seconds" form, not "t_action". For example, 800 ms is sent
        // as 0.8.
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        Action action = new Action(ActionType.NETWORK_AD_REQUEST, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when the provider recognises that its not ready to show a ad.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad viewed in milliseconds
     * @param listener              the listener to use for processing the result of the action
     */
    public void adapterNotReadyToLoad(int adapterId, int adZoneId, long timeFromAdRequestMS, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        // The same conversion as adapterLoadRequested; only the ActionType differs.
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        Action action = new Action(ActionType.NETWORK_NOT_READY, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when the SDK has detected that content is expired.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param serveId               the serve id of the ad
     * @param timestamp             the expiration time of the ad
     * @param ttl                   the number of seconds to live until the ad expires
     * @param listener              the listener to use for processing the result of the action
     */
    public void contentExpired(int adapterId, @NonNull String serveId, long timestamp, int ttl, @Nullable ActionListener listener) {
        // No zone id is sent. The ad is identified by "serve_id" together with the adapter.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("serve_id", serveId);
        // The timestamp goes under "expiration_timestamp", not "timestamp", so it is not
        // interchangeable with the event-time fields of other actions.
        obj.put("expiration_timestamp", timestamp);
        // The TTL is in seconds, as the key suffix "_s" states. For example, 3600 means one hour.
        obj.put("ttl_s", ttl);
        Action action = new Action(ActionType.CONTENT_EXPIRED, obj, listener);
        postAction(action);
    }

    /**
     * This is to log when an offer has been viewed in the app.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param offerId               the id of the offer
     * @param contentId             the id of the offered content
     * @param timeFromAdRequestMS   the time delta from ad requested to the offer viewed in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void offerViewed(int adapterId, int adZoneId, int offerId, @Nullable Integer contentId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        // The offer actions send the zone under "ad_zone_id", whereas the ad actions use
        // "zone_id". Shared code that builds one of these payloads must keep the key that belongs
        // to its action.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("ad_zone_id", adZoneId);
        // The offer id is a required int here, while adDisplayed takes it as an optional Integer.
        obj.put("offer_id", offerId);
        if (contentId != null) {
            obj.put("content_id", contentId);
        }
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.OFFER_VIEW, obj, listener);
        postAction(action);
    }

    /**
     * This is to log when an offer has been accepted by the user.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param offerId               the id of the offer
     * @param contentId             the id of the offered content
     * @param timeFromAdRequestMS   the time delta from ad requested to the offer accepted in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void offerAccepted(int adapterId, int adZoneId, int offerId, @Nullable Integer contentId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        // This has the same payload shape as offerViewed and differs only in its ActionType,
        // OFFER_CLICK.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("ad_zone_id", adZoneId);
        obj.put("offer_id", offerId);
        if (contentId != null) {
            obj.put("content_id", contentId);
        }
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.OFFER_CLICK, obj, listener);
        postAction(action);
    }

    /**
     * This is to log when an offer has been rejected by the user.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param offerId               the id of the offer
     * @param contentId             the id of the offered content
     * @param timeFromAdRequestMS   the time delta from ad requested to the offer rejected in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void offerRejected(int adapterId, int adZoneId, int offerId, @Nullable Integer contentId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        // This has the same payload shape as offerViewed and differs only in its ActionType,
        // OFFER_CANCEL.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("ad_zone_id", adZoneId);
        obj.put("offer_id", offerId);
        if (contentId != null) {
            obj.put("content_id", contentId);
        }
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.OFFER_CANCEL, obj, listener);
        postAction(action);
    }

    /**
     * This is to log when a rewarded offer has been accepted by the user.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to the offer accepted in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void rewardAccepted(int adapterId, int adZoneId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        // Rewarded-offer actions go back to "zone_id", unlike the offer actions above.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REWARDED_OFFER_ACCEPTED, obj, listener);
        postAction(action);
    }

    /**
     * This is to log when a rewarded offer has been declined by the user.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to the offer declined in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void rewardDeclined(int adapterId, int adZoneId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REWARDED_OFFER_DECLINED, obj, listener);
        postAction(action);
    }

    /**
     * Reporting the playback progress of a VAST ad.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param progress              the progress of the video
     * @param timestamp             the time the event occurred
     * @param listener              the listener to use for processing the result of the action
     */
    public void vastProgress(int adapterId, int progress, long timestamp, @Nullable ActionListener listener) {
        // VAST actions send the adapter id under "provider" instead of "ad_network", and they
        // carry no zone id.
        Params obj = new Params();
        obj.put("provider",adapterId);
        // The progress value is passed through as an int with no range check.
        obj.put("progress", progress);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REGISTER_VAST_PROGRESS, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when a ad playback error happens
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param error                 the error that occured during playback
     * @param timestamp             the time the event occurred
     * @param listener              the listener to use for processing the result of the action
     */
    public void vastError(int adapterId, int error, long timestamp, @Nullable ActionListener listener) {
        // The VAST error code is sent as given under "error".
        Params obj = new Params();
        obj.put("provider",adapterId);
        obj.put("error", error);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REGISTER_VAST_ERROR, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when a ad is skipped
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param timestamp             the time the event occurred
     * @param listener              the listener to use for processing the result of the action
     */
    public void vastSkip(int adapterId, long timestamp, @Nullable ActionListener listener) {
        // A VAST skip is separate from adSkipped and uses a different key for the adapter.
        Params obj = new Params();
        obj.put("provider",adapterId);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REGISTER_VAST_SKIP, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when a ad is replayed
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param timestamp             the time the event occurred
     * @param listener              the listener to use for processing the result of the action
     */
    public void vastReplay(int adapterId, long timestamp, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("provider", adapterId);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REGISTER_VAST_REPLAY, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when an ad is closed.
     *
     * @param adapterId             the adapter that was used to show the ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad closed in milliseconds
     * @param timestamp             the time the event occurred.
     * @param listener              the listener to use for processing the result of the action
     */
    public void adClosed(int adapterId, int adZoneId, long timeFromAdRequestMS, long timestamp, @Nullable ActionListener listener) {
        // The same ms-to-seconds float conversion as the other "seconds" fields.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.NETWORK_AD_CLOSE, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when an account has earned a reward in the app.
     *
     * @param adapterId             the adapter that was used to show the rewarded ad
     * @param adZoneId              the id of the zone the ad was displayed in. -1 if not known.
     * @param timeFromAdRequestMS   the time delta from ad requested to ad completed in milliseconds
     * @param accountId             the unique identifier of the account
     * @param itemId                the unique identifier of the rewarded item.
     * @param amount                the number of items to grant to this account
     * @param timestamp             the time the event occurred.
     * @param listener              the listener for processing responses from this action.
     */
    public void rewardEarned(int adapterId, int adZoneId, long timeFromAdRequestMS, @Nullable String accountId, int itemId, int amount, long timestamp, @Nullable ActionListener listener) {
        // The account id is optional and omitted when null. The item id and amount are always
        // sent.
        Params obj = new Params();
        obj.put("ad_network", adapterId);
        obj.put("zone_id", adZoneId);
        obj.put("seconds", timeFromAdRequestMS / 1000.0f);
        if (accountId != null) {
            obj.put("account_id", accountId);
        }
        obj.put("item_id", itemId);
        // The amount is not validated, so zero or negative values reach the server as given.
        obj.put("amount", amount);
        obj.put("timestamp", timestamp);
        Action action = new Action(ActionType.REWARDED_VIDEO_COMPLETED, obj, listener);
        postAction(action);
    }

    /**
     * This is to log when the session has ended.
     *
     * @param listener              the listener for processing responses from this action.
     */
    public void endSession(@Nullable ActionListener listener) {
        // An empty Params is posted, so the request carries only what the Action and postAction
        // add themselves.
        Params obj = new Params();
        Action action = new Action(ActionType.SESSION_END, obj, listener);
        postAction(action);
    }

    /**
     * This is used when 'adding' a friend.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param friendID         the fuse id of the friend to add.
     * @param listener              the listener for processing responses from this action.
     */
    public void addFriend(@NonNull String userAccountID, int userAccountType, @NonNull String friendID, @Nullable ActionListener listener) {
        // The friend actions share the triple of "account_id", "type" and "fuse_id". Only the
        // ActionType tells add, accept, reject and remove apart.
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("fuse_id", friendID);
        Action action = new Action(ActionType.ADD_FRIEND, obj, listener);
        postAction(action);
    }

    /**
     * To accept a 'add' friend request.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param friendID         the fuse id of the friend that has added us.
     * @param listener              the listener for processing responses from this action.
     */
    public void acceptFriend(@NonNull String userAccountID, int userAccountType, @NonNull String friendID, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("fuse_id", friendID);
        Action action = new Action(ActionType.ACCEPT_FRIEND, obj, listener);
        postAction(action);
    }

    /**
     * To send a message to all current friends that the user has.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param message          the message to send.
     * @param listener         the listener for processing responses from this action.
     */
    public void sendPushNotificationToAllFriends(@NonNull String userAccountID, int userAccountType, @NonNull String message, @Nullable ActionListener listener) {
        // No friend id is sent; the message goes to the whole friend list under SEND_PUSH_LIST.
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("message", message);
        Action action = new Action(ActionType.SEND_PUSH_LIST, obj, listener);
        postAction(action);
    }

    /**
     * Registers a ID to the players account.
     *
     * @param userAccountID     the id of the user's account.
     * @param userAccountType   the type of the user's account.
     * @param userAccountAlias  the username of the account that has been logged in.
     * @param userGender        the gender of the user
     * @param accessToken       the access token to use if needed
     * @param listener          the listener to use for processing the result of the action
     */

    public void registerLoginID(@NonNull String userAccountID, int userAccountType, @NonNull String userAccountAlias, int userGender, @NonNull String accessToken, @Nullable ActionListener listener) {
        // The access token is included in the payload as given.
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("account_alias", userAccountAlias);
        obj.put("gender", userGender);
        obj.put("access_token", accessToken);
        Action action = new Action(ActionType.REGISTER_ID, obj, listener);
        postAction(action);
    }

    /**
     * Migrates a players friends to this ID.
     *
     * @param userAccountID     the id of the user's account.
     * @param userAccountType   the type of the user's account.
     * @param fromAccountID     the fuse ID of the old account.
     * @param listener          the listener for processing responses from this action.
     */
    public void migrateFriends(@NonNull String userAccountID, int userAccountType, @NonNull String fromAccountID, @Nullable ActionListener listener) {
        // Here "fuse_id" names the old account that the friends are migrated from, not a friend.
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("fuse_id", fromAccountID);
        Action action = new Action(ActionType.MIGRATE_FRIENDS, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when a fuse notification was clicked.
     *
     * @param notificationID    the fuse notification id
     * @param listener          the listener for processing responses from this action.
     */
    public void reportFuseNotificationClicked(int notificationID, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The notification id is an int under "message_id". Push notifications use a string id
        // under a different key.
        obj.put("message_id", notificationID);  //The message ID from the notification call.
        Action action = new Action(ActionType.NOTIFICATION_CLICK, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when a fuse notification was viewed.
     *
     * @param notificationID    the fuse notification id
     * @param shownOnPlayNumber the play count at which this notification was shown.
     * @param listener          the listener for processing responses from this action.
     */
    public void reportFuseNotificationViewed(int notificationID, int shownOnPlayNumber, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("message_id", notificationID);  //The message ID from the notification call.
        obj.put("shown_on_play", shownOnPlayNumber); //The play count at the time this notification was shown.
        Action action = new Action(ActionType.NOTIFICATION_VIEW, obj, listener);
        postAction(action);
    }

    /**
     * Reporting when a push notification was clicked.
     *
     * @param pushNotificationID       the push notification id
     * @param pushNotificationToken    the push notification token identifying the device.
     * @param listener                 the listener for processing responses from this action.
     */
    public void reportPushNotificationClicked(@NonNull String pushNotificationID, @NonNull String pushNotificationToken, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The push id is a string under "notification_id", and the device token is sent alongside
        // it.
        obj.put("notification_id", pushNotificationID);  //The push message id.
        obj.put("token", pushNotificationToken); //The push token.
        Action action = new Action(ActionType.PUSH_NOTIFICATION_VIEW, obj, listener);
        postAction(action);
    }

    /**
     * Reporting the players age.
     *
     * @param age                 the stated age of the player
     * @param listener            the listener for processing responses from this action.
     */
    public void registerUserAge(int age, @Nullable ActionListener listener) {
        Params obj = new Params();
        // Age and birthday share the AGE_UPDATE type and differ only in the key: "age" as an int,
        // or "birthdate" as a string.
        obj.put("age", age);
        Action action = new Action(ActionType.AGE_UPDATE, obj, listener);
        postAction(action);
    }

    /**
     * Reporting the players birthday.
     *
     * @param birthday            the stated birthday of the player
     * @param listener            the listener for processing responses from this action.
     */
    public void registerUserBirthday(@NonNull String birthday, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The birthday string is sent as given; its format is not checked here.
        obj.put("birthdate", birthday);
        Action action = new Action(ActionType.AGE_UPDATE, obj, listener);
        postAction(action);
    }

    /**
     * Reporting crash information to Fuse
     *
     * @param crashedThreadName       the crashed thread's name
     * @param crashDetails            the detail of the crash.
     * @param stacktrace              stack trace of where the crash happened.
     * @param crashTimestamp          timestamp for when it happened.
     * @param logs                    the log information for that crash.
     * @param listener                the listener for processing responses from this action.
     */
    public void reportCrashInformation(@NonNull String crashedThreadName, @NonNull String crashDetails, @NonNull String stacktrace, int crashTimestamp, @NonNull String logs, @Nullable ActionListener listener) {
        // The crash timestamp is an int here, while the other actions take a long timestamp.
        Params obj = new Params();
        obj.put("crash_name", crashedThreadName);
        obj.put("crash_info", crashDetails);
        obj.put("stack", stacktrace);
        obj.put("timestamp", crashTimestamp);
        obj.put("logs", logs);
        Action action = new Action(ActionType.GAME_CRASH, obj, listener);
        postAction(action);
    }

    /**
     * Reporting custom targeting to Fuse
     *
     * @param eventID                 the event ID
     * @param eventValue              the event value
     * @param listener                the listener for processing responses from this action.
     */
    public void registerCustomEvent(int eventID, int eventValue, @Nullable ActionListener listener) {
        Params obj = new Params();
        // Both overloads use the key "event_val", so its JSON type is int or string depending on
        // the overload called.
        obj.put("event_id", eventID);
        obj.put("event_val", eventValue);
        Action action = new Action(ActionType.REGISTER_CUSTOM_EVENT, obj, listener);
        postAction(action);
    }
    /**
     * Reporting custom targeting to Fuse
     *
     * @param eventID                 the event ID
     * @param eventValue              the event value
     * @param listener                the listener for processing responses from this action.
     */
    public void registerCustomEvent(int eventID, @NonNull String eventValue, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("event_id", eventID);
        obj.put("event_val", eventValue);
        Action action = new Action(ActionType.REGISTER_CUSTOM_EVENT, obj, listener);
        postAction(action);
    }
    /**
     * Reporting a general event for analytics
     *
     * @param event                    the event
     * @param listener                 the listener for processing responses from this action.
     */
    public void registerEvent(@NonNull String event, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The ANALYTICS type is shared by three overloads with different key sets: "event" alone,
        // "e1" to "e4" with "v", or "e1" to "e3" with an optional "dictionary".
        obj.put("event", event);
        Action action = new Action(ActionType.ANALYTICS, obj, listener);
        postAction(action);
    }

    /**
     * Reporting a general event for analytics
     *
     * @param eventName                the event name
     * @param paramName                the parameter name
     * @param paramVal                 the parameter value
     * @param varName                  the variable name
     * @param varValue                 the variable value
     * @param listener                 the listener for processing responses from this action.
     */
    public void registerEvent(@NonNull String eventName, @NonNull String paramName, @NonNull String paramVal, @NonNull String varName, @NonNull String varValue, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("e1", eventName);
        obj.put("e2", paramName);
        obj.put("e3", paramVal);
        obj.put("e4", varName);
        obj.put("v", varValue);
        Action action = new Action(ActionType.ANALYTICS, obj, listener);
        postAction(action);
    }
    /**
     * Reporting a general event for analytics with dictionary
     *
     * @param eventName                the event name
     * @param paramName                the parameter name
     * @param paramVal                 the parameter value
     * @param dictionary               the dictionary
     * @param listener                 the listener for processing responses from this action.
     */
    public void registerEvent(@NonNull String eventName, @NonNull String paramName, @NonNull String paramVal, @Nullable JSONObject dictionary, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("e1", eventName);
        obj.put("e2", paramName);
        obj.put("e3", paramVal);
        // A null dictionary omits the key, and the JSONObject is nested as a value.
        if (dictionary != null) {
            obj.put("dictionary", dictionary);
        }
        Action action = new Action(ActionType.ANALYTICS, obj, listener);
        postAction(action);
    }

    /**
     * Sends a new push notification token to server.
     *
     * @param pushNotificationToken       the new token for push notifications.
     * @param listener                    the listener for processing responses from this action.
     */
    public void registerPushNotificationToken(@NonNull String pushNotificationToken, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The push token is sent under "token", the same key that reportPushNotificationClicked
        // uses.
        obj.put("token", pushNotificationToken); //The token ID for the push notification service
        Action action = new Action(ActionType.TOKEN_RECEIVED, obj, listener);
        postAction(action);
    }

    /**
     * Reporting the players gender.
     *
     * @param userGender          the stated gender of the player
     * @param listener            the listener for processing responses from this action.
     */
    public void registerUserGender(int userGender, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("gender", userGender);
        Action action = new Action(ActionType.GENDER_UPDATE, obj, listener);
        postAction(action);
    }

    /**
     * Reporting a IAP event.
     *
     * @param productID               the product that was purchased
     * @param orderID                 the order id
     * @param developerPayload        the developers payload
     * @param purchaseState           the purchase state
     * @param purchaseTime            the purchase time
     * @param purchaseToken           the purchase token
     * @param price                   the price of the item bought
     * @param currency                the currency type of the price
     * @param playNumber              the play count at the time of the purchase
     * @param listener                the listener for processing responses from this action.
     */
    public void registerInAppPurchase(@NonNull String productID, @NonNull String orderID, @NonNull String developerPayload,
                                      @NonNull String purchaseState, long purchaseTime, @NonNull String purchaseToken,
                                      float price, @NonNull String currency, int playNumber, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The product id goes under "content_id", the key that offers use for the offered content.
        obj.put("content_id", productID);
        obj.put("order_id", orderID);
        obj.put("developer_payload", developerPayload);
        obj.put("purchase_state", purchaseState);
        obj.put("purchase_time", purchaseTime);
        obj.put("purchase_token", purchaseToken);
        // The price is a float, so currency amounts may not be exact. For example, 0.1f is not
        // exactly 0.1.
        obj.put("price", price);
        obj.put("currency", currency);
        obj.put("purchased_on_play", playNumber);
        Action action = new Action(ActionType.INAPP_PURCHASE, obj, listener);
        postAction(action);
    }

    /**
     * Reporting parental consent.
     *
     * @param consent             the parental consent that has been obtained or not.
     * @param listener            the listener for processing responses from this action.
     */
    public void registerParentalConsent(boolean consent, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("consent", consent);
        Action action = new Action(ActionType.REGISTER_PARENTAL_CONSENT, obj, listener);
        postAction(action);
    }

    /**
     * Reporting the purchase of a virtual good.
     *
     * @param virtualGoodID         the ID of the virtual good purchased
     * @param numPurchased          the number of items purchased as a whole
     * @param currencyID            the ID of the currency used for the transaction
     * @param listener              the listener for processing responses from this action.
     */
    public void registerVirtualGoodsPurchase(int virtualGoodID, int numPurchased, int currencyID, @Nullable ActionListener listener) {
        Params obj = new Params();
        // "amount" here is a count of goods bought, and "currency_id" is an int id rather than a
        // currency code.
        obj.put("vg_id", virtualGoodID);
        obj.put("amount", numPurchased);
        obj.put("currency_id", currencyID);
        Action action = new Action(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE, obj, listener);
        postAction(action);
    }

    /**
     * Reporting that a friend has been rejected.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param friendID         the fuse id of the friend to reject.
     * @param listener         the listener for processing responses from this action.
     */
    public void rejectFriend(@NonNull String userAccountID, int userAccountType, @NonNull String friendID, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("fuse_id", friendID);
        Action action = new Action(ActionType.REJECT_FRIEND, obj, listener);
        postAction(action);
    }

    /**
     * Reporting that a known friend has been removed by this player.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param friendID         the fuse id of the friend to remove.
     * @param listener         the listener for processing responses from this action.
     */
    public void removeFriend(@NonNull String userAccountID, int userAccountType, @NonNull String friendID, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("fuse_id", friendID);
        Action action = new Action(ActionType.REMOVE_FRIEND, obj, listener);
        postAction(action);
    }

    /**
     * Reporting the response time of an action.
     *
     * @param actionID                the identifier of the action for which this metric is about
     * @param duration                the transaction time
     * @param serverProcessingTime    the time spent processing on server
     * @param listener                the listener of the action
     */
    public void reportResponseTime(int actionID, long duration, float serverProcessingTime, @Nullable ActionListener listener){
        Params obj = new Params();
        // The key "t" here is a duration, while in session and ad payloads it is a window offset.
        // Key meanings are scoped per ActionType.
        obj.put("a", actionID);
        obj.put("t", duration);
        // The server time is sent as a float next to the long client-side duration, with no unit
        // conversion.
        obj.put("st", serverProcessingTime);
        Action action = new Action(ActionType.REGISTER_RESPONSE_TIME, obj, listener);
        postAction(action);
    }

    /**
     * To resume an existing session.
     *
     * @param isConnectedToWifi        Whether the device is connected to Wifi or not.
     * @param latitude                 the most recently known latitude
     * @param longitude                the most recently known longitude
     * @param locationAccuracy         the horizontal accuracy of the location
     * @param neededProviders          comma separated list of ad providers this session requires
     * @param listener                 the listener for processing responses from this action.
     */
    public void resumeSession(boolean isConnectedToWifi, double latitude, double longitude, float locationAccuracy,
                              @NonNull String neededProviders, @Nullable ActionListener listener) {
        Params obj = new Params();
        // All values are primitives, so an unknown location cannot be left out here. The caller's
        // placeholder is sent as a real coordinate.
        obj.put("wifi", isConnectedToWifi);
        obj.put("lat", latitude);
        obj.put("lon", longitude);
        obj.put("ha", locationAccuracy);
        obj.put("need", neededProviders);
        Action action = new Action(ActionType.RESUME_SESSION, obj, listener);
        postAction(action);
    }

    /**
     * Stores game data for a player or a friend's player.
     *
     * @param requestId                the unique identifier provided by the client
     * @param accountId                the id of the account.
     * @param accountType              the type of the account.
     * @param isFriend                 <b>true</b> if this is data for a friend else <b>false</b> if for own account
     * @param key                      a fuse_object_key string specifying which object to update
     * @param gameData                 the game data to store
     * @param listener                 the listener for processing responses from this action.
     */
    public void sendGameData(int requestId, @NonNull String accountId, int accountType, boolean isFriend, @NonNull String key, JSONArray gameData, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The client-supplied request id is sent back and forth so that responses can be matched
        // to calls.
        obj.put("reqID", requestId);
        obj.put("account_id", accountId);
        obj.put("type", accountType);
        obj.put("friend", isFriend);
        obj.put("fuse_object_key", key);
        // The game data is not null-checked even though it is not annotated @NonNull.
        obj.put("data_payload",gameData);
        Action action = new Action(ActionType.SET_GAME_DATA, obj, listener);
        postAction(action);
    }

    /**
     * Retrieving game data per player or a friends player.
     *
     * @param requestId                the unique identifier provided by the client.
     * @param accountId                the id of the account.
     * @param accountType              the type of the account.
     * @param isFriend                 <b>true</b> if this is data for a friend else <b>false</b> if for own account
     * @param key                      a fuse_object_key string key to retrieve
     * @param keys                     a comma separated list of keys to retrieve
     * @param listener                 the listener for processing responses from this action.
     */
    public void getGameData(int requestId, @NonNull String accountId, int accountType, boolean isFriend, @NonNull String key, @NonNull String keys, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("reqID", requestId);
        obj.put("account_id", accountId);
        obj.put("type", accountType);
        obj.put("friend", isFriend);
        obj.put("fuse_object_key", key);
        // Both a single "fuse_object_key" and a comma list "fuse_object_keys" are sent together.
        obj.put("fuse_object_keys", keys);
        Action action = new Action(ActionType.GET_GAME_DATA, obj, listener);
        postAction(action);
    }

    /**
     * To report a game resource and its value.
     *
     * @param type                     the resource type
     * @param value                    the resources value
     * @param listener                 the listener for processing responses from this action.
     */
    public void registerResource(int type, int value, @Nullable ActionListener listener) {
        Params obj = new Params();
        // "type" here is a resource type, not the account type it means in the friend actions.
        obj.put("type", type);
        obj.put("value", value);
        Action action = new Action(ActionType.REGISTER_RESOURCE, obj, listener);
        postAction(action);
    }

    /**
     * To suspend the current session.
     *
     * @param listener              the listener for processing responses from this action.
     */
    public void suspendSession(@Nullable ActionListener listener) {
        // An empty payload, as in endSession.
        Params obj = new Params();
        Action action = new Action(ActionType.SUSPEND_SESSION, obj, listener);
        postAction(action);
    }

    /**
     * Receives the updated friends list.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param listener         the listener for processing responses from this action.
     */
    public void getUpdatedFriendsList(@NonNull String userAccountID, int userAccountType, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        Action action = new Action(ActionType.GET_FRIENDS_LIST, obj, listener);
        postAction(action);
    }

    /**
     * Opt in or out of the association of the device to an account.
     *
     * @param optOut            true or false for what to set as the optout value
     * @param listener          the listener for processing responses from this action.
     */
    public void registerUserOptOut(boolean optOut, @Nullable ActionListener listener) {
        Params obj = new Params();
        // The same "opt_out" key as startSession, but here it is sent as its own action.
        obj.put("opt_out", optOut);
        Action action = new Action(ActionType.USER_OPT_OUT, obj, listener);
        postAction(action);
    }

    /**
     * To send a push notification to a specific friend.
     *
     * @param userAccountID    the id of the user's account.
     * @param userAccountType  the type of the user's account.
     * @param friendID         the fuse id of the friend to send push notification to.
     * @param message          the message to send
     * @param listener         the listener for processing responses from this action.
     */
    public void sendPushNotificationToFriend(@NonNull String userAccountID, int userAccountType, @NonNull String friendID, @NonNull String message, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("account_id", userAccountID);
        obj.put("type", userAccountType);
        obj.put("fuse_id", friendID);
        obj.put("message", message);
        Action action = new Action(ActionType.SEND_PUSH_USER, obj, listener);
        postAction(action);
    }

    /**
     * Fetches the server's UTC time.
     *
     * @param listener         the listener for processing responses from this action.
     */
    public void updateServerUTCTime(@Nullable ActionListener listener) {
        Params obj = new Params();
        // An empty payload; the listener receives the server's reply.
        Action action = new Action(ActionType.FETCH_SERVER_UTC_TIME, obj, listener);
        postAction(action);
    }

    /**
     * Reports a VAST cache deletion. The "serve_id" key receives the serveIds string as given, and
     * the cache sizes and limit are floats sent without conversion.
     */
    public void registerVastDelete(@NonNull String serveIds, float currentCacheSize, float currentCacheLimit,
                                   float fileSize, long timestamp, long downloadTimestamp, long lastUpdatedTimestamp,
                                   boolean videoDisplayed, int reason, @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("serve_id", serveIds);
        obj.put("current_cache_size", currentCacheSize);
        obj.put("current_cache_limit", currentCacheLimit);
        obj.put("file_size", fileSize);
        obj.put("timestamp", timestamp);
        obj.put("download_timestamp", downloadTimestamp);
        obj.put("last_updated_timestamp", lastUpdatedTimestamp);
        obj.put("video_displayed", videoDisplayed);
        obj.put("reason", reason);
        Action action = new Action(ActionType.VAST_DELETE, obj, listener);
        postAction(action);
    }

    /**
     * Reports a VAST download. The download timestamp is a string here, while registerVastDelete
     * sends it as a long. The campaign id is a string, while other actions send it as an int.
     */
    public void registerVastStatus(int ad_network, @NonNull String downloadTimestamp, long downloadDuration,
                                   float fileSize, int vastError, int httpStatusCode, @NonNull String hostname,
                                   @NonNull String videoPath, @NonNull String campaignId, @NonNull String serveId,
                                   @Nullable ActionListener listener) {
        Params obj = new Params();
        obj.put("ad_network", ad_network);
        obj.put("download_timestamp", downloadTimestamp);
        obj.put("download_duration", downloadDuration);
        obj.put("file_size", fileSize);
        obj.put("error", vastError);
        obj.put("http_status_code", httpStatusCode);
        // The host and path are sent as separate keys, so the caller splits the video URL before
        // calling.
        obj.put("video_host_name", hostname);
        obj.put("video_path", videoPath);
        obj.put("campaign_id", campaignId);
        obj.put("serve_id", serveId);
        Action action = new Action(ActionType.VAST_STATUS, obj, listener);
        postAction(action);
    }
}
