package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Reward;

/**
 * Makes the postroll of a rewarded zone; none where there is no reward.
 */
public class PostRollFactory {
    @Nullable
    public Postroll create(@Nullable Reward reward, @NonNull String continueText) {
        // A null reward gives no postroll dialog for this display.
        return reward != null ? new Postroll(reward, continueText) : null;
    }
}
