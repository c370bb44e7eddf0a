/*
 * Immutable value for one virtual goods offer: the currency and price paid, plus the name and
 * count of the item received.
 */
package com.zalvebex;

/**
 * A virtual goods offer, as handed to the app.
 */
public class VGOfferInfo {
    public final String purchaseCurrency;
    public final float purchasePrice;
    public final String itemName;
    public final int itemAmount;

    public VGOfferInfo(String purchaseCurrency, float purchasePrice, String itemName, int itemAmount) {
        this.purchaseCurrency = purchaseCurrency;
        this.purchasePrice = purchasePrice;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
    }
}
