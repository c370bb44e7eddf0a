package com.zalvebex.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.fusesdk.BuildConfig;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the server requests: the URL from the app's settings and the JSON body that carries the
 * app, the device, the session and the actions.
 */
public class RequestBuilder {
    private static final String TAG = "RequestBuilder";
    /**
     * The app's manifest names the server, host and port, under this meta-data key.
     */
    public static final String SERVER_META_DATA = "com.zalvebex.server";

    @NonNull
    private final Context mContext;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final String mAppId;
    @NonNull
    private final String mUrl;
    /**
     * Volatile, so buildBody sees the latest value on any thread without a lock.
     */
    @Nullable
    private volatile String mSessionID;
    @Nullable
    private volatile String mAdvertisingId;
    private volatile boolean mLimitAdTracking;

    public RequestBuilder(@NonNull Context context, @NonNull DeviceInfo deviceInfo, @NonNull String appId) {
        // The application context, so that holding it does not keep an Activity alive.
        mContext = context.getApplicationContext();
        mDeviceInfo = deviceInfo;
        mAppId = appId;
        // Read once here, so useSSL at construction time fixes the scheme for the builder's life.
        mUrl = readUrl();
    }

    public void setSessionID(@NonNull String sessionID) {
        mSessionID = sessionID;
    }

    /**
     * Whether the user limited ad tracking goes out beside the id. It is set first, so that a
     * request that carries the id carries its flag too.
     */
    public void setAdvertisingId(@Nullable String advertisingId, boolean limitAdTracking) {
        mLimitAdTracking = limitAdTracking;
        mAdvertisingId = advertisingId;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    /**
     * The scheme comes from DeviceInfo.useSSL and the server from the manifest's meta-data, read
     * once, since the manifest does not change while the app runs.
     */
    @NonNull
    private String readUrl() {
        String server = null;
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            server = metaData != null ? metaData.getString(SERVER_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            FuseLog.e(TAG, "Could not read the server setting", e);
        }
        if (server == null) {
            FuseLog.public_w(TAG, "No server set: add the meta-data " + SERVER_META_DATA + " to the manifest");
        }
        return (mDeviceInfo.useSSL() ? "https://" : "http://") + server + "/api";
    }

    @NonNull
    public String buildBody(@NonNull List<Action> actions) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("app_id", mAppId);
        body.put("device_id", mDeviceInfo.getDeviceIdentifier());
        body.put("sdk_version", BuildConfig.VERSION_NAME);
        // The key is left out, not sent empty, until setSessionID has been called.
        if (mSessionID != null) {
            body.put("session_id", mSessionID);
        }
        // The id is read before the flag, the reverse of the write order in setAdvertisingId.
        // Seeing a new id therefore means seeing its flag too.
        if (mAdvertisingId != null) {
            body.put("ad_id", mAdvertisingId);
            body.put("limit_ad_tracking", mLimitAdTracking);
        }
        // Actions keep the list's order. An empty list sends "actions": [].
        JSONArray list = new JSONArray();
        for (Action action : actions) {
            JSONObject item = new JSONObject();
            item.put("type", action.type.value);
            // The Params JSONObject is nested as it is under "params".
            item.put("params", action.params.json);
            list.put(item);
        }
        body.put("actions", list);
        return body.toString();
    }
}
