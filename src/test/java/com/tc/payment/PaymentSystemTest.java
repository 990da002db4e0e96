/*
 * Runs the PaymentSystem plugin against StoreStandIn and PaidStore, bound as the billing service.
 * Each test has its own RSA key pair: the public key goes to start, and the private key signs
 * purchase JSON, so IabHelper's verification passes or fails as the test chooses.
 */
package com.tc.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.lanvidor.start.AppStart;
import com.lanvidor.start.StoreStandIn;
import com.tc.payment.util.IabBroadcastReceiver;
import com.tc.payment.util.IabResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentSystemTest {
    /**
     * Its productId matches the product the stores sell, and its developerPayload matches what buy
     * sends, so owned and bought purchases describe the same item.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"sub_month\",\"purchaseState\":0,\"developerPayload\":\"payload\"}";

    AppStart app = new AppStart();
    KeyPair keys;

    public PaymentSystemTest() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** A paid store, which only a test may make. */
    class PaidStore extends StoreStandIn {
        PaidStore() {
            super("sub_month=4.99 EUR");
        }

        /**
         * Adds to the lists that getPurchases hands out for subs, at the same index so data and
         * signature pair. Because those lists are shared, owning an item after start shows on the
         * next query.
         */
        PaidStore own(String signature) {
            mOwned.add(PURCHASE);
            mSignatures.add(signature);
            return this;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Answers 0 with a real PendingIntent, so IabHelper starts it and Robolectric records
            // the request, which buy reads back.
            Bundle answer = answer(0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    // Starts the app, with the store if any, and calls start with the test's key
    String start(StoreStandIn store) throws Exception {
        // The store must be installed before startApp so setup finds it; with null, setup finds no
        // service and answers 3.
        if (store != null) AppStart.installStore(store);
        app.startApp();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        return pay("start", "[\"" + key + "\", [\"sub_month\"]]");
    }

    String pay(String action, String args) throws Exception {
        return app.call("PaymentSystem", action, args).toString();
    }

    // Buys sub_month; the store's answer is delivered to the activity
    String buy(String signature) throws Exception {
        String callbackId = app.send("PaymentSystem", "purchaseSubscription", "[\"sub_month\",\"payload\"]");
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature);
        // Delivers RESULT_OK with the request code IabHelper passed to startIntentSenderForResult,
        // so handleActivityResult takes it. The extras carry no RESPONSE_CODE, which IabHelper
        // reads as 0.
        shadowOf(app.activity).callOnActivityResult(shadowOf(app.activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, data);
        return app.answers(callbackId).toString();
    }

    @Test
    public void startSetsBillingUpWithTheStoreOrAnswersUnavailable() throws Exception {
        assertTrue(start(null).startsWith("[F09 PaymentSystem1 {\"ResponseCode\":3,"));
        // The key "KEY" is never decoded here because nothing is owned and nothing bought, so this
        // start answers OK.
        AppStart.installStore(new StoreStandIn(""));
        assertEquals("[S01 PaymentSystem2 sOK]", pay("start", "[\"KEY\", []]"));
    }

    @Test
    public void productPriceIsTheStoresPriceOrAnError() throws Exception {
        start(new StoreStandIn("sub_month=4.99 EUR"));
        assertEquals("[S01 PaymentSystem2 s4.99 EUR]", pay("getProductPrice", "[\"sub_month\"]"));
        assertTrue(pay("getProductPrice", "[\"sub_none\"]").startsWith("[F09 PaymentSystem3 sFailed"));
    }

    @Test
    public void paidPurchaseAnswersItsJsonAndItsState() throws Exception {
        start(new PaidStore().own(sign(PURCHASE)));
        assertEquals("[S01 PaymentSystem2 n0]", pay("getPurchaseState", "[\"sub_month\"]"));
        String answer = buy(sign(PURCHASE));
        assertTrue(answer, answer.startsWith("[S01 PaymentSystem3 {\"OrderId\":\"GPA.1\",\"ItemType\":\"subs\"")
                && answer.contains("\"Sku\":\"sub_month\"") && answer.contains("\"DeveloperPayload\":\"payload\""));
    }

    @Test
    public void tamperedSignatureAnswersAnError() throws Exception {
        // The signatures cover "{}" instead of PURCHASE, so both the owned-item query during start
        // and the bought item fail verification with -1003.
        assertTrue(start(new PaidStore().own(sign("{}"))).startsWith("[F09 PaymentSystem1 {\"ResponseCode\":-1003,"));
        assertTrue(buy(sign("{}")).startsWith("[F09 PaymentSystem2 {\"ResponseCode\":-1003,"));
    }

    @Test
    public void standInStoreRefusesThePurchase() throws Exception {
        start(new StoreStandIn("sub_month=4.99 EUR"));
        // StoreStandIn answers 1 for a product it sells, and IabHelper passes that code to the
        // listener unchanged.
        assertTrue(pay("purchaseSubscription", "[\"sub_month\",\"payload\"]").startsWith("[F09 PaymentSystem2 {\"ResponseCode\":1,"));
    }

    @Test
    public void purchaseBroadcastAnswersTheLastCallAgain() throws Exception {
        PaidStore store = new PaidStore();
        start(store);
        String purchase = app.send("PaymentSystem", "purchaseSubscription", "[\"sub_month\",\"payload\"]");
        // No activity result is delivered. Owning the item and then broadcasting must make the
        // plugin answer the waiting purchase call with OK, and getPurchaseState then sees the
        // item.
        store.own(sign(PURCHASE));
        app.activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("[S01 PaymentSystem2 sOK]", app.answers(purchase).toString());
        assertEquals("[S01 PaymentSystem3 n0]", pay("getPurchaseState", "[\"sub_month\"]"));
    }

    @Test
    public void unknownActionAnswersItsMessageAndDestroyReleasesTheStore() throws Exception {
        start(new StoreStandIn(""));
        assertEquals("[F09 PaymentSystem2 {\"Message\":\"Cannot identify function being called: refund\"}]",
                pay("refund", "[]"));
        // Destroying the activity must unregister the IabBroadcastReceiver and unbind exactly one
        // service connection.
        app.controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof IabBroadcastReceiver));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void iabResultDescribesItsResponse() {
        // A blank message gives only the description; any other message gets the description
        // appended in parentheses, and codes outside both tables read as Unknown response.
        assertEquals("3:Billing unavailable", new IabResult(3, "  ").getMessage());
        assertEquals("Failed (response: -1003:Signature verification failed)", new IabResult(-1003, "Failed").getMessage());
        assertEquals("42:Unknown response", new IabResult(42, null).getMessage());
    }
}
