/*
 * Cordova plugin whose execute ignores the action and arguments and reports a fixed request ID
 * string as success.
 */
package com.lanvidor.purchase.android;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Purchase extends CordovaPlugin {

	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	String cPurchaseRequestID = "1213452345823749";
    	callbackContext.success(cPurchaseRequestID);
        return false;
    }

}
