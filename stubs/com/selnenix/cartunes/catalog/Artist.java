// Stand-in for Google Play billing's product details (IAB helper SkuDetails).
package com.selnenix.cartunes.catalog;

import java.io.Serializable;

public class Artist implements Serializable {
    final String title;
    final String price;
    final String description;

    /**
     * Takes its fields directly; the IAB helper's SkuDetails parses them from JSON.
     */
    Artist(String title, String price, String description) {
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return price;
    }
}
