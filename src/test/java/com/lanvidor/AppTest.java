/*
 * Starts the app through AppStart before each test and calls its plugins the way the page would,
 * then checks the Cordova-encoded answers, whose callback IDs count the calls made so far.
 */
package com.lanvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.lanvidor.start.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    AppStart app = new AppStart();

    @Before
    public void startApp() {
        app.startApp();
    }

    @Test
    public void startLoadsTheLaunchPageAndFindsThePluginsThroughConfig() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
        for (String service : new String[] {"PaymentSystem", "PhoneUtils", "Purchase"}) {
            // F02 would be a failure with Cordova's status 2, class not found, so this check shows
            // that each service name resolves to a plugin, whatever the action does.
            assertFalse(app.call(service, "unknown", "[\"a\"]").get(0).startsWith("F02"));
        }
    }

    @Test
    public void phoneUtilsAnswersTheDeviceIdOrElseTheSerialNumber() throws Exception {
        ShadowTelephonyManager phone = shadowOf(app.activity.getSystemService(TelephonyManager.class));
        phone.setDeviceId("356938035643809");
        // A device ID that is set answers both getIMEI and getDeviceID, as a string (the leading
        // s).
        assertEquals("[S01 PhoneUtils1 s356938035643809]", app.call("PhoneUtils", "getIMEI", "[]").toString());
        assertEquals("[S01 PhoneUtils2 s356938035643809]", app.call("PhoneUtils", "getDeviceID", "[]").toString());
        // With no device ID, getDeviceID falls back to the ro.serialno system property.
        phone.setDeviceId(null);
        ShadowSystemProperties.override("ro.serialno", "SER0042");
        assertEquals("[S01 PhoneUtils3 sSER0042]", app.call("PhoneUtils", "getDeviceID", "[]").toString());
        // An unknown action fails with status 9 and a text made of the action and its first
        // argument.
        assertEquals("[F09 PhoneUtils4 sother: x]", app.call("PhoneUtils", "other", "[\"x\"]").toString());
    }

    @Test
    public void purchaseAnswersItsRequestIdToAnyAction() throws Exception {
        assertEquals("[S01 Purchase1 s1213452345823749]", app.call("Purchase", "anything", "[]").toString());
    }
}
