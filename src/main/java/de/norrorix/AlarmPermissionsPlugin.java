/*
 * Exposes alarm-related permission checks and requests to the web layer as the "AlarmPermissions"
 * Capacitor plugin. checkPermissionsStatus reports six grant states from the private has* helpers.
 * Each request method consults its helper first and, only when the grant is missing, opens a
 * system settings screen or issues a runtime request. Settings screens are opened through a chain
 * of attempts: a copy carrying highlight extras, then the plain intent, then the app details page.
 * Every request method resolves as soon as it has launched something, without waiting for the
 * user, so callers re-query checkPermissionsStatus to learn the outcome.
 */
package de.norrorix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AlarmPermissions")
public class AlarmPermissionsPlugin extends Plugin {

    /**
     * Identifies the background location runtime request among the activity's permission results.
     */
    private static final int REQUEST_CODE_BACKGROUND_LOCATION = 4102;
    /**
     * Extra keys written by applySettingsHighlight: the highlight value goes under the args key
     * directly, and again inside a Bundle stored under the show-fragment-args key.
     */
    static final String EXTRA_SHOW_FRAGMENT_ARGUMENTS = ":settings:show_fragment_args";
    static final String EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key";
    /**
     * Passed as the highlight value whenever the app details page is opened, in place of a package
     * name.
     */
    static final String KEY_PERMISSION_SETTINGS = "permission_settings";

    @PluginMethod
    public void checkPermissionsStatus(PluginCall call) {
        // On API levels where a grant does not exist, the helpers report true. For example, on API
        // 30 both exactAlarm and fullScreenIntent come back true.
        JSObject ret = new JSObject();
        ret.put("exactAlarm", this.hasExactAlarmPermission());
        ret.put("ignoreBatteryOptimizations", this.hasIgnoreBatteryOptimizations());
        ret.put("overrideDnd", this.hasOverrideDndPermission());
        ret.put("fullScreenIntent", this.hasFullScreenIntentPermission());
        ret.put("overlay", this.hasOverlayPermission());
        ret.put("backgroundLocation", this.hasBackgroundLocationPermission());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestExactAlarmPermission(PluginCall call) {
        // Below Android 12 (S) the helper already counts exact alarms as granted, so the call
        // resolves without opening anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !this.hasExactAlarmPermission()) {
            String packageName = this.getContext().getPackageName();
            Intent nativeIntent = createPackageSettingsIntent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageName);
            this.launchSettingsWithFallback(nativeIntent, packageName, true);
        }
        call.resolve();
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        if (!this.hasIgnoreBatteryOptimizations()) {
            String packageName = this.getContext().getPackageName();
            Intent batteryIntent = createPackageSettingsIntent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    packageName
            );
            // If the direct exemption request cannot be started, the code falls back to the
            // general battery optimization list, with the package name as highlight. Whether that
            // second attempt succeeds is ignored.
            if (!tryStartActivity(batteryIntent)) {
                Intent fallbackIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applySettingsHighlight(fallbackIntent, packageName);
                tryStartActivity(fallbackIntent);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void requestOverrideDndPermission(PluginCall call) {
        if (!this.hasOverrideDndPermission()) {
            String packageName = this.getContext().getPackageName();
            // This action takes no package URI, so the list screen is opened and the package name
            // reaches it only as a highlight extra through launchSettingsIntent.
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchSettingsIntent(intent, packageName);
        }
        call.resolve();
    }

    @PluginMethod
    public void requestFullScreenIntentPermission(PluginCall call) {
        // The full-screen intent settings action exists only from Android 14 (UPSIDE_DOWN_CAKE);
        // earlier versions count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !this.hasFullScreenIntentPermission()) {
            String packageName = this.getContext().getPackageName();
            Intent nativeIntent = createPackageSettingsIntent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageName);
            this.launchSettingsWithFallback(nativeIntent, packageName, true);
        }
        call.resolve();
    }

    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        if (!this.hasOverlayPermission()) {
            String packageName = this.getContext().getPackageName();
            Intent nativeIntent = createPackageSettingsIntent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageName);
            this.launchSettingsWithFallback(nativeIntent, packageName, true);
        }
        call.resolve();
    }

    @PluginMethod
    public void requestBackgroundLocationPermission(PluginCall call) {
        // Before Android 10 (Q) there is no separate background location permission, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || this.hasBackgroundLocationPermission()) {
            call.resolve();
            return;
        }
        // From Android 11 (R), background location is requested directly only when foreground
        // location is already held and an activity exists. The call resolves immediately, before
        // the user answers. In every other case, including Android 10, the app details page is
        // opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && this.hasForegroundLocationPermission() && this.getActivity() != null) {
            ActivityCompat.requestPermissions(
                this.getActivity(),
                new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                REQUEST_CODE_BACKGROUND_LOCATION
            );
            call.resolve();
            return;
        }
        Intent intent = createPackageSettingsIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, this.getContext().getPackageName());
        this.launchSettingsIntent(intent, KEY_PERMISSION_SETTINGS);
        call.resolve();
    }

    /**
     * Targets this app through a "package:<name>" data URI. NEW_TASK is required because
     * startActivity is called on the plugin's Context, which need not be an Activity.
     */
    static Intent createPackageSettingsIntent(String action, String packageName) {
        Intent intent = new Intent(action);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Mutates and returns the given intent. A null or empty value leaves it unchanged, which is
     * how launchSettingsWithFallback turns highlighting off. Callers pass a copy when the original
     * must stay free of extras.
     */
    static Intent applySettingsHighlight(Intent intent, String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            Bundle highlightArgs = new Bundle();
            highlightArgs.putString(EXTRA_FRAGMENT_ARG_KEY, packageName);
            intent.putExtra(EXTRA_FRAGMENT_ARG_KEY, packageName);
            intent.putExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS, highlightArgs);
        }

        return intent;
    }

    /**
     * The highlighted copy is tried first, then the untouched original. If both fail, nothing is
     * reported.
     */
    private void launchSettingsIntent(Intent intent, String highlightPackage) {
        Intent highlightedIntent = applySettingsHighlight(new Intent(intent), highlightPackage);
        if (tryStartActivity(highlightedIntent)) {
            return;
        }

        tryStartActivity(intent);
    }

    /**
     * Makes three attempts in order: the highlighted copy, the intent as given, then the app
     * details page, which is itself tried highlighted and then plain. With highlight false, the
     * first two attempts start equivalent intents; each caller here passes true.
     */
    private void launchSettingsWithFallback(Intent intent, String packageName, boolean highlight) {
        String highlightPackage = highlight ? packageName : null;
        if (tryStartActivity(applySettingsHighlight(new Intent(intent), highlightPackage))) {
            return;
        }

        if (tryStartActivity(intent)) {
            return;
        }

        Intent detailsIntent = createPackageSettingsIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageName);
        launchSettingsIntent(detailsIntent, KEY_PERMISSION_SETTINGS);
    }

    /**
     * Any exception from startActivity, such as no activity resolving the intent, becomes false
     * instead of propagating. This is what lets callers fall through to their next attempt.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            this.getContext().startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Either fine or coarse location counts as foreground access for the background request
     * precondition.
     */
    private boolean hasForegroundLocationPermission() {
        return ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasExactAlarmPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager)this.getContext().getSystemService(Context.ALARM_SERVICE);
        // A null system service is reported as not granted rather than failing.
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    private boolean hasIgnoreBatteryOptimizations() {
        PowerManager powerManager = (PowerManager)this.getContext().getSystemService(Context.POWER_SERVICE);
        // Asks only whether this app's own package is exempt from battery optimizations.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(this.getContext().getPackageName());
    }

    private boolean hasOverrideDndPermission() {
        NotificationManager notificationManager = (NotificationManager)this.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
    }

    private boolean hasFullScreenIntentPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        NotificationManager notificationManager = (NotificationManager)this.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager != null && notificationManager.canUseFullScreenIntent();
    }

    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this.getContext());
    }

    private boolean hasBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
            this.getContext(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }
}
