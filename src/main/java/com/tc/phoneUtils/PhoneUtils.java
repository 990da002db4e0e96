/*
 * Cordova plugin that exposes a device identifier to JavaScript. Both getIMEI and getDeviceID
 * resolve to one lookup: the telephony device ID, or, when that is null, the ro.serialno system
 * property read through reflection. Other actions send an error callback and return false.
 */
package com.tc.phoneUtils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneUtils extends CordovaPlugin {

	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean lbRetVal = true;
        if (action.equals("getIMEI")) {
            callbackContext.success(getIMEI());
        } else if (action.equals("getDeviceID")) {
            callbackContext.success(getDeviceID());
        } else {
        	lbRetVal= false;
            // Unknown actions echo the action and first argument, or null when there is none.
            callbackContext.error(action +": "+(args.opt(0)));
        }
        return lbRetVal;
    }
    
	private String getDeviceID() {
		return getIMEI();
	}

    private String getIMEI() {

    	String result = "";

        // With no activity there is no context, so the empty string is returned.
        Context c = this.cordova.getActivity();
        if (c != null)
        {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getDeviceId();
            if (result == null)
                result = getSerialNumber();
        }

        return result;
    }

    // Reads the device serial number through the hidden SystemProperties class
    private String getSerialNumber()
    {
        String lcRetVal = "";
        try
        {
            // SystemProperties is not public SDK API, so it is reached by name; any exception
            // keeps the empty string.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // The get method is static, so the receiver argument is ignored.
            lcRetVal = (String)get.invoke(c, "ro.serialno");
        }
        catch (Exception ignore)
        {
        }

        return lcRetVal;
    }

}
