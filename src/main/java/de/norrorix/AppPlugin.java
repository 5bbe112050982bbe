/*
 * Capacitor plugin registered as "App" that lets the web layer minimize or close the activity,
 * open URLs in other apps, and read or change the app's display language. JavaScript calls arrive
 * through the annotated methods, and each one settles its PluginCall by resolving or rejecting it.
 * fireBackButton and notifyLanguageChanged go the other way and push "backButton" and
 * "appLanguageChanged" events to JavaScript listeners. getAppLanguage and the resume hook both get
 * the language from resolveAppLanguage. Per-app locale features need Android 13 (TIRAMISU).
 */
package de.norrorix;

import android.app.LocaleManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "App")
public class AppPlugin extends Plugin {
    /**
     * Sends whether the web view can go back; hasBackButtonListeners lets the caller first check
     * that some JavaScript listener exists.
     */
    public void fireBackButton(boolean canGoBack) {
        JSObject data = new JSObject();
        data.put("canGoBack", canGoBack);
        notifyListeners("backButton", data);
    }

    public boolean hasBackButtonListeners() {
        return hasListeners("backButton");
    }

    @PluginMethod
    public void minimizeApp(PluginCall call) {
        // Passing true sends the whole task to the background without destroying the activity,
        // unlike exitApp, which finishes it.
        getActivity().moveTaskToBack(true);
        call.resolve();
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        getActivity().finish();
        call.resolve();
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        // A null or empty URL is rejected before any Intent is built.
        if (url != null && !url.isEmpty()) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK opens the target in its own task; any exception, such as no app
                // handling the URI, becomes a rejection carrying its message.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("completed", true);
                call.resolve(ret);
            } catch (Exception ex) {
                call.reject("Can't open URL: " + ex.getLocalizedMessage());
            }
        } else {
            call.reject("Must provide a URL to open");
        }
    }

    @PluginMethod
    public void getAppLocaleSupport(PluginCall call) {
        JSObject ret = new JSObject();
        // True only on API 33 and above, the same threshold that openAppLocaleSettings and
        // resolveAppLanguage check.
        ret.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        call.resolve(ret);
    }

    @PluginMethod
    public void getAppLanguage(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("language", this.resolveAppLanguage());
        call.resolve(ret);
    }

    @PluginMethod
    public void openAppLocaleSettings(PluginCall call) {
        // On older versions, or when both settings screens fail to open, the call still resolves
        // with no data, so JavaScript cannot tell whether a screen appeared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Intent intent = new Intent(Settings.ACTION_APP_LOCALE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
                call.resolve();
                return;
            } catch (Exception ignored) {
                // Fall back to the app details screen
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.getContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getContext().startActivity(intent);
                    call.resolve();
                    return;
                } catch (Exception ignoredFallback) {}
            }
        }
        call.resolve();
    }

    public void notifyLanguageChanged() {
        String language = this.resolveAppLanguage();
        // No event is sent when no language could be found.
        if (language != null && !language.isEmpty()) {
            JSObject data = new JSObject();
            data.put("language", language);
            notifyListeners("appLanguageChanged", data);
        }
    }

    /**
     * Tries the sources in order: the per-app locale (API 33+), the default LocaleList,
     * Locale.getDefault(), then the system Resources configuration. It returns the first language
     * code found, such as "de" for de-DE, or null if there is none.
     */
    private String resolveAppLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = this.getContext().getSystemService(LocaleManager.class);
            if (localeManager != null) {
                LocaleList appLocales = localeManager.getApplicationLocales();
                if (appLocales != null && !appLocales.isEmpty()) {
                    String appLanguage = appLocales.get(0).getLanguage();
                    if (appLanguage != null && !appLanguage.isEmpty()) {
                        return appLanguage;
                    }
                }
            }
        }

        LocaleList defaults = LocaleList.getDefault();
        if (defaults != null && !defaults.isEmpty()) {
            String defaultLanguage = defaults.get(0).getLanguage();
            if (defaultLanguage != null && !defaultLanguage.isEmpty()) {
                return defaultLanguage;
            }
        }

        Locale currentLocale = Locale.getDefault();
        if (currentLocale != null && currentLocale.getLanguage() != null && !currentLocale.getLanguage().isEmpty()) {
            return currentLocale.getLanguage();
        }

        Resources resources = Resources.getSystem();
        if (resources != null && resources.getConfiguration() != null) {
            Configuration configuration = resources.getConfiguration();
            LocaleList configuredLocales = configuration.getLocales();
            if (configuredLocales != null && !configuredLocales.isEmpty()) {
                // Unlike the earlier stages, this one does not check for an empty code.
                return configuredLocales.get(0).getLanguage();
            }
            if (configuration.locale != null) {
                return configuration.locale.getLanguage();
            }
        }

        return null;
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Fires on every resume, even when the language is unchanged, so listeners also see the
        // result after returning from the locale settings screen and must tolerate repeats.
        this.notifyLanguageChanged();
    }
}
