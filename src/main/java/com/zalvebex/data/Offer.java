package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.IAPOfferInfo;
import com.zalvebex.VGOfferInfo;

/**
 * An offer that the server attaches to a zone. Type 51 is an in-app purchase, any other type a
 * virtual goods offer; currency is the product id of the one and the paying currency of the other.
 */
public class Offer {
    /**
     * The server's type number for an in-app purchase; getInfo treats every other type as a
     * virtual goods offer.
     */
    public static final int TYPE_IAP = 51;

    public final int id;
    public final int adZoneID;
    public final int type;
    /**
     * Null when the server gave the offer no content id.
     */
    @Nullable
    public final Integer contentId;
    public final String currency;
    public final float price;
    public final String itemName;
    public final int itemAmount;

    public Offer(int id, int adZoneID, int type, @Nullable Integer contentId, String currency, float price, String itemName, int itemAmount) {
        this.id = id;
        this.adZoneID = adZoneID;
        this.type = type;
        this.contentId = contentId;
        this.currency = currency;
        this.price = price;
        this.itemName = itemName;
        this.itemAmount = itemAmount;
    }

    /**
     * An IAPOfferInfo for an in-app purchase, else a VGOfferInfo.
     */
    @NonNull
    public Object getInfo() {
        if (type == TYPE_IAP) {
            // The same four fields feed either info class; only the type decides which one is
            // built.
            return new IAPOfferInfo(currency, price, itemName, itemAmount);
        }
        return new VGOfferInfo(currency, price, itemName, itemAmount);
    }

    @Override
    public String toString() {
        // Leaves out currency and price.
        return "Offer{" + id + ", zone " + adZoneID + ", t " + type + ", " + itemAmount + " x " + itemName + '}';
    }
}
