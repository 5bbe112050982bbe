/*
 * Implements the "ServerUrl" Capacitor plugin, which reports whether the app is a debuggable build
 * and stores, clears or reloads the server address the WebView should show. setUrl normalizes the
 * URL only to check that it is valid, then stores the raw URL and a tenant through CompanionPrefs.
 * resetUrl stops the location service and clears the stored URL and the companion keys in the
 * CapacitorStorage preferences. setUrl and resetUrl resolve the JavaScript call before recreating
 * the activity on the UI thread, while reloadTargetUrl loads the saved URL plus a mode-dependent
 * route into the existing WebView.
 */
package de.norrorix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native Capacitor Plugin for URL configuration.
 */
@CapacitorPlugin(name = "ServerUrl")
public class ServerUrlPlugin extends Plugin {

    /**
     * Returns true only when a context and its ApplicationInfo exist and the debuggable flag bit
     * is set; a null context yields false instead of throwing.
     */
    static boolean isDebuggable(Context context) {
        return context != null
            && context.getApplicationInfo() != null
            && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @PluginMethod
    public void isDebugBuild(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isDebug", isDebuggable(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void setUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("Must provide an url");
            return;
        }

        // The normalized form is only checked for null; the raw url argument is what gets stored
        // below.
        String normalizedUrl = CompanionPrefs.normalizeBaseUrl(url);
        if (normalizedUrl == null) {
            call.reject("Invalid URL format");
            return;
        }

        String explicitTenant = call.getString("tenant");
        // A non-blank tenant argument wins; otherwise CompanionPrefs derives the tenant from the
        // URL. A null or blank result leaves the stored tenant unchanged.
        String tenant = explicitTenant != null && !explicitTenant.trim().isEmpty()
            ? explicitTenant
            : CompanionPrefs.extractTenant(url);
        if (tenant != null && !tenant.trim().isEmpty()) {
            CompanionPrefs.setTenant(getContext(), tenant.trim());
        }

        CompanionPrefs.setTargetUrl(getContext(), url);

        // An absent skipReload defaults to false, so the activity is recreated unless the caller
        // opts out.
        boolean skipReload = Boolean.TRUE.equals(call.getBoolean("skipReload", false));
        
        // Resolve the call for the WebView
        call.resolve();

        // Resolving before this lets the JavaScript promise settle before recreate tears down the
        // activity and its WebView; recreate is posted to the UI thread.
        if (!skipReload) {
            getActivity().runOnUiThread(() -> getActivity().recreate());
        }
    }

    @PluginMethod
    public void resetUrl(PluginCall call) {
        TabletLocationService.stop(getContext());
        CompanionPrefs.clearTargetUrl(getContext());

        // The companion server, token, role and vehicle entries live in the separate
        // CapacitorStorage preferences file, not in CompanionPrefs; apply writes them
        // asynchronously.
        SharedPreferences prefs = getContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        prefs.edit()
            .remove("norrorix_companion_server_url")
            .remove("norrorix_companion_access_token")
            .remove("norrorix_companion_user_role")
            .remove("norrorix_companion_vehicle_id")
            .apply();
        
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().recreate());
    }

    @PluginMethod
    public void reloadTargetUrl(PluginCall call) {
        String savedUrl = CompanionPrefs.getTargetUrl(getContext());
        boolean isTablet = CompanionPrefs.isTabletMode(getContext());

        call.resolve();

        if (savedUrl != null && !savedUrl.isEmpty() && getBridge() != null && getBridge().getWebView() != null) {
            String route = isTablet ? "/tablet" : "/companion";
            getActivity().runOnUiThread(() -> {
                getBridge().getWebView().loadUrl(savedUrl + route);
            });
        }
    }
}
