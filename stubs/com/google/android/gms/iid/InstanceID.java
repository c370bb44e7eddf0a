/*
 * Stand-in for Google's push registration client (instance id tokens), which no package registry
 * serves. It makes a token once per sender and scope and keeps it for the device.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences("standin.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Never throws here; Google's fetches the token over the network.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = mPreferences.getString(key, null);
        if (token == null) {
            token = "token-" + UUID.randomUUID();
            mPreferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
