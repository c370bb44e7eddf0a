package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.FuseDebug;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.ads.AdBodyRequestManager;
import com.zalvebex.ads.AdManager;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.util.StringUtil;

/**
 * Handles new sessions from new session server responses.
 */
public class NewSessionHandler implements ResponseHandler {
    @NonNull
    private final RequestBuilder mRequestBuilder;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final FuseDebug mFuseDebug;
    @NonNull
    private final PushNotificationManager mPushNotificationManager;
    @NonNull
    private final AdManager mAdManager;
    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;

    public NewSessionHandler(@NonNull RequestBuilder requestBuilder, @NonNull FuseSDKListener listener, @NonNull FuseDebug fuseDebug, @NonNull PushNotificationManager pushNotificationManager, @NonNull AdManager adManager, @NonNull AdBodyRequestManager adBodyRequestManager) {
        mRequestBuilder = requestBuilder;
        mListener = listener;
        mFuseDebug = fuseDebug;
        mPushNotificationManager = pushNotificationManager;
        mAdManager = adManager;
        mAdBodyRequestManager = adBodyRequestManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        // A response with no session ID is not a new session, so nothing below runs and no
        // listener is told.
        if (StringUtil.isNullOrEmpty(response.sessionID)) {
            return false;
        }
        mRequestBuilder.setSessionID(response.sessionID);
        mPushNotificationManager.onSessionStarted();
        // Only an explicit false turns auto-loading off. A missing value leaves the current
        // setting, and true never turns it back on here.
        if (response.autoloadOnAdClose != null && !response.autoloadOnAdClose) {
            mAdManager.disableAutoLoadOnAdClose();
        }
        // The default delay applies when the server sends none. It is passed to postRequest as is,
        // with no clamping, so zero or negative values go through unchanged.
        int delay = (response.autoFetchAdsDelay != null) ? response.autoFetchAdsDelay : AdBodyRequestManager.DEFAULT_DELAY_MS;
        mAdBodyRequestManager.postRequest(delay);
        return true;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // onPostHandle runs after every response; only a new session's is told.
        if (StringUtil.isNullOrEmpty(response.sessionID)) {
            return;
        }
        // The listener is told only after handleResponse has stored the session ID, so callbacks
        // can already use the new session.
        mListener.sessionStartReceived();
        mFuseDebug.setSessionStarted();
        // Call loadZone if Auto Load On Start was specified
        if (response.autoloadOnStart != null && response.autoloadOnStart) {
            mAdManager.loadZone("Default",
                    LoadReason.Other);
        }
    }
}
