/*
 * Reads only productId and price from the store's JSON; a missing field gives empty text, and
 * malformed JSON throws from the constructor.
 */
package com.tc.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product, from the store's JSON. */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getPrice() { return mPrice; }
}
