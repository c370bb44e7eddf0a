/*
 * Stand-in for the network that plays the ad bodies of the SDK's own server (a
 * NetworkWrapperFuseInternal), since its player cannot be had here. It loads when its body holds
 * a creative or a VAST script and leaves expiry and use of its content to the SDK; shown, it
 * reports a full watch as StandInNetwork does.
 */
package com.zalvebex.stubs.networks;

import android.support.annotation.NonNull;

import com.zalvebex.ads.adapters.NetworkWrapperFuseInternal;

import java.util.HashMap;

public class StandInInternalNetwork extends StandInNetwork implements NetworkWrapperFuseInternal {
    @Override
    public boolean adadapterShouldHandleExpiryAndConsumedState() {
        return true;
    }

    @Override
    public boolean getNeedsVastContent() {
        return false;
    }

    @Override
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        String creative = parameters.get("creative");
        String script = parameters.get("script");
        return (creative != null && creative.length() > 0) || (script != null && script.length() > 0);
    }

    @Override
    protected boolean canLoad(@NonNull HashMap<String, String> parameters) {
        return verifyParameters(parameters);
    }
}
