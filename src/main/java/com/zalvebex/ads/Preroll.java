/*
 * Shows the reward offer as an accept-or-reject dialog and reports the choice to the display
 * request. Only the accept button passes true.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.zalvebex.data.Reward;

/**
 * The dialog before a rewarded ad: it offers the reward; accepting plays the ad, rejecting or
 * cancelling ends the display.
 */
public class Preroll {
    @NonNull
    private final Reward mReward;
    @NonNull
    private final String mAcceptText;
    @NonNull
    private final String mRejectText;

    public Preroll(@NonNull Reward reward, @NonNull String acceptText, @NonNull String rejectText) {
        mReward = reward;
        mAcceptText = acceptText;
        mRejectText = rejectText;
    }

    public void display(@NonNull Activity activity, @NonNull final AdDisplayRequest request) {
        // Buttons dismiss without cancelling, so each close reports once: accept passes true,
        // while the reject button or a cancel (such as back) passes false. No dismiss listener is
        // set, so a dismiss that is neither a click nor a cancel reports nothing.
        new AlertDialog.Builder(activity)
                .setMessage(mReward.preRollMessage)
                .setPositiveButton(mAcceptText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.onPrerollClosed(true);
                    }
                })
                .setNegativeButton(mRejectText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.onPrerollClosed(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        request.onPrerollClosed(false);
                    }
                })
                .show();
    }
}
