/*
 * Starts MainActivity under Robolectric and drives its Capacitor bridge as the web layer would.
 * Calls go in as JSON messages through the WebView's androidBridge interface. Answers are found by
 * polling the shadow WebView's last evaluated script while stepping the main looper one task at a
 * time. The static callbacks counter and pendingCallback are shared: startCall sets the id that
 * finishCall then waits for, so finishCall answers only the call posted last. The find helpers
 * search view trees depth first to locate overlay buttons and texts.
 */
package de.norrorix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity as the launcher does, with the host's WebView package. */
final class AppHost {
    private AppHost() {
    }

    /**
     * The WebView package is set on the shadow before setup() runs onCreate. A null intent builds
     * with Robolectric's default launch intent. Idling afterwards runs the tasks posted during
     * startup.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper until the condition holds, as work on other threads completes. */
    static void await(java.util.function.BooleanSupplier condition) {
        // Polls every 20 ms against a 10 s wall-clock deadline. Idling each round runs callbacks
        // that other threads have posted to the main looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Shared by startCall and listen, so call ids and listener ids never repeat while the class
     * stays loaded.
     */
    private static int callbacks;

    /**
     * Set only by startCall and read by finishCall.
     */
    private static String pendingCallback;

    /**
     * Calls a plugin method as the web layer does: a message to the bridge's androidBridge
     * interface, then the answer that the bridge evaluates in the WebView.
     */
    static org.json.JSONObject call(MainActivity activity, String pluginId, String method, org.json.JSONObject options) {
        startCall(activity, pluginId, method, options);
        return finishCall(activity);
    }

    /** Posts the call only, for methods that answer after the user acts. */
    static void startCall(MainActivity activity, String pluginId, String method, org.json.JSONObject options) {
        // The first call gets the id "test-1", the next "test-2", and so on.
        pendingCallback = "test-" + (++callbacks);
        post(activity, pendingCallback, pluginId, method, options);
    }

    /**
     * The message carries callbackId, pluginId, methodName and options, and null options are sent
     * as an empty object.
     */
    private static void post(MainActivity activity, String callbackId, String pluginId, String method, org.json.JSONObject options) {
        try {
            org.json.JSONObject message = new org.json.JSONObject()
                    .put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", method)
                    .put("options", options == null ? new org.json.JSONObject() : options);
            ((com.getcapacitor.MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge"))
                    .postMessage(message.toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The answer to the call posted last. */
    static org.json.JSONObject finishCall(MainActivity activity) {
        // Takes the text between the first '(' and the last ')' as the answer. For example, a
        // script such as fn({"callbackId":"test-1"}) gives {"callbackId":"test-1"}. The answer
        // script must therefore wrap the JSON in a single call.
        String js = awaitJavascript(activity, "\"callbackId\":\"" + pendingCallback + "\"");
        try {
            return new org.json.JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a web-layer listener for the plugin's event; its events arrive with the returned id. */
    static String listen(MainActivity activity, String pluginId, String eventName) {
        // Listener ids look like "listener-3" and take their number from the same counter as
        // calls.
        String callbackId = "listener-" + (++callbacks);
        try {
            post(activity, callbackId, pluginId, "addListener", new org.json.JSONObject().put("eventName", eventName));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // Waits so the listener is registered before the test triggers the event.
        settle(activity);
        return callbackId;
    }

    /** Waits until the plugin thread has finished the work posted to it so far. */
    static void settle(MainActivity activity) {
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        // Queues a countdown on the bridge's executor. This relies on the executor running tasks
        // in the order they were posted.
        activity.getBridge().execute(handled::countDown);
        try {
            handled.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper task by task until the WebView evaluates a script holding the part. */
    static String awaitJavascript(MainActivity activity, String part) {
        // Runs one task at a time because the shadow keeps only the last evaluated script, so
        // running several tasks at once could overwrite the script being looked for. When the
        // looper is idle, a 10 ms sleep lets other threads post more work.
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) return js;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no script with " + part);
            if (!main.isIdle()) {
                main.runOneTask();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Only the URL varies: a GET request, not for the main frame, with no gesture, no redirect and
     * empty headers.
     */
    static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The first view of the type under the group, depth first, that the test accepts. */
    static <T extends android.view.View> T find(android.view.ViewGroup group, Class<T> type, java.util.function.Predicate<T> test) {
        // Pre-order: a matching child is returned before anything inside it is searched.
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
            if (child instanceof android.view.ViewGroup) {
                T found = find((android.view.ViewGroup) child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a PIN on the lock overlay's keypad. */
    static void enterPin(android.app.Activity activity, String pin) {
        // Each digit clicks the first button whose text is exactly that digit. Idling afterwards
        // runs whatever the overlay posts in response.
        for (char digit : pin.toCharArray()) {
            find((android.view.ViewGroup) activity.findViewById(android.R.id.content), android.widget.Button.class,
                    button -> button.getText().toString().equals(String.valueOf(digit))).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only visible views match. Buttons are TextViews too, so this can return a button, which
     * tests cast to Button.
     */
    static android.widget.TextView findText(android.view.ViewGroup group, String part) {
        return find(group, android.widget.TextView.class, text -> text.getVisibility() == android.view.View.VISIBLE
                && text.getText().toString().contains(part));
    }

    static android.widget.TextView findText(android.app.Activity activity, String part) {
        return findText((android.view.ViewGroup) activity.findViewById(android.R.id.content), part);
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
