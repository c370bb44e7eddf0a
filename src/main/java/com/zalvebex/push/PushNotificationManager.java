package com.zalvebex.push;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.android.gms.iid.InstanceID;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.PersistentStorage;

import java.io.IOException;

/**
 * Registers the device for push notifications when a session starts: it gets the device's token
 * from the push registration client off the main thread and sends it to the server; a token that
 * differs from the stored one is stored and told to the listener.
 */
public class PushNotificationManager {
    private static final String TAG = "PushNotificationManager";
    private static final String TOKEN_KEY = "push_token";
    private static final String SCOPE = "GCM";

    @NonNull
    private final Context mContext;
    @NonNull
    private final API mApi;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final PersistentStorage mStorage;
    @NonNull
    private final String mSenderId;

    public PushNotificationManager(@NonNull Context context, @NonNull API api, @NonNull FuseSDKListener listener,
                                   @NonNull PersistentStorage storage, @NonNull String senderId) {
        // Keeps the application context, so the manager never holds on to an activity.
        mContext = context.getApplicationContext();
        mApi = api;
        mListener = listener;
        mStorage = storage;
        mSenderId = senderId;
    }

    public void onSessionStarted() {
        // getToken blocks on network I/O, so it runs on a background thread; onPostExecute then
        // runs on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return InstanceID.getInstance(mContext).getToken(mSenderId, SCOPE);
                } catch (IOException e) {
                    FuseLog.w(TAG, "Could not get a push token", e);
                    // A failed fetch ends this attempt only; the next session start tries again.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null) {
                    return;
                }
                // Sent on every session start, even when the token has not changed.
                mApi.registerPushNotificationToken(token, null);
                // The listener hears a token once per change. The first token always differs,
                // since nothing is stored yet.
                if (!token.equals(mStorage.getValue(TOKEN_KEY))) {
                    mStorage.setValue(TOKEN_KEY, token);
                    // Stored before the listener is told, so a later start with the same token
                    // stays silent.
                    mListener.didReceiveGCMRegistrationToken(token);
                }
            }
        }.execute();
    }
}
