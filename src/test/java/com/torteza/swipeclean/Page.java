package com.torteza.swipeclean;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The web page's side of the bridge, as the tests play it: it starts MainActivity, posts calls to
 * the "androidBridge" interface and reads what comes back through window.Capacitor.fromNative.
 */
final class Page {

    private static final String PREFIX = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final WebView webView;
    private final List<JSONObject> received = new ArrayList<>();
    private String lastSeen;
    private int nextId;

    private Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    static Page open() {
        return new Page();
    }

    /** Posts one call and returns its callback id; events of a listener come back under it. */
    String post(String method, String options) throws Exception {
        String callbackId = String.valueOf(++nextId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "PhotoLibrary")
                .put("methodName", method)
                .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return callbackId;
    }

    /** Calls a method and waits for its answer: {success, data} or {success: false, error}. */
    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    JSONObject answer(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject m : received) {
                if (m.getString("callbackId").equals(callbackId) && !m.optBoolean("save")) {
                    received.remove(m);
                    return m;
                }
            }
            if (!pump()) Thread.sleep(5);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    /** Runs the main looper until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            if (!pump()) Thread.sleep(5);
        }
    }

    /** The data of every event sent so far to the listener added under callbackId. */
    List<JSONObject> events(String callbackId) throws Exception {
        while (pump()) { }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : received) {
            if (m.getString("callbackId").equals(callbackId)) out.add(m.getJSONObject("data"));
        }
        return out;
    }

    /** Runs one main-looper task and keeps what it sent to the page; false when none was queued. */
    private boolean pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (looper.isIdle()) return false;
        looper.runOneTask();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && js != lastSeen && js.startsWith(PREFIX)) {
            lastSeen = js;
            received.add(new JSONObject(js.substring(PREFIX.length(), js.length() - 1)));
        }
        return true;
    }
}
