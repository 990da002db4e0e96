/*
 * Keeps the store's purchase JSON exactly as received, for signature checks, and parses it once so
 * that each getter reads one field on demand.
 */
package com.tc.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned or bought item, from the store's purchase JSON and its signature. */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    JSONObject mJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws here, and IabHelper turns that into -1002.
        mJson = new JSONObject(mOriginalJson);
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    /**
     * The opt getters never throw: a missing field, or one of a type that can't be converted,
     * gives empty text, 0 or false.
     */
    public String getOrderId() { return mJson.optString("orderId"); }
    public String getPackageName() { return mJson.optString("packageName"); }
    public String getSku() { return mJson.optString("productId"); }
    public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }
    public int getPurchaseState() { return mJson.optInt("purchaseState"); }
    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
    public String getToken() { return mJson.optString("purchaseToken"); }
    public boolean isAutoRenewing() { return mJson.optBoolean("autoRenewing"); }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
