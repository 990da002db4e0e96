package com.tc.payment;

import android.content.Intent;
import android.content.IntentFilter;

import com.tc.payment.util.IabBroadcastReceiver;
import com.tc.payment.util.IabHelper;
import com.tc.payment.util.IabResult;
import com.tc.payment.util.Inventory;
import com.tc.payment.util.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that wraps IabHelper for subscription purchases. Only one CallbackContext is
 * kept, so results from async setup, inventory queries and purchases go to whichever JavaScript
 * call reached execute last.
 */
public class PaymentSystem extends CordovaPlugin implements IabBroadcastReceiver.IabBroadcastListener {

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    // Current purchase SKU
    String mSKU;
    
    // Product inventory
    Inventory mInventory;
    
    // The helper object
    IabHelper mHelper;
    
    // Cordova callback
    CallbackContext mCallbackContext;
    
    // json object for errors
    JSONObject mJsonError;
    
    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	// Only unrecognised actions return false, and they still get an error object.
    	boolean lbRetVal = false; // Assume failure
    	
    	// Stored before dispatching so the async listeners report to this call. Any later call
    	// replaces it.
    	mCallbackContext = callbackContext;
    	
        if (action.equals("start")) {
            // args[0] is the base64 public key and args[1] an array of SKUs. toStringList gives
            // null if that array can't be read.
            init((String)args.get(0),toStringList((JSONArray)args.get(1)));
            lbRetVal = true;
        } else if (action.equals("purchaseSubscription")) {
            purchaseSubscription((String)args.get(0),(String)args.get(1));
            lbRetVal = true;
        } else if (action.equals("getPurchaseState")) {
    	    // Only valid after start's inventory query has succeeded. Before that mInventory is
    	    // null and this throws out of execute instead of reporting through the callback.
    	    callbackContext.success(getPurchaseState((String)args.get(0)));
    	    lbRetVal = true;
        } else if (action.equals("getProductPrice")) {
    	    // Unlike getPurchaseState, any failure here, including having no inventory yet, is
    	    // caught and sent to the callback as stack trace text.
    	    try {
    	    	callbackContext.success(getPriceForSKU((String)args.get(0)));
			} catch (Exception e) {
				callbackContext.error("Failed because of an exception: " + Arrays.toString(e.getStackTrace()));
			}
    	    lbRetVal = true;
    	}  else {
    	    // If we reached here then we don't understand the method being called
    	    JSONObject jsonError = new JSONObject();
    	    // JSONObject.put with a null value removes the key, so this error only carries
    	    // "Message". The same applies to the other null ResponseCode puts.
    	    jsonError.put("ResponseCode", null);
    	    jsonError.put("Message", "Cannot identify function being called: " + action);
    	    callbackContext.error(jsonError);
    	}
    	
    	return lbRetVal;
    	
    }
    
    // Creates a list from a JSONArray of strings, or null if the array can't be read
    List<String> toStringList( JSONArray jsonArray ) {
        List<String> stringList = null;
        try {
            stringList = new ArrayList<String>();
            for ( int i = 0, l = jsonArray.length(); i < l; i++ ) {
                stringList.add( jsonArray.get( i ).toString() );
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
            // Drops the items already copied, so callers never get a partial list.
            stringList = null;
        }
        return stringList;
    }
    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        if (mBroadcastReceiver != null) {
            // The receiver is only registered after setup succeeds, hence the null check. Leaving
            // it registered would leak it with the activity.
            cordova.getActivity().unregisterReceiver(mBroadcastReceiver);
        }

        // very important:
        if (mHelper != null) {
            mHelper.dispose();
            // The inventory and purchase listeners check for null and stop, so results arriving
            // after destruction are ignored.
            mHelper = null;
        }
    }
    
    // Handle activity results
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Pass on the activity result to the helper for handling
            if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
    }

    // Sets up billing and queries the inventory for the given SKUs
    public void init(String publicKey, List<String> otherSkus) {
    	
        // Set listener on the Activity to process any outcomes
    	cordova.setActivityResultCallback(this);
    	    	
    	// Base 64 encoded public key
        String base64EncodedPublicKey = publicKey;
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(cordova.getActivity(), base64EncodedPublicKey);
        
        // Listener that's called when we finish querying the items and subscriptions we own
        mGotInventoryListener = setUpGotInventoryListener();
        
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    try {
    	    	        // On setup failure no receiver is registered and no inventory is queried,
    	    	        // so mInventory stays null.
    	    	        mJsonError = new JSONObject();
    	    	        mJsonError.put("ResponseCode", result.getResponse());
    	    	        mJsonError.put("Message",result.getMessage());
    	    	        mCallbackContext.error( mJsonError );
    	    	    } catch (JSONException e) {
    	    	    	e.printStackTrace();
    	    	    }
                    return;
                }

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up,
                // but before the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(PaymentSystem.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                cordova.getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(true,otherSkus,mGotInventoryListener);
            }
        });
    }
    
    // Just purchase a subscription
    private void purchaseSubscription(String sku, String payload) throws JSONException {    	    	
    	// Some sanity checks to see if the user is ready to make purchases
        if (!mHelper.subscriptionsSupported()) {
        	// Requires start to have run, since mHelper is only created there.
        	mJsonError = new JSONObject();
	        mJsonError.put("ResponseCode", null);
	        mJsonError.put("Message","Subscriptions not supported on your device.");
	        mCallbackContext.error( mJsonError );
            return;
        }
    	
        // Store the SKU
        mSKU = sku;
    	
    	// Listener that's called when the purchase flow finishes
    	mPurchaseFinishedListener = setUpPurchaseFinishedListener();
    	
        // "subs" sets the item type, and no old SKUs are replaced. The result comes back through
        // onActivityResult only because init registered this plugin as the result callback, and
        // RC_REQUEST is the code handed to the helper there.
        mHelper.launchPurchaseFlow(cordova.getActivity(), mSKU, "subs",null, RC_REQUEST, mPurchaseFinishedListener, payload);
    }
    
    /**
     * Requires an inventory queried with SKU details that included this SKU.
     */
    public String getPriceForSKU(String sku) {
        return mInventory.getSkuDetails(sku).getPrice();
    }
    
    public int getPurchaseState(String sku) {
        return mInventory.getPurchase(sku).getPurchaseState();
    }
    
    // We're being notified that we have a purchase that's occured possibly outside of the app
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }
    
    /**
     * Shared by start and by broadcasts. On success it replaces mInventory and reports success
     * with no payload.
     */
    private IabHelper.QueryInventoryFinishedListener setUpGotInventoryListener() {
    	
    	return new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {

                	try {
    	    	        mJsonError = new JSONObject();
    	    	        mJsonError.put("ResponseCode", result.getResponse());
    	    	        mJsonError.put("Message",result.getMessage());
    	    	        mCallbackContext.error( mJsonError );
    	    	    } catch (JSONException e) {
    	    	    	e.printStackTrace();
    	    	    }
                    
                    return;
                }

                // Store the inventory
                mInventory = inventory;
                
                // Sent only once mInventory is set, so price and state lookups are usable from
                // this point.
                mCallbackContext.success();
                
            }
        };
    	
    }
    
    private IabHelper.OnIabPurchaseFinishedListener setUpPurchaseFinishedListener() {
    	
    	return new IabHelper.OnIabPurchaseFinishedListener() {
    	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    	        // A null helper means onDestroy has already run.
    	        if (mHelper == null) return;

    	        if (result.isFailure()) {

    	        	try {
        	    	        mJsonError = new JSONObject();
        	    	        mJsonError.put("ResponseCode", result.getResponse());
        	    	        mJsonError.put("Message",result.getMessage());
        	    	        mCallbackContext.error( mJsonError );
        	    	    } catch (JSONException e) {
        	    	    	e.printStackTrace();
        	    	    }
    	            
    	            return;
    	        }
    	        
                // Check that the purchased SKU is the one requested
                if (purchase.getSku().equals(mSKU)) {
                	// return the purchase details
                	mCallbackContext.success(getPurchaseJSON(purchase));
                } else {
                	try {
        	    	        mJsonError = new JSONObject();
        	    	        mJsonError.put("ResponseCode", null);
        	    	        mJsonError.put("Message","SKU returned does not matched SKU passed in.");
        	    	        mCallbackContext.error( mJsonError );
        	    	    } catch (JSONException jsone) {
        	    	    	jsone.printStackTrace();
        	    	    }
                }
                
    	    }
    	};
    	
    }
    
    /**
     * Returns null if any field fails to serialise, not a partly filled object.
     */
    private JSONObject getPurchaseJSON(Purchase purchase) {
    	JSONObject lJSONObject = null;
	    try {
			lJSONObject = new JSONObject();
			lJSONObject.put("OrderId", purchase.getOrderId());
			lJSONObject.put("ItemType", purchase.getItemType());
			lJSONObject.put("AutoRenewing", purchase.isAutoRenewing());
			lJSONObject.put("PackageName", purchase.getPackageName());
			lJSONObject.put("Sku", purchase.getSku());
			lJSONObject.put("PurchaseTime", purchase.getPurchaseTime());
			lJSONObject.put("PurchaseState", purchase.getPurchaseState());
			lJSONObject.put("DeveloperPayload", purchase.getDeveloperPayload());
			lJSONObject.put("Token", purchase.getToken());
			lJSONObject.put("Signature", purchase.getSignature());
			lJSONObject.put("OriginalJson", purchase.getOriginalJson());
		} catch (JSONException jsone) {
			jsone.printStackTrace();
			lJSONObject = null;
		}
		return lJSONObject;
    }


}
