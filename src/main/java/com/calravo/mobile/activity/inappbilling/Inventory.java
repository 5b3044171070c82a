package com.calravo.mobile.activity.inappbilling;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The products queried and the purchases owned, keyed by SKU. */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** The SKUs held: those with details and those owned. */
    public Set<String> getSkuKey() {
        Set<String> skus = new TreeSet<String>(mSkuMap.keySet());
        skus.addAll(mPurchaseMap.keySet());
        return skus;
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
