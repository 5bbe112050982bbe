/*
 * Hosts the web app in a Capacitor bridge WebView and turns launch intents into page loads inside
 * it. Login deep links, tablet mission launches and notification taps are parsed into pending URL
 * fields, and openPendingLoginUrl loads them once the bridge WebView exists, either late in
 * onCreate or from onNewIntent. A custom WebViewClient keeps a disk cache of map tiles, serves
 * bundled assets for localhost requests, handles reset/retry query flags by recreating the
 * activity, and falls back to the local index page when a main-frame load fails. Lifecycle
 * callbacks track when the app went to the background for the app lock overlay, start the tablet
 * location service when a token is stored, and forward tablet location broadcasts to the page as
 * DOM events.
 */
package de.norrorix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    /**
     * Broadcast action that tabletLocationReceiver listens for. The receiver is registered as not
     * exported at the end of onCreate, so broadcasts from other apps don't reach it.
     */
    public static final String ACTION_TABLET_LOCATION_BROADCAST = "de.norrorix.action.TABLET_LOCATION_UPDATE";

    /**
     * Thirty days in milliseconds: 30*24*60*60*1000 = 2,592,000,000. The L suffixes keep the
     * product in long arithmetic, because the result is larger than the int maximum of about
     * 2,147,483,647. The same span appears as Max-Age=2592000 seconds on the cookies and in the
     * tile Cache-Control header.
     */
    private static final long MAP_TILE_TTL_MS = 30L * 24L * 60L * 60L * 1000L;

    // Static holder for the pending deep link
    private static volatile String pendingLoginUrl = null;

    /**
     * Stays false until super.onCreate has returned. onNewIntent only recreates the activity for a
     * login link once this is true.
     */
    private boolean isActivityReady = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private String getLocalBaseUrl() {
        if (this.bridge != null && this.bridge.getServerUrl() != null) {
            return this.bridge.getServerUrl();
        }
        return "http://localhost";
    }
    /**
     * Set by handleTabletMissionIntent and handleNotificationRouteIntent. openPendingLoginUrl
     * loads each one once and then sets it back to null.
     */
    private String pendingTabletUrl = null;
    private String pendingRouteUrl = null;
    /**
     * Turns a location broadcast into a 'norrorix:tablet-location' CustomEvent dispatched on the
     * page's window. It does nothing when there is no WebView to receive it.
     */
    private final BroadcastReceiver tabletLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || bridge == null || bridge.getWebView() == null) {
                return;
            }

            // NaN and -1 are the "extra missing" markers. Without both coordinates the broadcast
            // is dropped, while speed and status are optional.
            double lat = intent.getDoubleExtra("lat", Double.NaN);
            double lng = intent.getDoubleExtra("lng", Double.NaN);
            float speed = intent.getFloatExtra("speed", Float.NaN);
            int status = intent.getIntExtra("status", -1);

            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                return;
            }

            // Locale.US forces a decimal point, since a comma locale would write "3,46" and break
            // the JS object literal. Example: speed 3.456 gives ", speed: 3.46". A status of 0 or
            // the -1 default adds nothing.
            String speedPart = Float.isNaN(speed) ? "" : String.format(Locale.US, ", speed: %.2f", speed);
            String statusPart = status > 0 ? ", status: " + status : "";
            // %.7f keeps seven decimals, so lat 52.52 is written as 52.5200000. The optional parts
            // are spliced in right after lng.
            String js = String.format(
                Locale.US,
                "window.dispatchEvent(new CustomEvent('norrorix:tablet-location', { detail: { lat: %.7f, lng: %.7f%s%s } }));",
                lat,
                lng,
                speedPart,
                statusPart
            );

            // evaluateJavascript has to run on the WebView's UI thread, so the call is posted to
            // the view's queue instead of being made directly.
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
        }
    };
    
    // App Lock timeout state
    private long lastBackgroundedAtMs = -1;
    /**
     * Set true by markAppLockUnlocked. Together with lastBackgroundedAtMs it decides in
     * enforceAppLockIfNeeded whether the unlock overlay is shown.
     */
    private boolean isUnlockedThisSession = false;

    /**
     * Returns false unless the "openTabletMission" extra is true. Otherwise it builds
     * pendingTabletUrl from the intent's vehicleId or the stored one. Example: vehicleId " V 12 "
     * is trimmed and encoded to give base + "/tablet/?vehicleId=V%2012". With no id anywhere, the
     * URL is base + "/tablet/".
     */
    private boolean handleTabletMissionIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("openTabletMission", false)) {
            return false;
        }

        // Removing the flag means the same Intent, returned again by getIntent after a recreate,
        // is not handled a second time.
        intent.removeExtra("openTabletMission");

        // Ensure tablet mode is active for intent-based launches
        String currentRole = CompanionPrefs.getUserRole(this);
        // A role that is already stored is kept. Only an empty or missing role becomes "TABLET".
        if (currentRole == null || currentRole.trim().isEmpty()) {
            CompanionPrefs.setUserRole(this, "TABLET");
        }

        String vehicleId = intent.getStringExtra("vehicleId");
        // An id carried by the intent takes precedence over the stored vehicle id.
        if (vehicleId == null || vehicleId.trim().isEmpty()) {
            vehicleId = CompanionPrefs.getVehicleId(this);
        }

        String targetBase = getLocalBaseUrl();
        if (vehicleId != null && !vehicleId.trim().isEmpty()) {
            pendingTabletUrl = targetBase + "/tablet/?vehicleId=" + Uri.encode(vehicleId.trim());
        } else {
            pendingTabletUrl = targetBase + "/tablet/";
        }
        return true;
    }

    // A tap on a standard push notification carries the route to open in its "url" extra.
    private boolean handleNotificationRouteIntent(Intent intent) {
        // Returns false when there is no route. A relative route gets a leading slash:
        // "missions/5" becomes base + "/missions/5", while "/missions/5" is used as given.
        String route = intent == null ? null : intent.getStringExtra("url");
        if (route == null || route.trim().isEmpty()) return false;
        // Taking the extra out means a later look at the same intent doesn't open the route again.
        intent.removeExtra("url");
        pendingRouteUrl = getLocalBaseUrl() + (route.startsWith("/") ? route : "/" + route);
        return true;
    }

    /**
     * Accepts two login link forms: the app's custom "login" host scheme carrying a server query
     * parameter, or an https "/login" link on the service's own domain, where the link's host is
     * the server. It stores tenant and target URL, builds pendingLoginUrl on the local origin, and
     * returns false for any link that doesn't qualify.
     */
    private boolean handleCompanionLoginIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return false;

        boolean isCustomSchemeLogin = "de.norrorix".equals(data.getScheme()) && "login".equals(data.getHost());
        String webHost = data.getHost();
        // The host must be the service domain itself or one of its subdomains, and the path must
        // be exactly "/login".
        boolean isUniversalLoginLink =
                "https".equals(data.getScheme()) &&
                webHost != null &&
                (
                    webHost.equals("app-vendor.example") ||
                    webHost.equals("api.app-vendor.example") ||
                    webHost.endsWith(".app-vendor.example")
                ) &&
                "/login".equals(data.getPath());
        if (!isCustomSchemeLogin && !isUniversalLoginLink) return false;

        String serverUrl = isUniversalLoginLink
            ? "https://" + webHost + (data.getPort() == -1 ? "" : ":" + data.getPort())
            : data.getQueryParameter("server");
        // A custom-scheme link without a server parameter is rejected here.
        if (serverUrl == null || serverUrl.isEmpty()) return false;

        try {
            // new URL throws for text it cannot parse, and the catch below turns that into false.
            URL parsed = new URL(serverUrl);
            // Any app or page can fire a login link, so it may only name an https server of the
            // service's own domains.
            if (!"https".equals(parsed.getProtocol()) || !isOwnServerHost(parsed.getHost())) return false;
            // A server that normalizeBaseUrl rejects by returning null also rejects the link.
            String normalizedServer = CompanionPrefs.normalizeBaseUrl(serverUrl);
            if (normalizedServer == null) return false;

            // An explicit tenant parameter wins. Otherwise the tenant is pulled out of the full
            // link text.
            String tenant = data.getQueryParameter("tenant");
            if (tenant == null || tenant.isEmpty()) {
                tenant = CompanionPrefs.extractTenant(data.toString());
            }
            if (tenant != null && !tenant.isEmpty()) {
                CompanionPrefs.setTenant(this, tenant);
            }

            // Keep the Capacitor plugin bound to the API server.
            CompanionPrefs.setTargetUrl(this, normalizedServer);

            // The login page is served from the bundled local origin. Every query parameter of the
            // link is copied onto it, with all values of repeated keys kept.
            String localLoginUrl = getLocalBaseUrl() + "/login";
            Uri.Builder loginUrl = Uri.parse(localLoginUrl).buildUpon();
            if (data.getQuery() != null) {
                for (String key : data.getQueryParameterNames()) {
                    // A universal link's server is its own host, so the login page gets that one.
                    if (isUniversalLoginLink && "server".equals(key)) continue;
                    for (String value : data.getQueryParameters(key)) {
                        loginUrl.appendQueryParameter(key, value);
                    }
                }
            }
            // Only custom-scheme links get a default "next" of "/companion", and only when they
            // don't carry their own.
            if (data.getQueryParameter("next") == null && !isUniversalLoginLink) {
                loginUrl.appendQueryParameter("next", "/companion");
            }
            // A tenant that came from extraction, not from the query, is not covered by the copy
            // loop, so it is added here.
            if (tenant != null && !tenant.isEmpty() && data.getQueryParameter("tenant") == null) {
                loginUrl.appendQueryParameter("tenant", tenant);
            }
            // A custom-scheme link always has a server parameter by this point, and its raw value
            // was already copied above. So the normalized server is only appended for universal
            // links, whose original server parameter was skipped.
            if (isUniversalLoginLink || data.getQueryParameter("server") == null) {
                loginUrl.appendQueryParameter("server", normalizedServer);
            }

            // The field is static, so the URL survives the recreate() that onNewIntent triggers.
            // The new instance picks it up in its onCreate through openPendingLoginUrl.
            pendingLoginUrl = loginUrl.build().toString();
            
            // Consume the intent so subsequent webview refreshes don't trigger it again
            intent.setData(null);
            // Clearing the data (line above) makes the recreated activity, which reads this same
            // intent again, skip the link on its next pass.
            return true;
        } catch (Exception e) {
            // Any failure while parsing or storing is logged, and the link is treated as not
            // handled.
            Log.w("NorroRix", "Ignoring invalid Companion App login link", e);
            return false;
        }
    }

    /**
     * Matches two service domains exactly or as subdomains, after lowercasing. A null host becomes
     * "" and never matches. The suffix checks include the leading dot, so a host that merely ends
     * with the domain's letters is not accepted.
     */
    private static boolean isOwnServerHost(String host) {
        String lowerHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
        return lowerHost.equals("app-vendor.example") || lowerHost.endsWith(".app-vendor.example")
            || lowerHost.equals("dispatch.example") || lowerHost.endsWith(".dispatch.example");
    }

    /**
     * Copies the stored auth token and tenant into the WebView cookie jar for targetUrl, so
     * requests to that server carry them. Each cookie lasts 2592000 s (30 days) and gets the
     * Secure flag only for https targets. An empty target does nothing.
     */
    private void restoreAuthCookie(String targetUrl) {
        if (targetUrl == null || targetUrl.isEmpty()) return;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        boolean secure = targetUrl.toLowerCase().startsWith("https://");
        String cookieFlags = secure ? " Secure;" : "";

        // Sync auth token
        String authToken = CompanionPrefs.getAuthToken(this, targetUrl);
        if (authToken != null && !authToken.isEmpty()) {
            String authCookie = "norrorix_auth=" + authToken + "; Path=/;" + cookieFlags + " SameSite=Lax; Max-Age=2592000";
            cookieManager.setCookie(targetUrl, authCookie);
            Log.d("NorroRix", "Restored persistent auth cookie for: " + targetUrl);
        }

        // Sync tenant
        String tenant = CompanionPrefs.getTenant(this);
        if (tenant != null && !tenant.isEmpty()) {
            String tenantCookie = "norrorix_tenant=" + tenant + "; Path=/;" + cookieFlags + " SameSite=Lax; Max-Age=2592000";
            cookieManager.setCookie(targetUrl, tenantCookie);
            Log.d("NorroRix", "Restored persistent tenant cookie (" + tenant + ") for: " + targetUrl);
        }

        // Writes the new cookies to persistent storage instead of leaving them only in memory.
        cookieManager.flush();
    }

    /**
     * A login URL takes priority and returns early, leaving any tablet or route URL pending for a
     * later call. Otherwise the tablet and route URLs are each posted, in that order. Each field
     * is read into a local and nulled before posting, so a URL is loaded at most once. Without a
     * WebView nothing is consumed.
     */
    private void openPendingLoginUrl() {
        if (bridge == null || bridge.getWebView() == null) return;

        String loginUrlToOpen = pendingLoginUrl;
        if (loginUrlToOpen != null) {
            pendingLoginUrl = null;
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(loginUrlToOpen));
            return;
        }

        String tabletUrlToOpen = pendingTabletUrl;
        if (tabletUrlToOpen != null) {
            pendingTabletUrl = null;
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(tabletUrlToOpen));
        }

        String routeUrlToOpen = pendingRouteUrl;
        if (routeUrlToOpen != null) {
            pendingRouteUrl = null;
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(routeUrlToOpen));
        }
    }

    /**
     * True for any host ending in the OpenStreetMap tile host, for the ArcGIS imagery server, or
     * for a "/api/map/tiles/" path on any host.
     */
    private static boolean isMapTileRequest(String host, String path) {
        if (host == null || path == null) return false;
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.endsWith("tile.openstreetmap.org")
                || lowerHost.equals("server.arcgisonline.com")
                || path.startsWith("/api/map/tiles/");
    }

    /**
     * Disk cache under cacheDir/map_tiles. A cached file that is non-empty and younger than
     * MAP_TILE_TTL_MS is served directly. Otherwise the tile is downloaded, written to a temp
     * file, renamed into place and served. If the download fails, a stale copy is served. A null
     * result, including after any exception, lets the WebView load the tile normally.
     */
    private WebResourceResponse serveCachedMapTile(Uri uri) {
        Map<String, String> commonHeaders;
        try {
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "tile";
            String path = uri.getPath() != null ? uri.getPath() : "";
            
            // OpenStreetMap subdomains and proxied tiles (/api/map/tiles/) share one cache namespace
            String cacheHost = "tile.openstreetmap.org";
            // OpenStreetMap subdomains and proxied paths map to one key. Both
            // "a.tile.openstreetmap.org/5/10/12.png" and "localhost/api/map/tiles/5/10/12.png" end
            // up as "tile.openstreetmap.org/5/10/12.png". Any other host keeps its own name as the
            // key prefix.
            if (!host.endsWith("tile.openstreetmap.org")) {
                if (path.startsWith("/api/map/tiles/")) {
                    path = path.substring("/api/map/tiles".length());
                } else {
                    cacheHost = host;
                }
            }
            
            // Every character outside letters, digits, '.', '_', '/' and '-' becomes '_'. A key
            // without an image extension, such as ".../tile/5/12/10", gets ".png" appended.
            String safePath = (cacheHost + path).replaceAll("[^a-zA-Z0-9._/\\-]", "_");
            if (!safePath.endsWith(".png") && !safePath.endsWith(".jpg") && !safePath.endsWith(".jpeg")) {
                safePath += ".png";
            }

            File cacheDir = new File(getCacheDir(), "map_tiles");
            File cachedFile = new File(cacheDir, safePath);
            // The MIME type follows the key's extension, so keys that had ".png" appended are
            // served as image/png.
            String mimeType = safePath.endsWith(".jpg") || safePath.endsWith(".jpeg") ? "image/jpeg" : "image/png";

            commonHeaders = new HashMap<>();
            commonHeaders.put("Access-Control-Allow-Origin", "*");
            // The max-age matches the 30-day TTL. The wildcard origin header lets the page read
            // the tile even though it comes from a different origin.
            commonHeaders.put("Cache-Control", "public, max-age=2592000, immutable");

            long now = System.currentTimeMillis();
            // Example: a file written 10 days ago is served from disk, while one from 31 days ago
            // is fetched again.
            if (cachedFile.exists() && cachedFile.length() > 0 && (now - cachedFile.lastModified()) < MAP_TILE_TTL_MS) {
                return new WebResourceResponse(mimeType, null, 200, "OK", commonHeaders, new FileInputStream(cachedFile));
            }

            // Tile cache miss: fetch from network
            String targetUrlToFetch = uri.toString();
            if ("localhost".equalsIgnoreCase(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/api/map/tiles/")) {
                // Use the configured server's tile proxy, or the direct tile URL if none is set
                String targetUrlStr = CompanionPrefs.getTargetUrl(this);
                if (targetUrlStr != null && !targetUrlStr.isEmpty()) {
                    String base = targetUrlStr.replaceAll("/$", "");
                    targetUrlToFetch = base + uri.getPath();
                } else {
                    targetUrlToFetch = "https://tile.openstreetmap.org" + uri.getPath().substring("/api/map/tiles".length());
                }
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(targetUrlToFetch).openConnection();
            conn.setRequestMethod("GET");
            // Connect and read each give up after 8 seconds. The exception that follows is caught
            // below and yields null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Identifies the app to tile servers, which can refuse requests with a generic agent.
            conn.setRequestProperty("User-Agent", "NorroRix-Tablet/1.0 (https://app-vendor.example)");

            int status = conn.getResponseCode();
            // Only a 200 response is cached. Any other status falls through to the stale-copy
            // fallback.
            if (status == 200) {
                // Save dynamically to cache directory for offline re-use
                cacheDir = cachedFile.getParentFile();
                if (cacheDir != null && !cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                // The temp name includes the thread id, so two interceptions of the same tile on
                // different threads write to separate files. The final file only appears when it
                // is complete.
                File tempFile = new File(cacheDir, cachedFile.getName() + ".tmp." + Thread.currentThread().getId());
                try (java.io.InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }

                // An empty body is thrown away rather than cached, so an empty tile never counts
                // as a cache hit.
                if (tempFile.length() > 0) {
                    // The old copy is deleted first, and then the temp file takes its name.
                    if (cachedFile.exists()) {
                        cachedFile.delete();
                    }
                    tempFile.renameTo(cachedFile);

                    // Serve the freshly cached file
                    return new WebResourceResponse(mimeType, null, 200, "OK", commonHeaders, new FileInputStream(cachedFile));
                } else {
                    tempFile.delete();
                }
            }
            conn.disconnect();

            // If fetching from network failed, fallback to cached file (even if expired) to serve it optimistically offline.
            // If it does not exist in cache, return null to let the default handling load it.
            if (cachedFile.exists() && cachedFile.length() > 0) {
                // If the network failed, a cached copy is still served even when it is past the
                // TTL, which keeps maps visible offline.
                return new WebResourceResponse(mimeType, null, 200, "OK", commonHeaders, new FileInputStream(cachedFile));
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Chooses the type by case-insensitive extension, e.g. "app.MJS" gives application/javascript.
     * Unknown or missing extensions default to text/html.
     */
    static String getMimeType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".ico")) return "image/x-icon";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".txt")) return "text/plain";
        return "text/html";
    }

    /**
     * Returns asset paths to try, in order. "" gives public/index.html. "companion/" gives
     * public/companion/index.html, then public/companion.html. "js/app.js" gives only
     * public/js/app.js. "tablet" gives public/tablet/index.html, public/tablet.html,
     * public/tablet, then public/index.html.
     */
    static List<String> getAssetCandidates(String path) {
        List<String> candidates = new ArrayList<>();
        if (path == null || path.isEmpty()) {
            candidates.add("public/index.html");
            return candidates;
        }
        if (path.endsWith("/")) {
            candidates.add("public/" + path + "index.html");
            candidates.add("public/" + path.substring(0, path.length() - 1) + ".html");
            return candidates;
        }

        int lastSlash = path.lastIndexOf('/');
        int lastDot = path.lastIndexOf('.');
        // The extension test only counts a dot in the last segment. "v1.2/page" has its dot at
        // index 2 and its slash at index 4, so it takes the no-extension branch. "page" has both
        // indices at -1.
        if (lastDot > lastSlash) {
            // Has extension
            candidates.add("public/" + path);
            return candidates;
        } else {
            // No extension: could be a directory or html file
            candidates.add("public/" + path + "/index.html");
            candidates.add("public/" + path + ".html");
            candidates.add("public/" + path);
            // The final candidate is the entry page, so client-side routes without a matching file
            // still load the app.
            candidates.add("public/index.html");
            return candidates;
        }
    }

    /**
     * Registers plugins and parses the launch intent before super.onCreate builds the bridge. It
     * then sets up an edge-to-edge window, restores cookies, opens any pending URL, and installs
     * the custom WebViewClient, the service worker client and the location receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        isActivityReady = false;
        this.registerPlugin(AppPlugin.class);
        this.registerPlugin(AppLockPlugin.class);
        this.registerPlugin(ServerUrlPlugin.class);
        this.registerPlugin(SessionPlugin.class);
        this.registerPlugin(AlarmPermissionsPlugin.class);
        this.registerPlugin(AppConfigPlugin.class);
        this.registerPlugin(CalendarPlugin.class);
        this.registerPlugin(UsbSerialPlugin.class);

        // All three handlers run on the launch intent. Each one consumes only its own extra or
        // data.
        handleCompanionLoginIntent(getIntent());
        handleTabletMissionIntent(getIntent());
        handleNotificationRouteIntent(getIntent());

        // When the App plugin has back-button listeners, the web page decides. Otherwise back on a
        // root screen sends the task to the background, and elsewhere it goes back in WebView
        // history when it can.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge != null && bridge.getWebView() != null) {
                    // Try to get the App plugin instance to check if hardware back button listeners are registered
                    AppPlugin appPlugin = null;
                    try {
                        // A missing plugin makes getPlugin's result unusable. The exception is
                        // swallowed and the default handling below is used.
                        appPlugin = (AppPlugin) bridge.getPlugin("App").getInstance();
                    } catch (Exception ignored) {
                    }

                    String currentUrl = bridge.getWebView().getUrl();
                    // The companion and tablet landing pages count as roots, in bare,
                    // trailing-slash or index.html form.
                    boolean isAtRoot = currentUrl != null && (currentUrl.endsWith("/companion") ||
                                                              currentUrl.endsWith("/companion/") ||
                                                              currentUrl.endsWith("/companion/index.html") ||
                                                              currentUrl.endsWith("/tablet") ||
                                                              currentUrl.endsWith("/tablet/") ||
                                                              currentUrl.endsWith("/tablet/index.html"));

                    // The argument tells the web hook whether back navigation is possible, which
                    // is false on a root screen.
                    if (appPlugin != null && appPlugin.hasBackButtonListeners()) {
                        // Delegate to the web-application's registered hook
                        appPlugin.fireBackButton(!isAtRoot);
                    } else {
                        // Default fallback behavior
                        if (isAtRoot) {
                            moveTaskToBack(true);
                        } else if (bridge.getWebView().canGoBack()) {
                            bridge.getWebView().goBack();
                        } else {
                            moveTaskToBack(true);
                        }
                    }
                    return;
                }
                // Without a WebView there is nothing to navigate, so the task is simply moved to
                // the background.
                moveTaskToBack(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // The target URL is read once here and reused below for restoring cookies and starting the
        // location service.
        String targetUrl = CompanionPrefs.getTargetUrl(this);

        // Inject the JS Bridge
        super.onCreate(savedInstanceState);
        isActivityReady = true;

        Window window = getWindow();
        // Draws the content behind transparent system bars. Contrast scrims are off on Q and
        // newer.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            // On R and newer the content may extend into every cutout edge. On P and Q only into
            // short-edge cutouts.
            params.layoutInDisplayCutoutMode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // Bar appearance is set to dark, which gives light icons. The bars are then hidden and
            // reappear briefly on a swipe.
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        }
        
        // Setup WebView Settings
        if (this.bridge != null && this.bridge.getWebView() != null) {
            // Allows cookies for other hosts, such as the API server the auth cookie is written
            // for, while the page runs on the local origin.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.bridge.getWebView(), true);

            android.webkit.WebSettings settings = this.bridge.getWebView().getSettings();
            if (settings != null) {
                // Pinch and control zoom are turned off.
                settings.setSupportZoom(false);
                settings.setBuiltInZoomControls(false);
                settings.setDisplayZoomControls(false);

            }
        }

        // Synchronize persistent native storage into Webview memory cookies
        restoreAuthCookie(targetUrl);

        // Enforce pending deep link if available (stored in-memory / statically)
        openPendingLoginUrl();

        // The location service starts only in tablet mode and only when a token is stored for the
        // target server.
        if (CompanionPrefs.isTabletMode(this) && targetUrl != null && CompanionPrefs.getAuthToken(this, targetUrl) != null) {
            TabletLocationService.start(this);
        }

        // Custom WebViewClient: reset/retry handling, error fallback, map tile caching and local asset serving
        this.bridge.setWebViewClient(new BridgeWebViewClient(this.bridge) {
            // An index.html navigation with reset=true clears the target URL and the stored
            // Capacitor server and token, then recreates the activity. retry=true only recreates.
            // Returning true cancels the navigation itself.
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
                Uri uri = request.getUrl();
                Log.d("NorroRix", "shouldOverrideUrlLoading: " + uri.toString() + " | host: " + uri.getHost() + " | path: " + uri.getPath());
                
                if (uri.getPath() != null && uri.getPath().contains("index.html")) {
                    String reset = uri.getQueryParameter("reset");
                    String retry = uri.getQueryParameter("retry");
                    if ("true".equals(reset)) {
                        CompanionPrefs.clearTargetUrl(MainActivity.this);
                        android.content.SharedPreferences capPrefs = MainActivity.this.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                        capPrefs.edit().remove("norrorix_companion_server_url").remove("norrorix_companion_access_token").apply();
                        // recreate() must run on the main thread, so it is queued there.
                        runOnUiThread(() -> MainActivity.this.recreate());
                        return true;
                    } else if ("true".equals(retry)) {
                        runOnUiThread(() -> MainActivity.this.recreate());
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // A failed main-frame load is replaced by the local index page. Errors on subresources
            // go to the bridge's default handling.
            @Override
            public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                if (request.isForMainFrame()) {
                    Log.e("NorroRix", "Main frame load failed! Error code: " + error.getErrorCode() + ", Description: " + error.getDescription() + ", URL: " + request.getUrl().toString());
                    view.post(() -> view.loadUrl(getLocalBaseUrl() + "/index.html"));
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            // Only main-frame 400 and 5xx responses fall back. Example: 503 reloads the local
            // index, while 404 or 401 keeps the server's page.
            @Override
            public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest request, WebResourceResponse errorResponse) {
                int statusCode = errorResponse.getStatusCode();
                if (request.isForMainFrame() && (statusCode >= 500 || statusCode == 400)) {
                    Log.e("NorroRix", "Main frame HTTP error (" + statusCode + ")! Redirecting to local entry point.");
                    view.post(() -> view.loadUrl(getLocalBaseUrl() + "/index.html"));
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            // Every SSL error is refused with cancel(), and the local index page is loaded
            // instead.
            @Override
            public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                Log.e("NorroRix", "SSL error encountered: " + error.toString());
                handler.cancel();
                view.post(() -> view.loadUrl(getLocalBaseUrl() + "/index.html"));
            }

            // Tile caching is tried first. Then localhost requests are served from bundled assets.
            // Everything else goes to the bridge.
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                String path = uri.getPath();
                if (isMapTileRequest(host, path)) {
                    WebResourceResponse tileResponse = serveCachedMapTile(uri);
                    // When the tile cache returns null for a localhost proxied tile, the request
                    // continues to the localhost branch below.
                    if (tileResponse != null) {
                        return tileResponse;
                    }
                }

                // The same reset and retry flags are checked for localhost requests that reach
                // interception. While the activity recreates, an empty HTML response with a null
                // stream is returned.
                if (host != null && host.equalsIgnoreCase("localhost") && path != null) {
                    String reset = uri.getQueryParameter("reset");
                    String retry = uri.getQueryParameter("retry");
                    if ("true".equals(reset)) {
                        CompanionPrefs.clearTargetUrl(MainActivity.this);
                        android.content.SharedPreferences capPrefs = MainActivity.this.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                        capPrefs.edit().remove("norrorix_companion_server_url").remove("norrorix_companion_access_token").apply();
                        runOnUiThread(() -> MainActivity.this.recreate());
                        return new WebResourceResponse("text/html", "UTF-8", null);
                    } else if ("true".equals(retry)) {
                        runOnUiThread(() -> MainActivity.this.recreate());
                        return new WebResourceResponse("text/html", "UTF-8", null);
                    }

                    String cleanPath = path.startsWith("/") ? path.substring(1) : path;
                    
                    // If it's a Capacitor plugin or core script, delegate to default bridge handler
                    // without fallback search (to prevent misrouting plugins to HTML index.html)
                    if (cleanPath.startsWith("plugins") || cleanPath.startsWith("plugins/") || 
                        "capacitor.js".equals(cleanPath) || "cordova.js".equals(cleanPath) || 
                        "cordova_plugins.js".equals(cleanPath)) {
                        // Capacitor plugin and core scripts skip the candidate search. Otherwise
                        // the index.html fallback could answer for them.
                        return super.shouldInterceptRequest(view, request);
                    }

                    // Candidates are tried in order, and the first asset that opens is returned.
                    // An IOException means the asset is absent, so the next one is tried. The type
                    // comes from the candidate, so "tablet" served as public/tablet/index.html is
                    // text/html.
                    List<String> candidates = getAssetCandidates(cleanPath);
                    for (String candidate : candidates) {
                        try {
                            java.io.InputStream assetStream = MainActivity.this.getAssets().open(candidate);
                            String mimeType = getMimeType(candidate);
                            return new WebResourceResponse(mimeType, "UTF-8", assetStream);
                        } catch (java.io.IOException ignored) {
                        }
                    }
                    Log.d("NorroRix", "Local asset not found: " + cleanPath);
                    // A missing local file gets an empty 404 and is not passed on to the bridge.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new java.io.ByteArrayInputStream(new byte[0]));
                }
                
                // For non-local requests, delegate to default bridge handler
                return super.shouldInterceptRequest(view, request);
            }
        });
        
        // Fetches made by a service worker skip the custom client above and go straight to the
        // bridge's local server.
        android.webkit.ServiceWorkerController.getInstance().setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebResourceRequest request) {
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }
        });

        // A failed registration is swallowed, and onDestroy guards its unregister the same way.
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter(ACTION_TABLET_LOCATION_BROADCAST);
            ContextCompat.registerReceiver(
                this,
                tabletLocationReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * setIntent makes getIntent return this intent, including in the instance a recreate builds. A
     * login link recreates the activity so onCreate can restore cookies and open the static
     * pendingLoginUrl. A route opens right away. A tablet launch reloads only when the tablet view
     * isn't already showing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Until onCreate has finished, login links are not even parsed here, because the check
        // short-circuits.
        if (isActivityReady && handleCompanionLoginIntent(intent)) {
            recreate();
            return;
        }

        if (handleNotificationRouteIntent(intent)) {
            openPendingLoginUrl();
            return;
        }

        if (handleTabletMissionIntent(intent)) {
            if (bridge == null || bridge.getWebView() == null) {
                openPendingLoginUrl();
                return;
            }

            String currentUrl = bridge.getWebView().getUrl();
            // Any URL containing "/tablet" counts, which includes "/tablet/".
            boolean isOnTabletMinimalView = currentUrl != null && (
                currentUrl.contains("/tablet") || currentUrl.contains("/tablet/")
            );

            // Dropping the pending URL avoids reloading a tablet view that is already open.
            if (isOnTabletMinimalView) {
                pendingTabletUrl = null;
            } else {
                openPendingLoginUrl();
            }
        }
    }

    /**
     * Bars hidden during onCreate can come back, for example after a swipe or a dialog. Hiding
     * them again on each focus gain restores the immersive view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                WindowInsetsControllerCompat insetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());
                if (insetsController != null) {
                    insetsController.hide(WindowInsetsCompat.Type.systemBars());
                    insetsController.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    );
                }
            }
        }
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, so both unregister calls
     * are guarded.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(tabletLocationReceiver);
        } catch (Exception ignored) {
        }
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Success callback for the unlock overlay. Clearing the background time means the timeout
     * counts from the next onStop.
     */
    public void markAppLockUnlocked() {
        isUnlockedThisSession = true;
        lastBackgroundedAtMs = -1;
    }

    /**
     * A configuration change such as rotation also stops the activity, but it is not recorded as
     * going to the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) {
            lastBackgroundedAtMs = System.currentTimeMillis();
        }
    }

    /**
     * Dismisses the overlay when the lock is off, has no secret, or tablet mode is on. Otherwise
     * it shows the overlay unless this session is unlocked and not timed out. Example: a timeout
     * of 60 s after 90 s in the background locks. -1 never counts as a timeout, but a fresh start
     * that was never unlocked still locks.
     */
    private void enforceAppLockIfNeeded() {
        boolean enabled = CompanionPrefs.isAppLockEnabled(this);
        boolean hasSecret = CompanionPrefs.hasAppLockSecret(this);
        boolean isTabletMode = CompanionPrefs.isTabletMode(this);
        
        if (!enabled || !hasSecret || isTabletMode) {
            AppLockOverlayController.dismissOverlay(this);
            return;
        }
        
        // Multiplying by 1000L converts seconds to milliseconds in long arithmetic. A timeout of 0
        // locks on every return after a stop.
        long timeoutMs = CompanionPrefs.getAppLockTimeoutSeconds(this) * 1000L;
        long now = System.currentTimeMillis();
        boolean timedOut = lastBackgroundedAtMs > 0 && (now - lastBackgroundedAtMs) >= timeoutMs;
        
        if (isUnlockedThisSession && !timedOut) {
            return;
        }
        
        isUnlockedThisSession = false;
        // Unlocking calls markAppLockUnlocked. "Forgot" calls handleAppLockForgotLogout.
        AppLockOverlayController.showUnlockOverlay(this, true, this::markAppLockUnlocked, this::handleAppLockForgotLogout);
    }

    /**
     * Clears the lock and removes the auth token under both its tenant-scoped and unscoped keys,
     * plus the Capacitor token and all WebView cookies. It resets the lock state and loads the
     * local login page.
     */
    private void handleAppLockForgotLogout() {
        CompanionPrefs.clearAppLock(this);
        // Clear the stored auth keys directly as well
        String targetUrl = CompanionPrefs.getTargetUrl(this);
        CompanionPrefs.getPrefs(this).edit().remove("norrorix_auth")
                .remove(CompanionPrefs.getAuthTokenKey(targetUrl, CompanionPrefs.getTenant(this)))
                .remove(CompanionPrefs.getAuthTokenKey(targetUrl)).apply();
        CompanionPrefs.getCapacitorPrefs(this).edit().remove("norrorix_companion_access_token").apply();
        
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        
        isUnlockedThisSession = false;
        lastBackgroundedAtMs = -1;
        
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(getLocalBaseUrl() + "/login"));
        }
    }

    /**
     * The app lock check runs first on every resume. After it come the tablet service start and a
     * language notification to the web layer.
     */
    @Override
    public void onResume() {
        super.onResume();
        enforceAppLockIfNeeded();

        if (CompanionPrefs.isTabletMode(this)) {
            String targetUrl = CompanionPrefs.getTargetUrl(this);
            if (targetUrl != null && CompanionPrefs.getAuthToken(this, targetUrl) != null) {
                TabletLocationService.start(this);
            }
        }
        
        // Notify web layer of language change on resume
        try {
            if (bridge != null) {
                AppPlugin appPlugin = (AppPlugin) bridge.getPlugin("App").getInstance();
                if (appPlugin != null) {
                    appPlugin.notifyLanguageChanged();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * A missing plugin throws inside the try and is ignored, as it is in onResume.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (bridge != null) {
                AppPlugin appPlugin = (AppPlugin) bridge.getPlugin("App").getInstance();
                if (appPlugin != null) {
                    appPlugin.notifyLanguageChanged();
                }
            }
        } catch (Exception ignored) {}
    }

}
