/*
 * Builds and connects the SDK's parts once for each start call, then opens the session. Shared
 * helpers (storage, device info, request builder, API) are built first, then the ad pipeline
 * around a single AdAdapterCollection. Next the response handlers are registered on the API, the
 * advertising id lookup is launched and the session start is posted. Only the ad manager, the API
 * and the listener wrapper are kept as fields. The other objects stay reachable only through the
 * references they were handed. A failed session start reaches the app's listener through
 * sessionLoginError.
 */
package com.zalvebex;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.AdBodyRequestManager;
import com.zalvebex.ads.AdDisplayHandler;
import com.zalvebex.ads.AdDisplayRequest;
import com.zalvebex.ads.AdManager;
import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.ads.PostRollFactory;
import com.zalvebex.ads.PrerollFactory;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.ads.loading.AdZoneLoaderTask;
import com.zalvebex.ads.loading.PrioritizedLoadReasonQueue;
import com.zalvebex.ads.util.AdAdapterFactory;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.handlers.AdAdapterHandler;
import com.zalvebex.api.handlers.AdZoneHandler;
import com.zalvebex.api.handlers.NewSessionHandler;
import com.zalvebex.api.handlers.VastTagHandler;
import com.zalvebex.caching.VastCacheManager;
import com.zalvebex.data.PlayServicesAdvertisingIdTask;
import com.zalvebex.location.LocationService;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.PersistentStorage;
import com.zalvebex.util.TimestampProvider;
import com.zalvebex.util.TimezoneInfo;

/**
 * The SDK's start: the app calls start from its activity with its app id and its listener. It
 * creates and connects the SDK's parts and starts the session; the app then loads and shows ads
 * through the AdManager and reports through the API.
 */
public final class BackEnd {
    @NonNull
    public final AdManager adManager;
    @NonNull
    public final API api;
    @NonNull
    public final FuseSDKListenerWrapper listener;

    private BackEnd(@NonNull Activity activity, @NonNull String appId, @NonNull FuseSDKListener appListener) {
        // Parts that take a Context get the application context, while DeviceInfo, ActivityMonitor
        // and AdDisplayHandler are handed the activity itself.
        Context context = activity.getApplicationContext();
        listener = new FuseSDKListenerWrapper();
        // Every part below shares this one wrapper, including the session start callback, so the
        // app's listener is set in one place.
        listener.setListener(appListener);
        ActivityProvider activityProvider = new ActivityProvider();
        // The activity is held weakly here; DeviceInfo, OrientationProvider, the adapter factory
        // and VastTagHandler read it through this provider.
        activityProvider.set(activity);
        PersistentStorage storage = new PersistentStorage(context);
        DeviceInfo deviceInfo = new DeviceInfo(activity, storage, activityProvider);
        // Final because the advertising id task below captures it; NewSessionHandler also gets
        // this same builder.
        final RequestBuilder requestBuilder = new RequestBuilder(context, deviceInfo, appId);
        api = new API(context, requestBuilder);

        OrientationProvider orientationProvider = new OrientationProvider(activityProvider);
        TimezoneInfo timezoneInfo = new TimezoneInfo();
        LocationService locationService = new LocationService();
        AdBodyRequestManager adBodyRequestManager = new AdBodyRequestManager(api, new Handler(Looper.getMainLooper()),
                orientationProvider, deviceInfo, timezoneInfo);
        // This single collection is shared by ActivityMonitor, AdLoader, AdDisplayHandler,
        // AdManager and AdAdapterHandler, so they all work on the same set of adapters.
        AdAdapterCollection adAdapterCollection = new AdAdapterCollection(new AdAdapterFactory(activityProvider, deviceInfo));
        ActivityMonitor activityMonitor = new ActivityMonitor(activity, activityProvider, api, deviceInfo, locationService,
                adAdapterCollection, adBodyRequestManager);
        AdLoader adLoader = new AdLoader(adAdapterCollection, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());
        AdDisplayHandler adDisplayHandler = new AdDisplayHandler(activity, adAdapterCollection,
                new AdDisplayRequest.Factory(new PrerollFactory(), new PostRollFactory()), new TimestampProvider());
        AdZoneCollection adZoneCollection = new AdZoneCollection();
        adManager = new AdManager(adZoneCollection, adAdapterCollection, adLoader, adDisplayHandler, deviceInfo,
                orientationProvider, timezoneInfo, listener, api, adBodyRequestManager, activityMonitor);
        // One FuseDebug serves as debug listener for the ad manager and the adapters, and is also
        // handed to NewSessionHandler.
        FuseDebug fuseDebug = new FuseDebug();
        adManager.setDebugListener(fuseDebug);
        adAdapterCollection.setDebugListener(fuseDebug);
        VastCacheManager vastCacheManager = new VastCacheManager(context, api, deviceInfo);
        PushNotificationManager pushNotificationManager = new PushNotificationManager(context, api, listener, storage, appId);

        // APIBase runs handlers in the order they are added: zones, then adapters (which also feed
        // the loader and VAST cache), then VAST tags, then the new session handler last.
        api.addResponseHandler(new AdZoneHandler(adZoneCollection));
        api.addResponseHandler(new AdAdapterHandler(adAdapterCollection, adLoader, vastCacheManager));
        api.addResponseHandler(new VastTagHandler(activityProvider, vastCacheManager));
        api.addResponseHandler(new NewSessionHandler(requestBuilder, listener, fuseDebug, pushNotificationManager,
                adManager, adBodyRequestManager));

        // The result holds the id at index 0 and a flag string at index 1, read with
        // Boolean.parseBoolean. A null result leaves the builder without an id. The session start
        // below is posted right after execute, without waiting for this result.
        new PlayServicesAdvertisingIdTask(context) {
            @Override
            protected void onPostExecute(String[] result) {
                if (result != null) {
                    requestBuilder.setAdvertisingId(result[0], Boolean.parseBoolean(result[1]));
                }
            }
        }.execute();

        // With no known location, latitude, longitude and accuracy are all passed as null; the
        // accuracy float is cast to double to match the other two.
        Location location = locationService.getRawLastKnownLocation(activity);
        DeviceInfo.Rect rect = deviceInfo.getVisibleWindowSize();
        // Besides device details, the session carries the orientation, the timezone abbreviation
        // and its offset as a string, and the visible window's height, width, top and bottom.
        api.startSession(deviceInfo.getBuildUser(), deviceInfo.getDeviceModel(), deviceInfo.getDeviceSDKLevel(),
                deviceInfo.getDeviceHardwareName(), deviceInfo.getLocaleCountry(), deviceInfo.getLocaleLanguage(),
                orientationProvider.getOrientation(), timezoneInfo.getTimezoneAbbreviation(),
                String.valueOf(timezoneInfo.getTimezoneOffset()), rect.height, rect.width, rect.top, rect.bottom,
                deviceInfo.isConnectedToWifi(), false, false,
                location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null,
                location != null ? (double) location.getAccuracy() : null, deviceInfo.getScreenScale(), false, null,
                deviceInfo.getApplicationBundleName(), deviceInfo.getAndroidID(),
                new Action.ActionListener<FuseSDKListener>(listener) {
                    // Nothing to do on success here; by the time this runs, the response has
                    // already passed through the handlers registered above.
                    @Override
                    public void onActionRequestCompleted(FuseSDKListener object, Response response) {
                    }

                    @Override
                    public void onActionRequestFailed(FuseSDKListener object, @NonNull FuseError error) {
                        // object is the wrapper passed to the ActionListener constructor, so the
                        // error reaches the app's listener.
                        object.sessionLoginError(error);
                    }
                });
    }

    /**
     * Starts the SDK for the app's activity; call it from the main thread.
     */
    @NonNull
    public static BackEnd start(@NonNull Activity activity, @NonNull String appId, @NonNull FuseSDKListener listener) {
        // Each call builds a fresh set of parts and starts a new session.
        return new BackEnd(activity, appId, listener);
    }
}
