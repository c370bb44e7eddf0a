/*
 * Shows the reward message in a single-button dialog and reports to the display request once the
 * dialog closes by any means.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.zalvebex.data.Reward;

/**
 * The dialog after a rewarded ad: it tells the reward earned; continuing ends the display.
 */
public class Postroll {
    @NonNull
    private final Reward mReward;
    @NonNull
    private final String mContinueText;

    public Postroll(@NonNull Reward reward, @NonNull String continueText) {
        mReward = reward;
        mContinueText = continueText;
    }

    public void display(@NonNull Activity activity, @NonNull final AdDisplayRequest request) {
        // The dismiss listener is set on the dialog that show() returns. The button has a null
        // click listener but still dismisses, and back or cancel also dismisses, so
        // onPostrollClosed runs for every close.
        new AlertDialog.Builder(activity)
                .setMessage(mReward.rewardMessage)
                .setPositiveButton(mContinueText, null)
                .show()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        request.onPostrollClosed();
                    }
                });
    }
}
