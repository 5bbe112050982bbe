/*
 * Exposes the app lock to the web layer as the Capacitor plugin "AppLock". It reports lock state
 * and lets the web layer set up, change and disable the lock. Changes that set up a new lock,
 * disable it or relax it wait for a verify overlay when a lock is active; enabling biometrics
 * first waits for a biometric confirmation. Every successful call resolves with the snapshot from
 * buildState, read back from CompanionPrefs after the writes.
 */
package de.norrorix;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  @PluginMethod
  public void getState(PluginCall call) {
    call.resolve(buildState());
  }

  /**
   * Arguments left out keep the current timeout and alarm privacy mode. The lock type defaults to
   * a PIN, and biometrics default to off.
   */
  @PluginMethod
  public void setupLock(PluginCall call) {
    AppCompatActivity activity = getActivity();
    if (activity == null) {
      call.reject("Activity unavailable");
      return;
    }

    // Any value other than "pattern" becomes "pin", matching the normalization in
    // showSetupOverlay.
    String lockType = "pattern".equals(call.getString("lockType", "pin")) ? "pattern" : "pin";
    boolean biometricsEnabled = call.getBoolean("biometricsEnabled", false);
    int timeoutSeconds = call.getInt("timeoutSeconds", CompanionPrefs.getAppLockTimeoutSeconds(activity));
    String alarmPrivacyMode = call.getString("alarmPrivacyMode", CompanionPrefs.getAlarmPrivacyMode(activity));

    // Nothing is written until the second, matching entry. Cancelling rejects the call and leaves
    // the previous lock settings untouched. An active lock must be verified first, as in
    // updateSettings and disableLock.
    Runnable showSetup = () -> AppLockOverlayController.showSetupOverlay(
        activity,
        lockType,
        secret -> {
          // All settings are written only in the confirm callback, so a cancelled setup changes
          // nothing. The biometrics flag is stored as true only if the device can actually use it.
          CompanionPrefs.setAppLockSecret(activity, secret);
          CompanionPrefs.setAppLockType(activity, lockType);
          CompanionPrefs.setAppLockEnabled(activity, true);
          CompanionPrefs.setBiometricsEnabled(
              activity,
              biometricsEnabled && AppLockOverlayController.isBiometricsAvailable(activity)
          );
          CompanionPrefs.setAppLockTimeoutSeconds(activity, timeoutSeconds);
          CompanionPrefs.setAlarmPrivacyMode(activity, alarmPrivacyMode);
          // Only a MainActivity is told the lock is satisfied; other activity types skip this
          // step.
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).markAppLockUnlocked();
          }
          call.resolve(buildState());
        },
        () -> call.reject("Setup cancelled")
    );
    // An active lock means both the flag and a stored secret exist; only then must the current
    // secret be verified before the setup overlay replaces it.
    if (CompanionPrefs.isAppLockEnabled(activity) && CompanionPrefs.hasAppLockSecret(activity)) {
      activity.runOnUiThread(() -> AppLockOverlayController.showVerifyOverlay(
          activity,
          showSetup,
          () -> call.reject("Verification cancelled")
      ));
      return;
    }
    // The overlay builds views, so it runs on the UI thread.
    activity.runOnUiThread(showSetup);
  }

  @PluginMethod
  public void updateSettings(PluginCall call) {
    AppCompatActivity activity = getActivity();
    if (activity == null) {
      call.reject("Activity unavailable");
      return;
    }

    // Boxed values stay null when an argument is missing, and each null setting is left unchanged.
    Boolean biometricsEnabled = call.getBoolean("biometricsEnabled");
    Integer timeoutSeconds = call.getInt("timeoutSeconds");
    String alarmPrivacyMode = call.getString("alarmPrivacyMode");

    // Verification is needed when alarm privacy is turned off from another mode, or when the
    // timeout grows. For example, going from 60 to 300 seconds needs verification; going from 60
    // to 30 does not.
    final boolean requiresVerification =
        (alarmPrivacyMode != null && "off".equals(alarmPrivacyMode)
            && !"off".equals(CompanionPrefs.getAlarmPrivacyMode(activity)))
            || (timeoutSeconds != null
            && timeoutSeconds > CompanionPrefs.getAppLockTimeoutSeconds(activity));

    // Needed only when biometrics go from off to on; this check comes first, so when both
    // conditions hold, the biometric prompt alone gates the change.
    final boolean requiresBiometricConfirmation =
        biometricsEnabled != null
            && biometricsEnabled
            && !CompanionPrefs.isBiometricsEnabled(activity);

    // Writes only the settings that were supplied, then resolves the call with the fresh state.
    Runnable applySettings = () -> {
      if (biometricsEnabled != null) {
        CompanionPrefs.setBiometricsEnabled(
            activity,
            biometricsEnabled && AppLockOverlayController.isBiometricsAvailable(activity)
        );
      }
      if (timeoutSeconds != null) {
        CompanionPrefs.setAppLockTimeoutSeconds(activity, timeoutSeconds);
      }
      if (alarmPrivacyMode != null) {
        CompanionPrefs.setAlarmPrivacyMode(activity, alarmPrivacyMode);
      }
      call.resolve(buildState());
    };

    if (requiresBiometricConfirmation) {
      activity.runOnUiThread(() -> AppLockOverlayController.confirmBiometrics(
          activity,
          applySettings,
          () -> call.reject("Biometric confirmation cancelled")
      ));
      return;
    }

    // Without an active lock there is nothing to verify, so the changes are applied directly.
    if (requiresVerification && CompanionPrefs.isAppLockEnabled(activity) && CompanionPrefs.hasAppLockSecret(activity)) {
      activity.runOnUiThread(() -> AppLockOverlayController.showVerifyOverlay(
          activity,
          applySettings,
          () -> call.reject("Verification cancelled")
      ));
      return;
    }

    applySettings.run();
  }

  @PluginMethod
  public void disableLock(PluginCall call) {
    AppCompatActivity activity = getActivity();
    if (activity == null) {
      call.reject("Activity unavailable");
      return;
    }

    // With no active lock, no verification is possible, so the lock data is cleared directly.
    if (!CompanionPrefs.isAppLockEnabled(activity) || !CompanionPrefs.hasAppLockSecret(activity)) {
      CompanionPrefs.clearAppLock(activity);
      call.resolve(buildState());
      return;
    }

    activity.runOnUiThread(() -> AppLockOverlayController.showVerifyOverlay(
        activity,
        () -> {
          CompanionPrefs.clearAppLock(activity);
          call.resolve(buildState());
        },
        () -> call.reject("Verification cancelled")
    ));
  }

  /**
   * Reports "enabled" only when the flag is set and a secret exists, the same test the plugin
   * methods use before asking for verification.
   */
  private JSObject buildState() {
    Context context = getContext();
    JSObject result = new JSObject();
    result.put("enabled", CompanionPrefs.isAppLockEnabled(context) && CompanionPrefs.hasAppLockSecret(context));
    result.put("lockType", CompanionPrefs.getAppLockType(context));
    result.put("biometricsAvailable", AppLockOverlayController.isBiometricsAvailable(context));
    result.put("biometricsEnabled", CompanionPrefs.isBiometricsEnabled(context));
    result.put("timeoutSeconds", CompanionPrefs.getAppLockTimeoutSeconds(context));
    result.put("alarmPrivacyMode", CompanionPrefs.getAlarmPrivacyMode(context));
    return result;
  }
}
