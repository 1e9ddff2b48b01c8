/*
 * Holds the purchases and SKU details from one inventory query, both keyed by SKU exactly as the
 * JSON spells it, so lookups are case-sensitive.
 */
package com.alradex.googleutils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the SKU details that an inventory query returned.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * A later purchase with the same SKU replaces the earlier one; getPurchase gives null for an
     * unowned SKU.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
