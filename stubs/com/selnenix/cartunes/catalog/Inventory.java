// Stand-in for Google Play billing's inventory (IAB helper Inventory): product details and purchases by sku.
package com.selnenix.cartunes.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Artist> details = new HashMap<String, Artist>();
    final Map<String, Album> purchases = new HashMap<String, Album>();

    public Artist getArtist(String sku) {
        return details.get(sku);
    }

    public Album getAlbum(String sku) {
        return purchases.get(sku);
    }

    public void addAlbum(Album album) {
        purchases.put(album.getKey(), album);
    }

    public List<String> getPurchasedIds() {
        return new ArrayList<String>(purchases.keySet());
    }
}
