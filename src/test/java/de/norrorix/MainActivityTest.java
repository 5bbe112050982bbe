/*
 * Drives MainActivity through AppHost. It checks login deep links, tablet mission intents, the
 * WebViewClient's serving of bundled assets, reset and retry, the app-lock overlay, back handling,
 * the tablet-location broadcast and the restoring of cookies. Results are read from the shadow
 * WebView's last loaded URL or evaluated script and from CompanionPrefs. Several tests store
 * preferences before calling AppHost.start because the activity reads them while starting.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void loginLinksStoreServerAndTenantAndOpenTheLocalLogin() {
        // The stored server is normalized to the api origin and the tenant is lower-cased. The
        // login URL still carries the link's own "BW" and adds next=/companion.
        MainActivity activity = AppHost.start(view("de.norrorix://login?server=https://bw.dispatch.example&tenant=BW")).get();
        assertEquals("https://api.dispatch.example", CompanionPrefs.getTargetUrl(app));
        assertEquals("bw", CompanionPrefs.getTenant(app));
        Uri login = Uri.parse(AppHost.loadedUrl(activity));
        assertEquals("/login", login.getPath());
        assertEquals("BW", login.getQueryParameter("tenant"));
        assertEquals("/companion", login.getQueryParameter("next"));

        // For an https link on the vendor host, the server is stored unchanged and passed on as a
        // server parameter, with no next parameter.
        Uri universal = Uri.parse(AppHost.loadedUrl(AppHost.start(view("https://fw.app-vendor.example/login?tenant=ni")).get()));
        assertEquals("https://fw.app-vendor.example", CompanionPrefs.getTargetUrl(app));
        assertEquals("https://fw.app-vendor.example", universal.getQueryParameter("server"));
        assertNull(universal.getQueryParameter("next"));

        // A server with an ftp scheme is ignored, and the local root loads.
        MainActivity ignored = AppHost.start(view("de.norrorix://login?server=ftp://files.example")).get();
        assertEquals("http://localhost", AppHost.loadedUrl(ignored));
        // A link naming a server outside the service's domains changes nothing.
        assertEquals("http://localhost", AppHost.loadedUrl(AppHost.start(view("de.norrorix://login?server=https://other.example")).get()));
        // The server stored by the earlier link survives the rejected links.
        assertEquals("https://fw.app-vendor.example", CompanionPrefs.getTargetUrl(app));
    }

    @Test
    public void loginLinkWhileRunningRecreatesTheActivity() {
        ActivityController<MainActivity> controller = AppHost.start(null);
        MainActivity first = controller.get();
        // A login link delivered to the running activity is expected to replace it with a new
        // instance.
        controller.newIntent(view("de.norrorix://login?server=https://bw.dispatch.example"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
        assertEquals("https://api.dispatch.example", CompanionPrefs.getTargetUrl(app));
        assertEquals("/login", Uri.parse(AppHost.loadedUrl(controller.get())).getPath());
    }

    @Test
    public void tabletMissionIntentSetsTheRoleAndOpensTheTabletViewOnce() {
        Intent mission = new Intent().putExtra("openTabletMission", true).putExtra("vehicleId", "HLF 1");
        ActivityController<MainActivity> controller = AppHost.start(mission);
        assertEquals("TABLET", CompanionPrefs.getUserRole(app));
        // Sets the TABLET role and loads the tablet page with the vehicle id URL-encoded, so the
        // space becomes %20.
        assertEquals("http://localhost/tablet/?vehicleId=HLF%201", AppHost.loadedUrl(controller.get()));

        // A second tablet intent leaves the page loaded by the first one in place.
        controller.newIntent(new Intent().putExtra("openTabletMission", true).putExtra("vehicleId", "ELW"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/tablet/?vehicleId=HLF%201", AppHost.loadedUrl(controller.get()));
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void localRequestsAreServedFromTheBundledAssets() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        WebViewClient client = shadowOf(AppHost.webView(activity)).getWebViewClient();
        String index = new String(app.getAssets().open("public/index.html").readAllBytes(), StandardCharsets.UTF_8);

        // The root path returns the bundled index.html as text/html.
        WebResourceResponse root = client.shouldInterceptRequest(AppHost.webView(activity), AppHost.request("http://localhost/"));
        assertEquals("text/html", root.getMimeType());
        assertEquals(index, body(root));
        // A route with no file extension falls back to index.html.
        WebResourceResponse route = client.shouldInterceptRequest(AppHost.webView(activity), AppHost.request("http://localhost/companion/settings"));
        assertEquals(index, body(route));
        // A missing file that has an extension gets a 404 instead of the index.
        WebResourceResponse missing = client.shouldInterceptRequest(AppHost.webView(activity), AppHost.request("http://localhost/assets/app.js"));
        assertEquals(404, missing.getStatusCode());
        WebResourceResponse capacitor = client.shouldInterceptRequest(AppHost.webView(activity), AppHost.request("http://localhost/capacitor.js"));
        // Handed to the bridge's local server, not to the asset fallback (which answers text/plain).
        assertEquals("text/javascript", capacitor.getMimeType());
    }

    @Test
    public void assetRulesPickCandidatesAndMimeTypes() {
        // Paths ending in '/' try index.html inside the folder and then a .html file. Paths whose
        // last segment has no extension also try the bare path and finally the root index. The dot
        // in "v1.2" does not count because only the last segment is checked. A file name with an
        // extension is tried only as given.
        assertEquals("[public/index.html]", MainActivity.getAssetCandidates("").toString());
        assertEquals("[public/tablet/index.html, public/tablet.html]", MainActivity.getAssetCandidates("tablet/").toString());
        assertEquals("[public/login/index.html, public/login.html, public/login, public/index.html]",
                MainActivity.getAssetCandidates("login").toString());
        assertEquals("[public/v1.2/app/index.html, public/v1.2/app.html, public/v1.2/app, public/index.html]",
                MainActivity.getAssetCandidates("v1.2/app").toString());
        assertEquals("[public/js/app.js]", MainActivity.getAssetCandidates("js/app.js").toString());
        // Extensions match regardless of case, and an unknown extension is served as text/html.
        assertEquals("application/javascript", MainActivity.getMimeType("a/B.MJS"));
        assertEquals("font/woff2", MainActivity.getMimeType("f.woff2"));
        assertEquals("text/html", MainActivity.getMimeType("unknown.bin"));
    }

    @Test
    public void resetClearsTheServerSettingsAndRecreatesAndRetryRecreates() throws Exception {
        CompanionPrefs.setTargetUrl(app, "https://bw.dispatch.example");
        CompanionPrefs.saveAuthToken(app, CompanionPrefs.getTargetUrl(app), "t");
        ActivityController<MainActivity> controller = AppHost.start(null);
        MainActivity first = controller.get();
        WebViewClient client = shadowOf(AppHost.webView(first)).getWebViewClient();

        // A request with reset=true clears the server URL and the Capacitor token, then recreates
        // the activity.
        client.shouldInterceptRequest(AppHost.webView(first), AppHost.request("http://localhost/index.html?reset=true"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CompanionPrefs.getTargetUrl(app));
        assertNull(CompanionPrefs.getCapacitorPrefs(app).getString(CompanionPrefs.CAP_ACCESS_TOKEN_KEY, null));
        MainActivity second = controller.get();
        assertNotSame(first, second);

        WebViewClient again = shadowOf(AppHost.webView(second)).getWebViewClient();
        // Navigating with retry=true is intercepted, which returns true, and recreates the
        // activity.
        assertTrue(again.shouldOverrideUrlLoading(AppHost.webView(second), AppHost.request("http://localhost/index.html?retry=true")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(second, controller.get());
    }

    @Test
    public void appLockAsksOnStartAndAfterTheTimeoutAndUnlocksWithThePin() {
        CompanionPrefs.setAppLockSecret(app, "2580");
        CompanionPrefs.setAppLockEnabled(app, true);
        ActivityController<MainActivity> controller = AppHost.start(null);
        MainActivity activity = controller.get();
        // With a secret stored and the lock on, the overlay shows as soon as the activity starts.
        assertTrue(AppLockOverlayController.isOverlayVisible(activity));

        // A wrong PIN keeps the overlay and shows an error text.
        AppHost.enterPin(activity, "1111");
        assertNotNull(AppHost.findText(activity, "Falsche PIN"));
        AppHost.enterPin(activity, "2580");
        assertFalse(AppLockOverlayController.isOverlayVisible(activity));

        // Returning at once under the default timeout keeps the app unlocked.
        controller.pause().stop().restart().start().resume();
        assertFalse(AppLockOverlayController.isOverlayVisible(activity));

        // A timeout of 0 locks the app again on every return.
        CompanionPrefs.setAppLockTimeoutSeconds(app, 0);
        controller.pause().stop().restart().start().resume();
        assertTrue(AppLockOverlayController.isOverlayVisible(activity));
    }

    @Test
    public void forgottenPinLogsOut() {
        CompanionPrefs.setTargetUrl(app, "https://bw.dispatch.example");
        CompanionPrefs.saveAuthToken(app, CompanionPrefs.getTargetUrl(app), "tok");
        CompanionPrefs.setAppLockSecret(app, "2580");
        CompanionPrefs.setAppLockEnabled(app, true);
        MainActivity activity = AppHost.start(null).get();

        // The "vergessen" link asks for confirmation. Accepting it removes the secret, the token
        // and the API cookies, and loads the local login page.
        AppHost.findText(activity, "vergessen").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(CompanionPrefs.hasAppLockSecret(app));
        assertNull(CompanionPrefs.getAuthToken(app, CompanionPrefs.getTargetUrl(app)));
        assertNull(CookieManager.getInstance().getCookie("https://api.dispatch.example"));
        assertEquals("http://localhost/login", AppHost.loadedUrl(activity));
    }

    @Test
    public void backButtonGoesToTheWebListenerOrFallsBack() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // While the web view can go back and the page is below /companion, back calls goBack.
        shadowOf(AppHost.webView(activity)).setCanGoBack(true);
        AppHost.webView(activity).loadUrl("http://localhost/companion/alarms");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(AppHost.webView(activity)).getGoBackInvocations());

        AppHost.webView(activity).loadUrl("http://localhost/companion");
        // On /companion itself, back moves the task to the background instead, even though
        // canGoBack is still true.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        String listener = AppHost.listen(activity, "App", "backButton");
        // With a web listener registered, back is delivered as a backButton event reporting
        // canGoBack false, and goBack is not called again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        String event = AppHost.awaitJavascript(activity, listener);
        assertTrue(event.contains("\"canGoBack\":false"));
        assertEquals(1, shadowOf(AppHost.webView(activity)).getGoBackInvocations());
    }

    @Test
    public void tabletLocationBroadcastReachesTheWebView() {
        MainActivity activity = AppHost.start(null).get();
        // A broadcast with no coordinates sends no location script.
        app.sendBroadcast(new Intent(MainActivity.ACTION_TABLET_LOCATION_BROADCAST).setPackage(app.getPackageName())
                .putExtra("status", 3));
        shadowOf(Looper.getMainLooper()).idle();
        String before = shadowOf(AppHost.webView(activity)).getLastEvaluatedJavascript();
        assertTrue(before == null || !before.contains("norrorix:tablet-location"));

        app.sendBroadcast(new Intent(MainActivity.ACTION_TABLET_LOCATION_BROADCAST).setPackage(app.getPackageName())
                .putExtra("lat", 52.6).putExtra("lng", 10.05).putExtra("speed", 3.5f).putExtra("status", 3));
        String js = AppHost.awaitJavascript(activity, "norrorix:tablet-location");
        // Coordinates are written with seven decimals and speed with two, so 52.6 appears as
        // 52.6000000 and 3.5 as 3.50.
        assertTrue(js, js.contains("lat: 52.6000000, lng: 10.0500000, speed: 3.50, status: 3"));
    }

    @Test
    public void storedTokenAndTenantAreRestoredAsCookiesOnStart() {
        CompanionPrefs.setTargetUrl(app, "https://bw.dispatch.example");
        CompanionPrefs.saveAuthToken(app, "https://api.dispatch.example", "tok-1");
        // Starting restores the stored token and tenant as norrorix_auth and norrorix_tenant
        // cookies on the API origin.
        AppHost.start(null);
        String cookies = CookieManager.getInstance().getCookie("https://api.dispatch.example");
        assertTrue(cookies, cookies.contains("norrorix_auth=tok-1"));
        assertTrue(cookies, cookies.contains("norrorix_tenant=bw"));
    }
}
