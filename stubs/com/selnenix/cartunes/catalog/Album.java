// Stand-in for Google Play billing's purchase record (IAB helper Purchase).
package com.selnenix.cartunes.catalog;

import java.io.Serializable;

public class Album implements Serializable {
    final String sku;
    final String orderId;
    final long purchaseTime;
    final int status;
    final boolean autoRenewing;

    /**
     * Built from its fields directly, whereas the IAB helper's Purchase parses purchase JSON and
     * keeps its signature.
     */
    Album(String sku, String orderId, long purchaseTime, int status, boolean autoRenewing) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.status = status;
        this.autoRenewing = autoRenewing;
    }

    public String getKey() {
        return sku;
    }

    // 0 purchased, 1 canceled, 2 refunded.
    public int getStatus() {
        return status;
    }

    public boolean isPurchased() {
        return status == 0;
    }

    public boolean isSubscription() {
        return autoRenewing;
    }

    public boolean isFeatured() {
        return autoRenewing && status == 0;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }
}
