package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Reward;

/**
 * Makes the preroll of a rewarded zone; none where there is no reward.
 */
public class PrerollFactory {
    @Nullable
    public Preroll create(@Nullable Reward reward, @NonNull String acceptText, @NonNull String rejectText) {
        // A null reward gives no preroll dialog; the texts are used only otherwise.
        return reward != null ? new Preroll(reward, acceptText, rejectText) : null;
    }
}
