package com.lanvidor.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.lanvidor.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, run by Robolectric: the phone's and the page's part. With the store stand-in on the
 * phone, it starts MainActivity, turns the bridge on as cordova.js does, sends the calls of the
 * file -Dcalls through the page's JavaScript interface and prints the page's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    ExposedJsApi bridge;
    int secret;
    int callCount;
    List<String> received = new ArrayList<>();

    @Test
    public void run() throws Exception {
        installStore(new StoreStandIn(System.getProperty("products", "")));
        startApp();
        // The phone's device ID
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 3);
            for (String answer : call(call[0], call[1], call[2])) System.out.println(line + "  ->  " + answer);
        }
    }

    public static void installStore(IBinder store) {
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        var packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, store);
    }

    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        JsPromptResult prompt = new JsPromptResult(result -> {});
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Sends a call as the page does; gives its callback ID. */
    public String send(String service, String action, String args) throws Exception {
        String callbackId = service + ++callCount;
        received.addAll(decode(bridge.exec(secret, service, action, callbackId, args)));
        return callbackId;
    }

    public List<String> call(String service, String action, String args) throws Exception {
        return answers(send(service, action, args));
    }

    /** Runs the main looper until callbackId is answered (5 s at most); gives the answers not given yet. */
    public List<String> answers(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !received.toString().contains(" " + callbackId + " ")
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            received.addAll(decode(bridge.retrieveJsMessages(secret, false)));
        }
        List<String> answers = new ArrayList<String>(received);
        received.clear();
        return answers;
    }

    // The bridge's queue holds its messages as "length message"
    static List<String> decode(String queue) {
        List<String> messages = new ArrayList<>();
        for (int start = 0; queue != null && start < queue.length(); ) {
            int space = queue.indexOf(' ', start);
            int end = space + 1 + Integer.parseInt(queue.substring(start, space));
            messages.add(queue.substring(space + 1, end));
            start = end;
        }
        return messages;
    }
}
