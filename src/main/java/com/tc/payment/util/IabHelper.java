/*
 * Binds the store's billing service, then buys items and reads owned items and product details
 * through it. startSetup binds the service and records whether subscriptions work. Every later
 * call uses the bound mService, so it needs setup to have reported 0. A purchase has two steps:
 * launchPurchaseFlow saves the waiting flow, and the activity must then hand its result to
 * handleActivityResult. Every purchase, bought or owned, must pass verifyPurchase.
 */
package com.tc.payment.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API 3) and checks purchases against the app's
 * public key. Listeners are called on the main thread.
 */
public class IabHelper {

    // Response codes of the store (0, OK, to 8) and failure codes of this helper
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_DATA = -1007;
    static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1008;

    /**
     * The first table is indexed by the store code itself (0 to 8), the second by how far a helper
     * code lies below -1001, so both must keep the order of the codes above.
     */
    private static final String[] STORE_DESCRIPTIONS = ("OK/User cancelled/Service unavailable/Billing unavailable/"
            + "Item unavailable/Developer error/Error/Item already owned/Item not owned").split("/");
    private static final String[] HELPER_DESCRIPTIONS = ("Remote exception/Bad response from the store/"
            + "Signature verification failed/Could not send the purchase intent/User cancelled/"
            + "Unknown purchase response/Purchase data missing/Subscriptions not available").split("/");

    static final String RESPONSE_CODE = "RESPONSE_CODE";

    Context mContext;
    String mSignatureBase64;
    /**
     * Set when the connection arrives and cleared on disconnect; store calls read it directly, so
     * they need a connected service.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * False until setup gets 0 for "subs"; while it is false, subscription purchases are refused
     * before any store call.
     */
    boolean mSubscriptionsSupported;

    // The purchase flow waiting for its result
    int mRequestCode;
    /**
     * These are saved only once the store has given a buy intent. A non-null listener marks a flow
     * as waiting, and a result matches that flow by mRequestCode.
     */
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds to the store's billing service; without a store the listener gets response 3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // With no matching service, the listener gets 3 at once and nothing is bound, so dispose
        // has nothing to release.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(3, null));
            return;
        }
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            // Android runs this on the main thread after bindService returns, so the setup result
            // normally arrives later, not from inside startSetup.
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(3, packageName, "inapp");
                    // A non-zero "inapp" code becomes the setup result, and the subscription check
                    // is skipped.
                    if (response != 0) {
                        listener.onIabSetupFinished(new IabResult(response, null));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, "subs") == 0;
                    listener.onIabSetupFinished(new IabResult(0, null));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, null));
                }
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /** Starts the store's buy intent; the result comes to handleActivityResult. oldSkus is not read. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // The listener gets -1008 with no purchase, and no flow is left waiting.
        if (itemType.equals("subs") && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, null), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A refusal reaches the listener with the store's own code and leaves the saved flow
            // untouched.
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The store's answer returns through act's onActivityResult with requestCode, which
            // the activity must pass to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, null), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, null), null);
        }
    }

    /** Hands the store's answer to the waiting purchase flow; false where it isn't for that flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code or when nothing waits, including a second
        // delivery of the same result, so the caller can handle that result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a listener that starts a new purchase keeps that
        // new flow waiting.
        mPurchaseListener = null;

        // Without usable data, RESULT_CANCELED gives -1005 and every other result code gives
        // -1006, as does RESULT_OK with null data.
        int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // An intent without RESPONSE_CODE counts as 0.
            response = data.getIntExtra(RESPONSE_CODE, 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Only a store 0 is checked further: a missing string gives -1007 and a failed
            // signature gives -1003. Other store codes pass through with no purchase.
            if (response == 0) {
                response = purchaseData == null || signature == null ? IABHELPER_MISSING_DATA
                        : verifyPurchase(purchaseData, signature) ? 0 : IABHELPER_VERIFICATION_FAILED;
            }
            try {
                // If the verified JSON doesn't parse, the code becomes -1002 and purchase stays
                // null.
                if (response == 0) purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, null), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /** Off the main thread, reads what is owned and, where asked, the details of those and of moreSkus. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        String[] itemTypes = {"inapp", "subs"};
        new Thread(() -> {
            Inventory inv = new Inventory();
            int response = 0;
            try {
                // Runs inapp, then subs; the first non-zero code stops all later queries, and inv
                // keeps what was read. Example: inapp gives 0 with two purchases and subs gives 6,
                // so the listener gets 6 and an inventory holding the two.
                for (String itemType : itemTypes) {
                    if (response == 0) response = queryPurchases(inv, itemType);
                }
                for (String itemType : itemTypes) {
                    // Details come after both purchase lists because querySkuDetails takes its
                    // SKUs from the purchases already in inv.
                    if (response == 0 && querySkuDetails) response = querySkuDetails(inv, itemType, moreSkus);
                }
            } catch (RemoteException e) {
                // Exceptions become codes, so the listener still gets its one answer, with inv
                // filled as far as the queries got.
                response = IABHELPER_REMOTE_EXCEPTION;
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            IabResult result = new IabResult(response, null);
            handler.post(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != 0) return response;
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists pair by index. The first failed signature stops the loop with -1003, and
        // the purchases before it stay in inv.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) return IABHELPER_VERIFICATION_FAILED;
            Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
            // Keyed by productId, so a later purchase of the same SKU replaces an earlier one,
            // also across types.
            inv.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        return 0;
    }

    int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        // Every owned SKU of both types, plus moreSkus, is asked for under this type, with
        // duplicates kept. Example: owned sub_month and moreSkus [sub_year] send [sub_month,
        // sub_year] for inapp and again for subs.
        ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) skuList.addAll(moreSkus);
        if (skuList.isEmpty()) return 0;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != 0) return response;
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails details = new SkuDetails(json);
            inv.mSkuMap.put(details.mSku, details);
        }
        return 0;
    }

    // True where signature is the store's SHA1withRSA signature of signedData under the app's key
    boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // getBytes uses the platform charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** A short text for a store response code or a failure code of this helper. */
    public static String getResponseDesc(int code) {
        // Example: 3 gives "3:Billing unavailable". -1003 gives index -1001 - (-1003) = 2,
        // "Signature verification failed". 42 or -1009 give Unknown response.
        if (code >= 0 && code < STORE_DESCRIPTIONS.length) return code + ":" + STORE_DESCRIPTIONS[code];
        int helperIndex = IABHELPER_REMOTE_EXCEPTION - code;
        if (helperIndex >= 0 && helperIndex < HELPER_DESCRIPTIONS.length) return code + ":" + HELPER_DESCRIPTIONS[helperIndex];
        return code + ":Unknown response";
    }
}
