/*
 * Draws a full-screen lock overlay on top of an activity's content view, in one of three modes:
 * unlock at startup, two-step setup of a new secret, or verify before a settings change.
 * showOverlayInternal builds one view tree for every mode. For a pattern lock it adds a
 * PatternLockView; for a PIN it adds a dot row and a keypad. Entries are checked with
 * CompanionPrefs.verifyAppLockSecret. Success, confirm, cancel and forgot paths all call
 * dismissOverlay before running the caller's callback, so the overlay is already detached when
 * that code runs. Biometric prompts run only when the user preference is on and the device reports
 * weak biometrics as usable.
 */
package de.norrorix;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * Shows a full-screen lock screen inside the activity's android.R.id.content view. The overlay is
 * found again by OVERLAY_VIEW_ID. Unlock is skipped while one is visible, and setup and verify
 * dismiss any existing one first, so at most one is attached.
 */
public final class AppLockOverlayController {

  /**
   * Receives the new secret in setup mode, only after a second entry matches the first; the
   * overlay is already dismissed when it is called.
   */
  public interface SecretCallback {
    void onSecretConfirmed(String secret);
  }

  private static final int OVERLAY_VIEW_ID = 1511066699;
  /**
   * Digits per PIN; the dot row size, the keypad's input cap and the point where an entry is
   * evaluated all follow this value.
   */
  private static final int PIN_LENGTH = 4;

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private AppLockOverlayController() {}

  /**
   * Returns true only when canAuthenticate reports BIOMETRIC_SUCCESS for the weak class. Any other
   * status, such as no enrolled biometrics or no hardware, gives false, as does a null context.
   */
  public static boolean isBiometricsAvailable(Context context) {
    if (context == null) return false;
    int result = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    return result == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /**
   * Looks the overlay up by its fixed id inside android.R.id.content; dismissOverlay clears that
   * id at once, so this turns false before the view is actually removed.
   */
  public static boolean isOverlayVisible(FragmentActivity activity) {
    if (activity == null) return false;
    ViewGroup content = activity.findViewById(android.R.id.content);
    return content != null && content.findViewById(OVERLAY_VIEW_ID) != null;
  }

  /**
   * Does nothing when there is no activity, no content view or no overlay, so it can be called
   * before every show and after every outcome.
   */
  public static void dismissOverlay(FragmentActivity activity) {
    if (activity == null) return;
    ViewGroup content = activity.findViewById(android.R.id.content);
    if (content == null) return;
    View overlay = content.findViewById(OVERLAY_VIEW_ID);
    if (overlay != null) {
      // Clearing the id first means a new overlay created right after this call is the only one
      // findViewById can return.
      overlay.setId(View.NO_ID);
      overlay.setVisibility(View.GONE);
      // Removal is posted, so when this runs from one of the overlay's own click listeners the
      // view is detached after that handler returns; GONE hides it in the meantime.
      content.post(() -> content.removeView(overlay));
    }
  }

  /**
   * Returns at once if an overlay is already shown, so repeated calls cannot stack overlays. The
   * forgot button appears only when showForgotAction is true and onForgot is non-null.
   */
  public static void showUnlockOverlay(
      FragmentActivity activity,
      boolean showForgotAction,
      Runnable onUnlocked,
      Runnable onForgot
  ) {
    if (isOverlayVisible(activity)) return;
    String lockType = CompanionPrefs.getAppLockType(activity);
    boolean biometricsEnabled =
        CompanionPrefs.isBiometricsEnabled(activity) && isBiometricsAvailable(activity);
    showOverlayInternal(
        activity,
        Mode.UNLOCK,
        lockType,
        biometricsEnabled,
        showForgotAction,
        null,
        onUnlocked,
        null,
        onForgot
    );
  }

  public static void showSetupOverlay(
      FragmentActivity activity,
      String requestedLockType,
      SecretCallback onSecretConfirmed,
      Runnable onCancelled
  ) {
    // Replaces any overlay that is showing, unlike unlock, which keeps the existing one.
    dismissOverlay(activity);
    // Any value other than "pattern", including null, falls back to a PIN setup.
    String lockType = "pattern".equals(requestedLockType) ? "pattern" : "pin";
    showOverlayInternal(
        activity,
        Mode.SETUP,
        lockType,
        false,
        false,
        onSecretConfirmed,
        null,
        onCancelled,
        null
    );
  }

  /**
   * Re-authenticates the user with the stored lock type. Unlike unlock mode, it offers a cancel
   * button that dismisses the overlay and runs onCancelled.
   */
  public static void showVerifyOverlay(
      FragmentActivity activity,
      Runnable onVerified,
      Runnable onCancelled
  ) {
    dismissOverlay(activity);
    String lockType = CompanionPrefs.getAppLockType(activity);
    boolean biometricsEnabled =
        CompanionPrefs.isBiometricsEnabled(activity) && isBiometricsAvailable(activity);
    showOverlayInternal(
        activity,
        Mode.VERIFY,
        lockType,
        biometricsEnabled,
        false,
        null,
        onVerified,
        onCancelled,
        null
    );
  }

  /**
   * Callbacks are used per mode: SETUP uses onSecretConfirmed and onCancelled; VERIFY uses
   * onSuccess and onCancelled; UNLOCK uses onSuccess and onForgot. If the activity has no content
   * view, nothing is shown and no callback ever runs.
   */
  private static void showOverlayInternal(
      FragmentActivity activity,
      Mode mode,
      String lockType,
      boolean biometricsEnabled,
      boolean showForgotAction,
      SecretCallback onSecretConfirmed,
      Runnable onSuccess,
      Runnable onCancelled,
      Runnable onForgot
  ) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    if (content == null) return;

    final FrameLayout overlay = new FrameLayout(activity);
    overlay.setId(OVERLAY_VIEW_ID);
    overlay.setBackgroundColor(Color.parseColor("#111114"));
    // A clickable, focusable full-size frame consumes touches, so views under the overlay cannot
    // be reached. The elevation draws it above sibling views.
    overlay.setClickable(true);
    overlay.setFocusable(true);
    overlay.setElevation(dp(activity, 24));

    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setGravity(Gravity.CENTER);
    int outerPadding = dp(activity, 24);
    body.setPadding(outerPadding, dp(activity, 48), outerPadding, dp(activity, 32));

    TextView titleView = new TextView(activity);
    titleView.setText("NORRORIX COMPANION");
    titleView.setTextColor(Color.parseColor("#A1A1AA"));
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    titleView.setLetterSpacing(0.18f);
    titleView.setGravity(Gravity.CENTER);
    body.addView(titleView);

    TextView headingView = new TextView(activity);
    headingView.setTextColor(Color.WHITE);
    headingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    headingView.setTypeface(Typeface.DEFAULT_BOLD);
    headingView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    headingParams.topMargin = dp(activity, 12);
    body.addView(headingView, headingParams);

    TextView subtitleView = new TextView(activity);
    subtitleView.setTextColor(Color.parseColor("#A1A1AA"));
    subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    subtitleView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    subtitleParams.topMargin = dp(activity, 6);
    subtitleParams.bottomMargin = dp(activity, 24);
    body.addView(subtitleView, subtitleParams);

    // Holds the first entry during setup until it is confirmed by a second, matching entry.
    final String[] draftSecret = new String[1];

    // UNLOCK and VERIFY share the same heading and prompt; only SETUP changes the texts, and its
    // listeners rewrite them again between the two steps.
    if (mode == Mode.SETUP) {
      headingView.setText("pattern".equals(lockType) ? "Muster festlegen" : "App-PIN festlegen");
      subtitleView.setText("pattern".equals(lockType)
          ? "Mindestens 4 Punkte verbinden"
          : "4-stellige PIN eingeben");
    } else {
      headingView.setText("App entsperren");
      subtitleView.setText("pattern".equals(lockType)
          ? "Muster zeichnen zum Fortfahren"
          : "4-stellige App-PIN eingeben");
    }

    TextView errorView = new TextView(activity);
    errorView.setTextColor(Color.parseColor("#EF4444"));
    errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    errorView.setGravity(Gravity.CENTER);
    // INVISIBLE rather than GONE keeps the error line's space reserved, so showing a message does
    // not shift the keypad or pattern grid.
    errorView.setVisibility(View.INVISIBLE);
    LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    errorParams.bottomMargin = dp(activity, 16);
    body.addView(errorView, errorParams);

    // The shared success path for PIN, pattern and biometrics in UNLOCK and VERIFY modes;
    // onSuccess is null in SETUP, so it only dismisses there.
    Runnable completeUnlock = () -> {
      dismissOverlay(activity);
      if (onSuccess != null) onSuccess.run();
    };

    if ("pattern".equals(lockType)) {
      PatternLockView patternView = new PatternLockView(activity);
      LinearLayout.LayoutParams patternParams = new LinearLayout.LayoutParams(
          dp(activity, 280),
          dp(activity, 280)
      );
      patternParams.gravity = Gravity.CENTER;
      body.addView(patternView, patternParams);

      // In SETUP, the first pattern is stored in draftSecret and the grid is cleared for a second
      // drawing. A match confirms the secret. A mismatch drops the draft and starts over from the
      // first step. Outside SETUP, each pattern is checked against the stored secret.
      patternView.setOnPatternCompleteListener(pattern -> {
        if (mode == Mode.SETUP) {
          String firstPattern = draftSecret[0];
          if (firstPattern == null) {
            draftSecret[0] = pattern;
            headingView.setText("Muster bestätigen");
            subtitleView.setText("Muster erneut zeichnen");
            errorView.setVisibility(View.INVISIBLE);
            patternView.clearPattern();
            return;
          }

          if (firstPattern.equals(pattern)) {
            dismissOverlay(activity);
            if (onSecretConfirmed != null) {
              onSecretConfirmed.onSecretConfirmed(pattern);
            }
            return;
          }

          // Clearing the draft makes the next pattern count as a new first entry again, not as
          // another confirmation attempt.
          draftSecret[0] = null;
          headingView.setText("Muster festlegen");
          subtitleView.setText("Mindestens 4 Punkte verbinden");
          errorView.setText("Muster stimmen nicht überein");
          errorView.setVisibility(View.VISIBLE);
          patternView.showError();
          return;
        }

        // A wrong pattern keeps the overlay open with an error and allows another try.
        if (CompanionPrefs.verifyAppLockSecret(activity, pattern)) {
          completeUnlock.run();
          return;
        }

        errorView.setText("Falsches Muster");
        errorView.setVisibility(View.VISIBLE);
        patternView.showError();
      });
    } else {
      // Holds the digits typed so far; all keypad buttons share this buffer, and it never holds
      // more than PIN_LENGTH characters.
      StringBuilder entry = new StringBuilder();
      LinearLayout dotsRow = new LinearLayout(activity);
      dotsRow.setOrientation(LinearLayout.HORIZONTAL);
      dotsRow.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      );
      dotsParams.bottomMargin = dp(activity, 24);
      body.addView(dotsRow, dotsParams);

      View[] dots = new View[PIN_LENGTH];
      for (int i = 0; i < PIN_LENGTH; i++) {
        View dot = new View(activity);
        int size = dp(activity, 14);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
        dotParams.setMargins(dp(activity, 8), 0, dp(activity, 8), 0);
        dot.setLayoutParams(dotParams);
        dot.setBackground(makeCircleDrawable(false));
        dotsRow.addView(dot);
        dots[i] = dot;
      }

      // Fills dot i when i is below the entry length; for example, with two digits typed, dots 0
      // and 1 are white and dots 2 and 3 are outlined.
      Runnable updateDots = () -> {
        for (int i = 0; i < PIN_LENGTH; i++) {
          dots[i].setBackground(makeCircleDrawable(i < entry.length()));
        }
      };

      LinearLayout keypad = new LinearLayout(activity);
      keypad.setOrientation(LinearLayout.VERTICAL);
      keypad.setGravity(Gravity.CENTER);
      body.addView(keypad);

      // The bottom-left slot is either the biometrics key or an empty string that becomes an
      // invisible button, so 0 and DEL stay in the same columns either way.
      String[][] rows = new String[][]{
          {"1", "2", "3"},
          {"4", "5", "6"},
          {"7", "8", "9"},
          {biometricsEnabled ? "BIO" : "", "0", "DEL"}
      };

      for (String[] row : rows) {
        LinearLayout rowLayout = new LinearLayout(activity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.bottomMargin = dp(activity, 12);

        for (String key : row) {
          Button button = new Button(activity);
          int keySize = dp(activity, 72);
          LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(keySize, keySize);
          keyParams.setMargins(dp(activity, 10), 0, dp(activity, 10), 0);

          // The invisible button still takes its full size and margins in the row, keeping the
          // grid aligned.
          if (key.isEmpty()) {
            button.setVisibility(View.INVISIBLE);
            rowLayout.addView(button, keyParams);
            continue;
          }

          button.setAllCaps(false);
          button.setTextColor(Color.WHITE);
          if ("DEL".equals(key)) {
            button.setText("⌫");
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setBackgroundColor(Color.TRANSPARENT);
          } else if ("BIO".equals(key)) {
            button.setText("FP");
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setBackground(makeKeyDrawable(activity));
          } else {
            button.setText(key);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setBackground(makeKeyDrawable(activity));
          }

          // Each tap vibrates, then DEL removes the last digit (ignored when empty), BIO opens the
          // biometric prompt, and any other key appends its digit.
          button.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if ("DEL".equals(key)) {
              if (entry.length() > 0) {
                entry.deleteCharAt(entry.length() - 1);
                updateDots.run();
              }
              return;
            }

            if ("BIO".equals(key)) {
              triggerBiometrics(activity, completeUnlock);
              return;
            }

            // Digits are ignored once the entry is full; in practice the entry is cleared when it
            // reaches PIN_LENGTH, so this caps out-of-order taps.
            if (entry.length() >= PIN_LENGTH) return;
            errorView.setVisibility(View.INVISIBLE);
            entry.append(key);
            updateDots.run();

            if (entry.length() != PIN_LENGTH) return;

            // The buffer is cleared before the code is evaluated, so each branch below leaves an
            // empty entry, and the following updateDots calls show all dots empty.
            String code = entry.toString();
            entry.setLength(0);

            // Example: typing 1,2,3,4 stores "1234" as the draft and asks again. Typing 1,2,3,4
            // again confirms "1234". Typing 1,2,3,5 instead drops the draft and shows the mismatch
            // error.
            if (mode == Mode.SETUP) {
              String firstPin = draftSecret[0];
              if (firstPin == null) {
                draftSecret[0] = code;
                headingView.setText("PIN bestätigen");
                subtitleView.setText("4-stellige PIN erneut eingeben");
                updateDots.run();
                return;
              }

              if (firstPin.equals(code)) {
                dismissOverlay(activity);
                if (onSecretConfirmed != null) {
                  onSecretConfirmed.onSecretConfirmed(code);
                }
                return;
              }

              draftSecret[0] = null;
              headingView.setText("App-PIN festlegen");
              subtitleView.setText("4-stellige PIN eingeben");
              errorView.setText("PINs stimmen nicht überein");
              errorView.setVisibility(View.VISIBLE);
              updateDots.run();
              return;
            }

            // A failed check only shows an error and empties the dots; the overlay stays for
            // another try.
            if (CompanionPrefs.verifyAppLockSecret(activity, code)) {
              completeUnlock.run();
              return;
            }

            errorView.setText("Falsche PIN");
            errorView.setVisibility(View.VISIBLE);
            updateDots.run();
          });

          rowLayout.addView(button, keyParams);
        }

        keypad.addView(rowLayout, rowParams);
      }
    }

    // Pattern locks have no keypad slot for biometrics, so they get a separate button below the
    // grid; it reuses completeUnlock like the keypad's BIO key.
    if (biometricsEnabled && "pattern".equals(lockType)) {
      Button bioButton = new Button(activity);
      bioButton.setText("Biometrie verwenden");
      bioButton.setAllCaps(false);
      bioButton.setTextColor(Color.WHITE);
      bioButton.setBackground(makeSecondaryButtonDrawable(activity));
      bioButton.setPadding(
          dp(activity, 20),
          dp(activity, 12),
          dp(activity, 20),
          dp(activity, 12)
      );
      LinearLayout.LayoutParams bioParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          dp(activity, 48)
      );
      bioParams.topMargin = dp(activity, 16);
      bioButton.setOnClickListener(view -> triggerBiometrics(activity, completeUnlock));
      body.addView(bioButton, bioParams);
    }

    // SETUP and VERIFY can always be cancelled. UNLOCK never gets a cancel button, only the
    // optional forgot action.
    if (mode == Mode.SETUP || mode == Mode.VERIFY) {
      Button cancelButton = new Button(activity);
      cancelButton.setText("Abbrechen");
      cancelButton.setAllCaps(false);
      cancelButton.setTextColor(Color.parseColor("#A1A1AA"));
      cancelButton.setBackgroundColor(Color.TRANSPARENT);
      LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          dp(activity, 48)
      );
      cancelParams.topMargin = dp(activity, 12);
      cancelButton.setOnClickListener(view -> {
        dismissOverlay(activity);
        if (onCancelled != null) onCancelled.run();
      });
      body.addView(cancelButton, cancelParams);
    } else if (showForgotAction && onForgot != null) {
      Button forgotButton = new Button(activity);
      forgotButton.setText("PIN / Muster vergessen?");
      forgotButton.setAllCaps(false);
      forgotButton.setTextColor(Color.parseColor("#A1A1AA"));
      forgotButton.setBackgroundColor(Color.TRANSPARENT);
      LinearLayout.LayoutParams forgotParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          dp(activity, 48)
      );
      forgotParams.topMargin = dp(activity, 16);
      // The forgot action runs only after the dialog's positive button. The overlay is dismissed
      // before onForgot runs; the negative button just closes the dialog.
      forgotButton.setOnClickListener(view -> new AlertDialog.Builder(activity)
          .setTitle("App-Sperre zurücksetzen?")
          .setMessage("Du wirst aus der Companion App abgemeldet und musst dich erneut anmelden.")
          .setPositiveButton("Abmelden", (dialog, which) -> {
            dismissOverlay(activity);
            onForgot.run();
          })
          .setNegativeButton("Abbrechen", null)
          .show());
      body.addView(forgotButton, forgotParams);
    }

    overlay.addView(body, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));
    // The overlay is attached only after its whole tree is built, so a partly built lock screen is
    // never shown.
    content.addView(overlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));

    // Posting waits until the overlay is attached before prompting. SETUP never prompts, because
    // its biometricsEnabled argument is always false.
    if (biometricsEnabled && (mode == Mode.UNLOCK || mode == Mode.VERIFY)) {
      overlay.post(() -> triggerBiometrics(activity, completeUnlock));
    }
  }

  /**
   * Used to confirm a biometric before the preference is turned on, so it checks only device
   * availability, not the stored preference. onCancelled runs at once when biometrics are
   * unavailable, and it is called directly on that path, so callers must pass a non-null value.
   */
  public static void confirmBiometrics(FragmentActivity activity, Runnable onSuccess, Runnable onCancelled) {
    if (!isBiometricsAvailable(activity)) {
      onCancelled.run();
      return;
    }

    Executor executor = ContextCompat.getMainExecutor(activity);
    BiometricPrompt prompt = new BiometricPrompt(
        activity,
        executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            activity.runOnUiThread(onSuccess);
          }

          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            activity.runOnUiThread(onCancelled);
          }
        }
    );
    prompt.authenticate(
        new BiometricPrompt.PromptInfo.Builder()
            .setTitle("NorroRix Companion")
            .setSubtitle("Biometrie zum Aktivieren bestätigen")
            .setNegativeButtonText("Abbrechen")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
    );
  }

  /**
   * Only success is handled. Closing the prompt or pressing its negative button leaves the overlay
   * in place, so the user can enter the PIN or pattern instead. Returns silently when biometrics
   * are unavailable.
   */
  private static void triggerBiometrics(FragmentActivity activity, Runnable onSuccess) {
    if (!isBiometricsAvailable(activity)) return;
    Executor executor = ContextCompat.getMainExecutor(activity);
    BiometricPrompt prompt = new BiometricPrompt(
        activity,
        executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            activity.runOnUiThread(onSuccess);
          }
        }
    );
    prompt.authenticate(
        new BiometricPrompt.PromptInfo.Builder()
            .setTitle("NorroRix Companion")
            .setSubtitle("Mit Biometrie entsperren")
            .setNegativeButtonText("PIN / Muster verwenden")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
    );
  }

  /**
   * Empty dots get a 4-pixel outline given in raw pixels, not converted by dp.
   */
  private static GradientDrawable makeCircleDrawable(boolean filled) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.OVAL);
    if (filled) {
      drawable.setColor(Color.WHITE);
    } else {
      drawable.setColor(Color.TRANSPARENT);
      drawable.setStroke(4, Color.parseColor("#52525B"));
    }
    return drawable;
  }

  /**
   * Round keypad background whose outline width scales with screen density through dp.
   */
  private static GradientDrawable makeKeyDrawable(Context context) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setColor(Color.parseColor("#1E1E24"));
    drawable.setStroke(dp(context, 1), Color.parseColor("#2E2E38"));
    return drawable;
  }

  /**
   * Rounded-rectangle background for the pattern mode's biometrics button.
   */
  private static GradientDrawable makeSecondaryButtonDrawable(Context context) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setCornerRadius(dp(context, 10));
    drawable.setColor(Color.parseColor("#1E1E24"));
    drawable.setStroke(dp(context, 1), Color.parseColor("#3F3F46"));
    return drawable;
  }

  /**
   * Converts density-independent units to whole pixels by rounding; for example, 24 at density
   * 2.75 gives 66.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Selects texts, buttons and whether an entry is verified, or stored as a draft and confirmed.
   */
  private enum Mode {
    UNLOCK,
    SETUP,
    VERIFY
  }
}
