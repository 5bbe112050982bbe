/*
 * Backs the "Session" Capacitor plugin. It copies session state from JavaScript arguments or from
 * WebView cookies into native preferences through CompanionPrefs, and keeps push relay bindings
 * through PushRelayBindings. Each push relay change that succeeds is followed by flushRevocations
 * on its own thread, so the plugin call resolves without waiting for delivery. saveSession writes
 * only the fields that are present, prefetches map tiles around station and mission coordinates,
 * and then starts or stops TabletLocationService according to tablet mode. clearSession drops
 * role, vehicle and section and stops that service.
 */
package de.norrorix;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Persists the NorroRix session and push relay bindings natively.
 */
@CapacitorPlugin(name = "Session")
public class SessionPlugin extends Plugin {

    // ── Push-relay bindings ─────────────────────────────────────────────────────

    @PluginMethod
    public void savePushRelay(PluginCall call) {
        // All the work, including the blocking commit and the binding save, runs on a new thread,
        // and the call is resolved or rejected from that thread.
        new Thread(() -> {
            String token = call.getString("token");
            if (token != null && !token.isEmpty()) {
                SharedPreferences prefs = CompanionPrefs.getPrefs(getContext());
                String current = prefs.getString("norrorix_fcm_token", null);
                // Writes only when the token differs from the stored one; commit blocks until the
                // write finishes, which happens off the plugin's calling thread.
                if (!token.equals(current)) {
                    prefs.edit().putString("norrorix_fcm_token", token).commit();
                }
            }
            // Called even when the token is null or empty, and that value is passed on. A false
            // result rejects the call and skips the flush.
            if (!PushRelayBindings.saveAfterRevocations(
                    getContext(),
                    call.getString("profile"),
                    call.getString("stationId"),
                    call.getString("hubUrl"),
                    token,
                    call.getString("licenseFingerprint")
            )) {
                call.reject("Push relay binding could not be saved");
                return;
            }
            // Deliver revocations asynchronously in a worker thread so callers never block on cleanup.
            new Thread(() -> PushRelayBindings.flushRevocations(getContext())).start();
            JSObject ret = new JSObject();
            // hasProof is read after the save, for the same profile argument.
            ret.put("hasProof", PushRelayBindings.hasProof(getContext(), call.getString("profile")));
            call.resolve(ret);
        }).start();
    }

    @PluginMethod
    public void removePushRelay(PluginCall call) {
        String profile = call.getString("profile");
        // A missing or empty profile is rejected before anything is removed or flushed.
        if (profile == null || profile.isEmpty()) {
            call.reject("Missing profile");
            return;
        }
        PushRelayBindings.remove(getContext(), profile);
        new Thread(() -> PushRelayBindings.flushRevocations(getContext())).start();
        call.resolve();
    }

    @PluginMethod
    public void clearAllPushRelays(PluginCall call) {
        // Every binding is dropped, then pending revocations are flushed on a background thread
        // while the call resolves at once.
        PushRelayBindings.clear(getContext());
        new Thread(() -> PushRelayBindings.flushRevocations(getContext())).start();
        call.resolve();
    }

    // ── Session sync ───────────────────────────────────────────────────────────

    /**
     * Syncs the NorroRix session cookies (norrorix_tenant, norrorix_auth) from the
     * CookieManager (managed by the WebView) to the native SharedPreferences.
     */
    @PluginMethod
    public void syncCookies(PluginCall call) {
        // An explicit url wins; otherwise the stored target URL is used. With neither, the call is
        // rejected.
        String serverUrl = call.getString("url");
        if (serverUrl == null) {
            serverUrl = CompanionPrefs.getTargetUrl(getContext());
        }
        
        if (serverUrl == null) {
            call.reject("Must provide a URL to sync cookies from.");
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie returns the name=value pairs for that URL joined by semicolons, or null when
        // there are none. In that case nothing is stored or flushed, but the call still resolves.
        String cookieString = cookieManager.getCookie(serverUrl);
        String token = null;
        String explicitTenant = null;

        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                // Limit 2 keeps '=' inside values, so "norrorix_auth=a=b" yields "a=b". Names match
                // case-sensitively, and a repeated name keeps its last value.
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2) {
                    if ("norrorix_auth".equals(parts[0])) {
                        token = parts[1];
                    } else if ("norrorix_tenant".equals(parts[0])) {
                        explicitTenant = parts[1];
                    }
                }
            }

            // A blank tenant cookie leaves the stored tenant as it is. The auth token is saved
            // with the server URL whenever the cookie exists, even if its value is empty.
            if (explicitTenant != null && !explicitTenant.trim().isEmpty()) {
                CompanionPrefs.setTenant(getContext(), explicitTenant.trim());
            }
            if (token != null) {
                CompanionPrefs.saveAuthToken(getContext(), serverUrl, token);
            }
            
            // Force CookieManager to flush to disk so it's persistent
            cookieManager.flush();
        }

        call.resolve();
    }

    @PluginMethod
    public void saveOfflineStats(PluginCall call) {
        // A missing stats string is ignored and the call still resolves; otherwise the string is
        // stored unchanged under offline_stats.
        String stats = call.getString("stats");
        if (stats != null) {
            SharedPreferences prefs = CompanionPrefs.getPrefs(getContext());
            prefs.edit().putString("offline_stats", stats).apply();
        }
        call.resolve();
    }

    @PluginMethod
    public void saveSession(PluginCall call) {
        String targetUrl  = call.getString("targetUrl");
        String tenant     = call.getString("tenant");
        String token      = call.getString("token");
        String role       = call.getString("role");
        String vehicleId  = call.getString("vehicleId");
        String sectionId  = call.getString("sectionId");
        Double stationLat = call.getDouble("stationLat");
        // The longitude is read from the stationLng key.
        Double stationLon = call.getDouble("stationLng");
        Integer currentStatus = call.getInt("currentStatus");

        if (targetUrl != null && !targetUrl.trim().isEmpty()) {
            CompanionPrefs.setTargetUrl(getContext(), targetUrl.trim());
        }

        if (tenant != null && !tenant.trim().isEmpty()) {
            CompanionPrefs.setTenant(getContext(), tenant.trim());
        }

        if (token != null && !token.trim().isEmpty()) {
            // The token is stored with the trimmed targetUrl from this call when one was sent;
            // otherwise the stored target URL is used. If there is neither, the token is dropped.
            String base = targetUrl != null ? targetUrl.trim() : CompanionPrefs.getTargetUrl(getContext());
            if (base != null) {
                CompanionPrefs.saveAuthToken(getContext(), base, token.trim());
            }
        }

        // hasOption only checks that the key is present, so an omitted role leaves the stored
        // value alone, while a key that is present is written even when its value is null. The
        // same holds for vehicleId and sectionId.
        if (call.hasOption("role")) {
            CompanionPrefs.setUserRole(getContext(), role);
        }

        if (call.hasOption("vehicleId")) {
            CompanionPrefs.setVehicleId(getContext(), vehicleId);
        }

        if (call.hasOption("sectionId")) {
            CompanionPrefs.setSectionId(getContext(), sectionId);
        }

        // Both station coordinates must be present; a lone latitude or longitude is ignored.
        if (stationLat != null && stationLon != null) {
            CompanionPrefs.setStationLocation(getContext(), stationLat, stationLon);
            
            // Pre-fetch tiles zoom 13 to 16
            TabletLocationService.prefetchAreaTilesAsync(getContext(), stationLat, stationLon, 13, 16, 1);
        }

        if (currentStatus != null) {
            CompanionPrefs.setCurrentStatus(getContext(), currentStatus);
        }

        // Active mission location — sent together with missionId
        if (call.hasOption("missionId")) {
            String  missionId  = call.getString("missionId");
            Double  missionLat = call.getDouble("missionLat");
            Double  missionLon = call.getDouble("missionLng");
            // The mission location is written whenever the missionId key is sent, even if the id
            // or the coordinates are null. Tiles are prefetched only when both coordinates exist.
            CompanionPrefs.setActiveMissionLocation(getContext(), missionId, missionLat, missionLon);

            // Pre-fetch tiles zoom 14 to 18
            if (missionLat != null && missionLon != null) {
                TabletLocationService.prefetchAreaTilesAsync(getContext(), missionLat, missionLon, 14, 18, 1);
            }
        }

        // Tablet mode is checked after all the writes above. Outside tablet mode the service is
        // stopped only when this call sent a role, so other partial updates leave a running
        // service alone.
        if (CompanionPrefs.isTabletMode(getContext())) {
            TabletLocationService.start(getContext());
        } else if (call.hasOption("role")) {
            TabletLocationService.stop(getContext());
        }

        call.resolve();
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        // Only role, vehicle and section are cleared; target URL, tenant and auth token stay
        // stored.
        CompanionPrefs.setUserRole(getContext(), null);
        CompanionPrefs.setVehicleId(getContext(), null);
        CompanionPrefs.setSectionId(getContext(), null);
        TabletLocationService.stop(getContext());
        call.resolve();
    }
}
