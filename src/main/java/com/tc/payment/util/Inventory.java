/*
 * Holds the two maps IabHelper fills while querying, keyed by product ID; either getter gives null
 * for a SKU the store didn't report.
 */
package com.tc.payment.util;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases and the SKU details that the store reported, by SKU. */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
