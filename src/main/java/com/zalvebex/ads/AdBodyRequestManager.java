/*
 * Debounces requests for ad bodies. Each postRequest call cancels any still-pending request and
 * schedules a fresh one on the Handler after the given delay, so a burst of calls yields one API
 * call, made a delay after the last call. When the request runs it gathers orientation, timezone,
 * visible window size and Wi-Fi state and passes them to the API.
 */
package com.zalvebex.ads;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.api.API;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.TimezoneInfo;

public class AdBodyRequestManager {
    private static final String TAG = "AdBodyRequestManager";
    public static final int DEFAULT_DELAY_MS = 30_000;
    @NonNull
    private final API mApi;
    @NonNull
    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    @NonNull
    private final Handler mHandler;

    @Nullable
    private Request mQueuedRequest;
    /**
     * Guards mQueuedRequest, which postRequest may replace from any thread while Request.run
     * clears it on the handler's thread.
     */
    private final Object mRequestLock = new Object();

    public AdBodyRequestManager(@NonNull API api,
                                @NonNull Handler handler,
                                @NonNull OrientationProvider orientationProvider,
                                @NonNull DeviceInfo deviceInfo,
                                @NonNull TimezoneInfo timezoneInfo) {
        this.mApi = api;
        this.mHandler = handler;
        this.mOrientationProvider = orientationProvider;
        this.mDeviceInfo = deviceInfo;
        this.mTimezoneInfo = timezoneInfo;
    }

    public void postRequest(int delay) {
        synchronized (mRequestLock) {
            if (mQueuedRequest != null) {
                mHandler.removeCallbacks(mQueuedRequest);
            }

            mQueuedRequest = new Request();
            mHandler.postDelayed(mQueuedRequest, delay);
        }
    }

    private class Request implements Runnable {
        @Override
        public void run() {
            synchronized (mRequestLock) {
                // Cleared before the work starts so a later postRequest treats this request as
                // done and schedules a new one instead of trying to remove it.
                mQueuedRequest = null;
            }

            int orientation = mOrientationProvider.getOrientation();
            String timezone = mTimezoneInfo.getTimezoneAbbreviation();
            // The numeric offset is passed to the API as a string.
            String timezoneOffset = String.valueOf(mTimezoneInfo.getTimezoneOffset());
            DeviceInfo.Rect rect = mDeviceInfo.getVisibleWindowSize();
            mApi.requestAdBodies(orientation,
                    timezone,
                    timezoneOffset,
                    rect.height,
                    rect.width,
                    rect.top,
                    rect.bottom,
                    mDeviceInfo.isConnectedToWifi(),
                    null);
        }
    }
}
