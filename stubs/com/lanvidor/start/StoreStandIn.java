package com.lanvidor.start;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the store's billing service. It sells the products it is given, "sku=price;...",
 * as "subs" and answers unpaid: it owns nothing, and a buy request answers 1 (cancelled) for a
 * product it sells, else 4 (item unavailable).
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    final Map<String, String> mProducts = new LinkedHashMap<>();
    protected ArrayList<String> mOwned = new ArrayList<>();
    protected ArrayList<String> mSignatures = new ArrayList<>();

    public StoreStandIn(String products) {
        for (String product : products.split(";")) {
            String[] skuAndPrice = product.split("=", 2);
            if (skuAndPrice.length == 2) mProducts.put(skuAndPrice[0].trim(), skuAndPrice[1].trim());
        }
    }

    /**
     * Always 0 here for every type, whereas the store's service answers non-zero, such as 3, where
     * billing is unavailable.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (type.equals("subs") && mProducts.containsKey(sku)) {
                details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", mProducts.get(sku))).toString());
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(mProducts.containsKey(sku) ? 1 : 4);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        boolean subs = type.equals("subs");
        Bundle answer = answer(0);
        // Only subs list owned items here, whereas the store's service lists inapp purchases too.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", subs ? mOwned : new ArrayList<>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", subs ? mSignatures : new ArrayList<>());
        return answer;
    }

    protected static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
