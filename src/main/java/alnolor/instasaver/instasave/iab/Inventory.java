package alnolor.instasaver.instasave.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details returned by an inventory query, keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /** Null when the SKU's details were not queried or not found. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
