/*
 * Immutable value holding a rewarded zone's preroll and reward messages and the item, amount and
 * item id it grants.
 */
package com.zalvebex;

/**
 * What a rewarded zone grants, as handed to the app.
 */
public class RewardedInfo {
    public final String preRollMessage;
    public final String rewardMessage;
    public final String rewardItem;
    public final int rewardAmount;
    public final int rewardItemId;

    public RewardedInfo(String preRollMessage, String rewardMessage, String rewardItem, int rewardAmount, int rewardItemId) {
        this.preRollMessage = preRollMessage;
        this.rewardMessage = rewardMessage;
        this.rewardItem = rewardItem;
        this.rewardAmount = rewardAmount;
        this.rewardItemId = rewardItemId;
    }

    @Override
    public String toString() {
        // Shows only amount, item and item id, for example 5 x coins (12); both messages are left
        // out.
        return "RewardedInfo{" + rewardAmount + " x " + rewardItem + " (" + rewardItemId + ")}";
    }
}
