/*
 * Immutable value for one in-app purchase offer: the product id and price, plus the name and count
 * of the item it grants.
 */
package com.zalvebex;

/**
 * An in-app purchase offer, as handed to the app.
 */
public class IAPOfferInfo {
    public final String productId;
    public final float productPrice;
    public final String itemName;
    public final int itemAmount;

    public IAPOfferInfo(String productId, float productPrice, String itemName, int itemAmount) {
        this.productId = productId;
        this.productPrice = productPrice;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
    }
}
