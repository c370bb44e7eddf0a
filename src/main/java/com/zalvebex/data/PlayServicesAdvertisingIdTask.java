/*
 * Fetches the Google Play Services advertising ID on an AsyncTask background thread. It returns a
 * two-element array of the id and the limit-ad-tracking flag, such as {id, "true"}. Every failure
 * inside the lookup is logged and yields null instead, so consumers of the result must handle
 * null.
 */
package com.zalvebex.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvebex.log.FuseLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class PlayServicesAdvertisingIdTask extends AsyncTask<Void, Void, String[]> {

    private static final String TAG = "PlayServicesAdvertisingIdTask";

    private final Context context;

    public PlayServicesAdvertisingIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected String[] doInBackground(Void... voids) {
        AdvertisingIdClient.Info adInfo = null;

        FuseLog.d(TAG, "Getting Advertising ID");
        String id;
        boolean isLAT;

        try {
            // This call blocks while it talks to Play Services, which is why it runs in
            // doInBackground rather than on the main thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            FuseLog.e(TAG, "Could not get ad id (ioexception)", e);
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            FuseLog.e(TAG, "Could not get ad id (not available)", e);
            return null;
        } catch (GooglePlayServicesRepairableException e) {
            FuseLog.e(TAG, "Could not get ad id (repairable)", e);
            return null;
        } catch (Exception e) {
            FuseLog.e(TAG, "Could not get ad id for unknown reason", e);
            return null;
        }

        id = adInfo.getId();
        isLAT = adInfo.isLimitAdTrackingEnabled();

        FuseLog.d(TAG, "Got advertising id: " + id + " limited tracking: " + isLAT);
        // The flag travels as the string "true" or "false" produced by Boolean.toString.
        return new String[]{id, Boolean.toString(isLAT)};
    }

}
