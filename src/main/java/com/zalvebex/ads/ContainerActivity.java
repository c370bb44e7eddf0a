package com.zalvebex.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.zalvebex.log.FuseLog;

/**
 * The full screen activity that an ad display runs in: it hands itself to the active display
 * request when it resumes and reports when it is destroyed.
 */
public class ContainerActivity extends Activity {
    private static final String TAG = "ContainerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        // Without the extra the background is black.
        layout.setBackgroundColor(getIntent().getIntExtra("background_color", Color.BLACK));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, also on return from a page opened by openUrl; the static request
        // is null when no display is active, and then nothing happens.
        if (AdDisplayRequest.activeAdDisplayRequest != null) {
            AdDisplayRequest.activeAdDisplayRequest.onContainerActivityResumed(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the request active at this moment hears of the destruction.
        if (AdDisplayRequest.activeAdDisplayRequest != null) {
            AdDisplayRequest.activeAdDisplayRequest.onContainerDestroyed();
        }
    }

    /**
     * Opens the URL in the browser.
     */
    public void openUrl(@NonNull String url) {
        try {
            // Without an app to handle the URL, the failure is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            FuseLog.w(TAG, "No activity to open " + url, e);
        }
    }
}
