/*
 * Holds the reward the server attaches to one zone in final fields and hands it to the app as a
 * RewardedInfo. The zone id stays out of that object and shows only in toString.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;

import com.zalvebex.RewardedInfo;

/**
 * The reward that the server attaches to a zone.
 */
public class Reward {
    /**
     * Read within this class only by toString.
     */
    public final int zoneId;
    public final String preRollMessage;
    public final String rewardMessage;
    public final String rewardItem;
    public final int rewardAmount;
    public final int rewardItemId;

    public Reward(int zoneId, String preRollMessage, String rewardMessage, String rewardItem, int rewardAmount, int rewardItemId) {
        this.zoneId = zoneId;
        this.preRollMessage = preRollMessage;
        this.rewardMessage = rewardMessage;
        this.rewardItem = rewardItem;
        this.rewardAmount = rewardAmount;
        this.rewardItemId = rewardItemId;
    }

    @NonNull
    public RewardedInfo getInfo() {
        // Builds a new RewardedInfo on each call from every field except zoneId.
        return new RewardedInfo(preRollMessage, rewardMessage, rewardItem, rewardAmount, rewardItemId);
    }

    @Override
    public String toString() {
        return "Reward{zone " + zoneId + ": " + rewardAmount + " x " + rewardItem + '}';
    }
}
