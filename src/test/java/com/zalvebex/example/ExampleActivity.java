/*
 * Drives one ad cycle from a single listener. onCreate starts a BackEnd for "example-app", and the
 * listener asks its adManager to load zone "Default" for showing once the session starts. When
 * availability comes back true, the listener displays the zone it was told about. The remaining
 * callbacks only print a line.
 */
package com.zalvebex.example;

import android.app.Activity;
import android.os.Bundle;

import com.zalvebex.BackEnd;
import com.zalvebex.FuseError;
import com.zalvebex.RewardedInfo;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.listener.FuseSDKListenerStub;

/**
 * The example app: it starts the SDK, loads the "Default" zone once the session has started,
 * shows it once it is ready and prints each callback it gets.
 */
public class ExampleActivity extends Activity {
    private BackEnd mBackEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener reads mBackEnd, which is set only when start returns, so its callbacks that
        // use it must arrive after that.
        mBackEnd = BackEnd.start(this, "example-app", new FuseSDKListenerStub() {
            @Override
            public void sessionStartReceived() {
                System.out.println("Session started");
                mBackEnd.adManager.loadZone("Default", LoadReason.Show);
            }

            @Override
            public void sessionLoginError(FuseError error) {
                System.out.println("Session failed: " + error);
            }

            @Override
            public void adAvailabilityResponse(boolean available, String zone, int error) {
                System.out.println("Zone " + zone + (available ? " loaded" : " not loaded"));
                if (available) {
                    // The zone from the callback is the one shown, so a zone other than "Default"
                    // that reports loaded would be displayed too.
                    mBackEnd.adManager.displayZone(zone, null);
                }
            }

            @Override
            public void adDidShow(int networkID, int mediaType) {
                System.out.println("Ad shown by network " + networkID);
            }

            @Override
            public void rewardedAdCompleteWithObject(RewardedInfo reward) {
                System.out.println("Reward: " + reward.rewardAmount + " " + reward.rewardItem);
            }

            @Override
            public void adFailedToDisplay() {
                System.out.println("Ad failed to display");
            }

            @Override
            public void adDeclined() {
                System.out.println("Ad declined");
            }

            @Override
            public void adWillClose() {
                System.out.println("Ad closed");
            }
        });
    }
}
