/*
 * Shows a full-screen incident alarm built from the launching Intent's extras. It wakes and
 * unlocks the screen, cancels the notification that launched it, fills the text views and
 * alarm-group pills, and centres an osmdroid map on the incident. The siren is played by
 * AlarmAudioService, which is driven by ACTION_START and ACTION_STOP intents. The activity starts
 * it only when it is not already playing, and stops it on a response, on the deactivate overlay,
 * on the privacy mask and in onDestroy. In tablet mode a single button opens MainActivity;
 * otherwise two buttons post a "komme" or "komme_nicht" response in the background and close the
 * task. The isSubmitting flag, shared by both paths, lets only the first tap act.
 */
package de.norrorix;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Holds no alarm state of its own beyond the map and the two buttons; everything shown comes from
 * the Intent extras read in onCreate.
 */
public class AlarmActivity extends AppCompatActivity {

    /**
     * Kept as a field so onResume and onPause can pass the lifecycle on to osmdroid; it stays null
     * until onCreate has bound it, which is why both callbacks check for null.
     */
    private MapView map = null;
    /**
     * Kept as fields so respondToMission can disable both buttons after the first tap.
     */
    private Button btnComing = null;
    private Button btnNotComing = null;
    /**
     * Set to true by respondToMission or openTabletMission and never cleared, so a second tap on
     * any button returns at once.
     */
    private boolean isSubmitting = false;

    /**
     * Order matters: window flags and the osmdroid configuration are set before the layout is
     * inflated, the notification is cancelled, views are filled from extras, the siren is started
     * if needed, the buttons are wired, and the privacy mask is laid on last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Wake screen
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // On API 27 and above these methods let the activity show over the lock screen and
            // switch the display on; requestDismissKeyguard with a null callback asks the system
            // to drop the keyguard without reporting the outcome.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }
        // The legacy window flags are added on every API level, so older devices that lack the
        // methods above still wake, show over the lock screen and keep the display on while the
        // alarm is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        Context ctx = getApplicationContext();
        // osmdroid reads its settings from the default shared preferences; the load has to run
        // before setContentView inflates the MapView that uses them.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        setContentView(R.layout.activity_alarm);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // -1 is the "no id" default, so the cancel only runs when the sender passed the id of the
        // notification that opened this screen.
        int notificationId = getIntent().getIntExtra("notificationId", -1);
        if (notificationManager != null && notificationId != -1) {
            notificationManager.cancel(notificationId);
        }

        // Extract Intent Data
        String keyword = getIntent().getStringExtra("keyword");
        String missionId = getIntent().getStringExtra("missionId");
        String lage = getIntent().getStringExtra("lage");
        String sondersignal = getIntent().getStringExtra("sondersignal");
        String lat = getIntent().getStringExtra("lat");
        String lng = getIntent().getStringExtra("lng");
        String adresse = getIntent().getStringExtra("address");
        String patient = getIntent().getStringExtra("patient");
        String alarmgruppen = getIntent().getStringExtra("alarmgruppen");
        String telefon = getIntent().getStringExtra("telefon");
        String objekt = getIntent().getStringExtra("objekt");
        String timestamp = getIntent().getStringExtra("timestamp");
        // Tablet mode is on if either the Intent asks for it or the stored preference is set.
        boolean isTablet = getIntent().getBooleanExtra("isTablet", false) || CompanionPrefs.isTabletMode(this); 
        // The siren defaults to on when the extra is absent, but it is always off in tablet mode.
        boolean playSiren = !isTablet && getIntent().getBooleanExtra("PLAY_SIREN", true);

        // Bind Views
        TextView tvKeyword = findViewById(R.id.tvKeyword);
        TextView tvLage = findViewById(R.id.tvLage);
        TextView tvSondersignal = findViewById(R.id.tvSondersignal);
        TextView tvMissionId = findViewById(R.id.tvMissionId);
        TextView tvAlarmTime = findViewById(R.id.tvAlarmTime);
        TextView tvAlarmDate = findViewById(R.id.tvAlarmDate);
        TextView tvAddress = findViewById(R.id.tvAddress);
        TextView tvPatient = findViewById(R.id.tvPatient);
        TextView tvTelefon = findViewById(R.id.tvTelefon);
        TextView tvObjekt = findViewById(R.id.tvObjekt);

        HorizontalScrollView svAlarmgruppen = findViewById(R.id.svAlarmgruppen);
        LinearLayout containerAlarmgruppen = findViewById(R.id.containerAlarmgruppen);
        
        // Pills are built only for non-blank text; if the container is missing from the layout,
        // the whole block is skipped.
        if (alarmgruppen != null && !alarmgruppen.trim().isEmpty() && containerAlarmgruppen != null) {
            // Splits on runs of commas, semicolons and newlines, so "A, B;;C" gives "A", " B" and
            // "C", which are trimmed below; a leading separator yields an empty first entry that
            // the emptiness check skips.
            String[] groups = alarmgruppen.split("[,;\\n]+");
            // Clears any children defined in the layout so that only the groups from this alarm
            // appear.
            containerAlarmgruppen.removeAllViews();
            boolean anyAdded = false;
            
            // density turns dp into pixels; at a density of 2.0 this gives 20 px horizontal
            // padding, 8 px vertical padding and a 12 px gap between pills.
            float scale = getResources().getDisplayMetrics().density;
            int paddingH = (int) (10 * scale);
            int paddingV = (int) (4 * scale);
            int marginRight = (int) (6 * scale);

            for (String g : groups) {
                String trimmed = g.trim();
                if (!trimmed.isEmpty()) {
                    anyAdded = true;
                    TextView pill = new TextView(this);
                    pill.setText(trimmed.toUpperCase());
                    pill.setTextColor(android.graphics.Color.parseColor("#C7D2FE"));
                    pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    pill.setTypeface(null, Typeface.BOLD);
                    pill.setBackgroundResource(R.drawable.pill_indigo_bg);
                    pill.setPadding(paddingH, paddingV, paddingH, paddingV);
                    
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, marginRight, 0);
                    pill.setLayoutParams(lp);
                    
                    containerAlarmgruppen.addView(pill);
                }
            }
            
            // The scroll view is made visible only if at least one non-blank group was added, so
            // input made only of separators leaves its layout visibility unchanged.
            if (anyAdded && svAlarmgruppen != null) {
                svAlarmgruppen.setVisibility(View.VISIBLE);
            }
        }

        if (keyword != null) tvKeyword.setText(keyword);
        // An empty or missing lage keeps whatever text the layout defines instead of showing empty
        // quotes.
        if (lage != null && !lage.isEmpty()) {
            tvLage.setText("\"" + lage + "\"");
        }
        if (sondersignal != null) tvSondersignal.setText("SONDERSIGNAL: " + sondersignal);
        if (missionId != null) tvMissionId.setText("ID: " + missionId);

        // Parse and format timestamp locally
        if (timestamp != null && !timestamp.isEmpty()) {
            // The timestamp must match the UTC pattern exactly, with milliseconds and a literal Z,
            // and is then shown in the device's default time zone as HH:mm and dd.MM.yyyy; a value
            // without milliseconds fails to parse. A null or empty timestamp leaves the layout's
            // text untouched.
            try {
                java.text.SimpleDateFormat isoFormat = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
                isoFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                java.util.Date d = isoFormat.parse(timestamp);
                
                java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.GERMANY);
                java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY);
                timeFormat.setTimeZone(java.util.TimeZone.getDefault());
                dateFormat.setTimeZone(java.util.TimeZone.getDefault());
                
                tvAlarmTime.setText(timeFormat.format(d));
                tvAlarmDate.setText(dateFormat.format(d));
            } catch (Exception e) {
                // Any parse failure shows dash placeholders, so no partly formatted value is left
                // on screen.
                tvAlarmTime.setText("--:--");
                tvAlarmDate.setText("--.--.----");
            }
        }
        
        // Address, patient and objekt are upper-cased while telefon is not; each view is hidden
        // with GONE when its value is missing or empty, so it takes up no space.
        if (adresse != null && !adresse.isEmpty()) {
            tvAddress.setText(adresse.toUpperCase());
            tvAddress.setVisibility(View.VISIBLE);
        } else {
            tvAddress.setVisibility(View.GONE);
        }
        
        if (patient != null && !patient.isEmpty()) {
            tvPatient.setText("PATIENT: " + patient.toUpperCase());
            tvPatient.setVisibility(View.VISIBLE);
        } else {
            tvPatient.setVisibility(View.GONE);
        }
        
        if (telefon != null && !telefon.isEmpty()) {
            tvTelefon.setText("TEL: " + telefon);
            tvTelefon.setVisibility(View.VISIBLE);
        } else {
            tvTelefon.setVisibility(View.GONE);
        }
        
        if (objekt != null && !objekt.isEmpty()) {
            tvObjekt.setText("OBJEKT: " + objekt.toUpperCase());
            tvObjekt.setVisibility(View.VISIBLE);
        } else {
            tvObjekt.setVisibility(View.GONE);
        }

        // Setup OSM Map
        map = findViewById(R.id.mapView);
        
        // OpenStreetMap tiles
        map.setTileSource(TileSourceFactory.MAPNIK);
        // Multi-touch and zoom controls are turned off, so the map serves as a fixed preview of
        // the incident location.
        map.setMultiTouchControls(false);
        map.setBuiltInZoomControls(false);

        // The map is centred at zoom 16 and given a marker only when both coordinates are present
        // and parse as doubles; a NumberFormatException leaves the map at its default view with no
        // marker.
        if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
            try {
                double latitude = Double.parseDouble(lat);
                double longitude = Double.parseDouble(lng);
                GeoPoint startPoint = new GeoPoint(latitude, longitude);
                map.getController().setZoom(16.0);
                map.getController().setCenter(startPoint);

                Marker startMarker = new Marker(map);
                startMarker.setPosition(startPoint);
                // Centre-centre anchoring places the middle of the icon on the point instead of
                // its bottom tip.
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                
                try {
                    // If the custom drawable cannot be loaded, the exception is printed and the
                    // marker keeps osmdroid's default icon.
                    Drawable d = getResources().getDrawable(R.drawable.marker_incident, null);
                    if (d != null) {
                        startMarker.setIcon(d);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                map.getOverlays().add(startMarker);
            } catch (NumberFormatException e) {
                Log.e("AlarmActivity", "Invalid coordinates", e);
            }
        }
        
        // Deactivate button handling
        View overlayDeactivate = findViewById(R.id.overlayDeactivate);

        // The isAlarmPlaying check stops a second launch from sending another ACTION_START while
        // the service is already playing.
        if (!isTablet && playSiren) {
            if (!AlarmAudioService.isAlarmPlaying()) {
                startAlarmSound();
            }
        }

        // && binds tighter than ||, so this reads isTablet || (!playSiren && !playing). A launch
        // without a siren therefore still shows the deactivate overlay when the service is already
        // playing.
        if (isTablet || !playSiren && !AlarmAudioService.isAlarmPlaying()) {
            // Keine AlarmTöne im Tablet Modus
            overlayDeactivate.setVisibility(View.GONE);
        } else {
            overlayDeactivate.setVisibility(View.VISIBLE);
        }
        
        // Tapping the overlay hides it and sends ACTION_STOP; the service itself is what ends
        // playback.
        overlayDeactivate.setOnClickListener(v -> {
            overlayDeactivate.setVisibility(View.GONE);
            stopAlarmSound();
        });

        // Setup Buttons
        btnComing = findViewById(R.id.btnComing);
        btnNotComing = findViewById(R.id.btnNotComing);

        // In tablet mode the "not coming" button is hidden, and the remaining button is relabelled
        // and loses its end margin, which otherwise separated it from its hidden neighbour.
        if (isTablet) {
            if (btnNotComing != null) btnNotComing.setVisibility(View.GONE);
            if (btnComing != null) {
                btnComing.setText("EINSATZ ÖFFNEN");
                ViewGroup.LayoutParams lp = btnComing.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).setMarginEnd(0);
                    btnComing.setLayoutParams(lp);
                }
                btnComing.setOnClickListener(v -> openTabletMissionOverview(missionId));
            }
        } else {
            // Both buttons use the same method and differ only in the status string sent to the
            // server.
            btnComing.setOnClickListener(v -> respondToMission(missionId, "komme"));
            btnNotComing.setOnClickListener(v -> respondToMission(missionId, "komme_nicht"));
        }

        // Tablet mode never gets the privacy mask.
        if (!isTablet) {
            applyAlarmPrivacyMaskIfNeeded(timestamp);
        }
    }

    /**
     * Reads the privacy mode and returns if it is "off". "lock" falls back to "hold_to_reveal"
     * unless the app lock is enabled and a secret is stored, so the lock variant is shown only
     * when an unlock is possible. Any other value also gets the hold-to-reveal UI through the else
     * branch below. The mask is a full-size FrameLayout added to android.R.id.content above the
     * inflated layout.
     */
    private void applyAlarmPrivacyMaskIfNeeded(String timestamp) {
        String privacyMode = CompanionPrefs.getAlarmPrivacyMode(this);
        if ("off".equals(privacyMode)) {
            return;
        }

        if ("lock".equals(privacyMode)
                && !(CompanionPrefs.isAppLockEnabled(this) && CompanionPrefs.hasAppLockSecret(this))) {
            privacyMode = "hold_to_reveal";
        }

        // A final copy is needed because privacyMode may be reassigned above, and the lambdas
        // below may only capture effectively final locals.
        final String finalPrivacyMode = privacyMode;
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) {
            return;
        }

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(android.graphics.Color.parseColor("#111114"));
        // Being clickable and focusable makes the overlay consume touches, so the response buttons
        // beneath it cannot be reached while the mask is up.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // The raised elevation makes the overlay draw above any elevated views in the inflated
        // layout, which would otherwise show through it.
        overlay.setElevation(40f);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("EINSATZALARM");
        title.setTextColor(android.graphics.Color.parseColor("#EF4444"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        if (timestamp != null && !timestamp.isEmpty()) {
            TextView time = new TextView(this);
            // Shows the raw timestamp string as received, not the local time formatted in
            // onCreate.
            time.setText(timestamp);
            time.setTextColor(android.graphics.Color.parseColor("#A1A1AA"));
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            time.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            timeParams.topMargin = Math.round(8 * getResources().getDisplayMetrics().density);
            content.addView(time, timeParams);
        }

        TextView info = new TextView(this);
        info.setText("Einsatzdetails aus Datenschutzgründen ausgeblendet");
        info.setTextColor(android.graphics.Color.parseColor("#D4D4D8"));
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        info.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        infoParams.topMargin = Math.round(16 * getResources().getDisplayMetrics().density);
        infoParams.bottomMargin = Math.round(28 * getResources().getDisplayMetrics().density);
        content.addView(info, infoParams);

        // Lock mode offers two buttons: one mutes the siren and one hands the reveal to the
        // app-lock controller.
        if ("lock".equals(finalPrivacyMode)) {
            Button stopSiren = new Button(this);
            stopSiren.setText("SIRENE STUMM");
            stopSiren.setTextColor(android.graphics.Color.WHITE);
            stopSiren.setBackgroundColor(android.graphics.Color.parseColor("#27272A"));
            LinearLayout.LayoutParams sirenStopParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(56 * getResources().getDisplayMetrics().density)
            );
            sirenStopParams.bottomMargin = Math.round(16 * getResources().getDisplayMetrics().density);
            // Muting also hides the deactivate overlay, so the screen behind the mask has no stale
            // control once it is revealed; the button then disables itself after its single use.
            stopSiren.setOnClickListener(v -> {
                stopAlarmSound();
                View dismiss = findViewById(R.id.overlayDeactivate);
                if (dismiss != null) {
                    dismiss.setVisibility(View.GONE);
                }
                stopSiren.setText("SIRENE STUMM (AUS)");
                stopSiren.setEnabled(false);
                stopSiren.setAlpha(0.6f);
            });
            content.addView(stopSiren, sirenStopParams);

            Button unlock = new Button(this);
            unlock.setText("DETAILS ENTSPERREN");
            unlock.setTextColor(android.graphics.Color.parseColor("#111114"));
            unlock.setBackgroundColor(android.graphics.Color.parseColor("#F4F4F5"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(60 * getResources().getDisplayMetrics().density)
            );
            // The third argument is the success callback, and it removes the mask; the other
            // arguments are passed as given.
            unlock.setOnClickListener(v -> AppLockOverlayController.showUnlockOverlay(this, false, () -> root.removeView(overlay), null));
            content.addView(unlock, lp);
        } else {
            TextView hint = new TextView(this);
            hint.setText("Tippen: Sirene stumm  •  Gedrückt halten: Details anzeigen");
            hint.setTextColor(android.graphics.Color.WHITE);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            hint.setTypeface(Typeface.DEFAULT_BOLD);
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            hintParams.bottomMargin = Math.round(16 * getResources().getDisplayMetrics().density);
            content.addView(hint, hintParams);

            // The horizontal bar tracks how long the overlay has been held, from 0 to 100.
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(0);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(10 * getResources().getDisplayMetrics().density)
            );
            content.addView(progress, progressParams);

            // The handler runs on the main looper, so every tick can update the progress bar and
            // remove the overlay on the UI thread.
            final Handler holdHandler = new Handler(Looper.getMainLooper());
            // One-element arrays let the lambdas update the start time and let the tick re-post
            // itself by reference, which a plain local variable would not allow.
            final long[] holdStartMs = new long[1];
            final Runnable[] holdTick = new Runnable[1];
            holdTick[0] = () -> {
                long elapsed = SystemClock.uptimeMillis() - holdStartMs[0];
                // Progress is elapsed milliseconds scaled to 1000 ms and capped at 100; a hold of
                // 450 ms gives 45, and the overlay is removed once 1000 ms is reached. Ticks
                // repeat every 30 ms.
                int value = (int) Math.min(100L, (elapsed * 100L) / 1000L);
                progress.setProgress(value);
                if (value >= 100) {
                    root.removeView(overlay);
                } else {
                    holdHandler.postDelayed(holdTick[0], 30L);
                }
            };

            overlay.setOnTouchListener((v, event) -> {
                int action = event.getActionMasked();
                // A touch-down both mutes the siren and starts the hold, so a quick tap only
                // silences the alarm. The hint text changes to the hold instruction alone.
                if (action == MotionEvent.ACTION_DOWN) {
                    stopAlarmSound();
                    View dismiss = findViewById(R.id.overlayDeactivate);
                    if (dismiss != null) {
                        dismiss.setVisibility(View.GONE);
                    }
                    hint.setText("Gedrückt halten: Details anzeigen");
                    holdStartMs[0] = SystemClock.uptimeMillis();
                    // Removing pending ticks before posting ensures that only one tick chain runs,
                    // even if a new press arrives before the old one was cleared.
                    holdHandler.removeCallbacks(holdTick[0]);
                    holdHandler.post(holdTick[0]);
                    return true;
                }

                // Lifting the finger or a cancelled gesture before one second stops the ticks and
                // resets the bar, so the next press starts again from zero.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    holdHandler.removeCallbacks(holdTick[0]);
                    progress.setProgress(0);
                    return true;
                }

                // Other actions, such as moves, are not consumed here, and they do not affect the
                // tick chain already running.
                return false;
            });
        }

        overlay.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Added last to the content root so that, together with its elevation, it covers the whole
        // alarm layout.
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Guarded by isSubmitting, this stops the siren and opens MainActivity with the
     * openTabletMission flag and the mission id when one is present. CLEAR_TOP with SINGLE_TOP
     * lets an existing MainActivity at the top receive the Intent instead of being recreated. The
     * alarm task is removed even if the launch throws.
     */
    private void openTabletMissionOverview(String missionId) {
        if (isSubmitting) return;
        isSubmitting = true;

        stopAlarmSound();

        try {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("openTabletMission", true);
            if (missionId != null) {
                mainIntent.putExtra("missionId", missionId);
            }
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        } catch (Exception e) {
            Log.e("AlarmActivity", "Failed to open MainActivity for tablet mission overview", e);
        }

        finishAndRemoveTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the lifecycle on to osmdroid so that tile loading and its resources follow the
        // activity's visibility.
        if (map != null) map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (map != null) map.onPause();
    }

    /**
     * Sends ACTION_START with a platoon hint chosen in order: a non-empty platoonIds list is
     * passed whole, with its first comma-separated entry as platoonId; otherwise the single
     * platoonId is used; otherwise the first comma-separated entry of alarmgruppen. For example,
     * "12, 14" gives platoonIds "12, 14" and platoonId "12". Unlike the pill parsing, the
     * alarmgruppen fallback splits only on commas.
     */
    private void startAlarmSound() {
        try {
            Intent serviceIntent = new Intent(this, AlarmAudioService.class);
            serviceIntent.setAction("ACTION_START");
            
            String platoonIds = getIntent().getStringExtra("platoonIds");
            String singlePlatoonId = getIntent().getStringExtra("platoonId");
            
            if (platoonIds != null && !platoonIds.isEmpty()) {
                serviceIntent.putExtra("platoonIds", platoonIds);
                serviceIntent.putExtra("platoonId", platoonIds.split(",")[0].trim());
            } else if (singlePlatoonId != null && !singlePlatoonId.isEmpty()) {
                serviceIntent.putExtra("platoonId", singlePlatoonId);
            } else {
                String alarmgruppen = getIntent().getStringExtra("alarmgruppen");
                if (alarmgruppen != null && !alarmgruppen.isEmpty()) {
                    serviceIntent.putExtra("platoonId", alarmgruppen.split(",")[0].trim());
                }
            }
            
            // ContextCompat uses startForegroundService on API 26 and above; any exception is
            // logged, and the screen stays up without sound.
            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception e) {
            Log.e("AlarmActivity", "Error starting AlarmAudioService", e);
        }
    }

    /**
     * ACTION_STOP is sent whether or not anything is playing, since several paths call this
     * method, including onDestroy after a response has already stopped the siren.
     */
    private void stopAlarmSound() {
        Intent serviceIntent = new Intent(this, AlarmAudioService.class);
        serviceIntent.setAction("ACTION_STOP");
        startService(serviceIntent);
    }

    /**
     * Guarded by isSubmitting, this disables both buttons, stops the siren, resolves the server,
     * token and tenant, posts the response on a worker thread and closes the task at once without
     * waiting for the reply.
     */
    private void respondToMission(String missionId, String status) {
        if (isSubmitting) return;
        isSubmitting = true;

        // Disable buttons visually
        if (btnComing != null) {
            btnComing.setEnabled(false);
            btnComing.setAlpha(0.6f);
        }
        if (btnNotComing != null) {
            btnNotComing.setEnabled(false);
            btnNotComing.setAlpha(0.6f);
        }

        stopAlarmSound();

        // The base URL comes from the normalized targetUrl extra, or else from the stored target
        // URL, and the auth token is looked up for that host.
        String targetUrlExtra = getIntent().getStringExtra("targetUrl");
        String normalizedTargetUrl = CompanionPrefs.normalizeBaseUrl(targetUrlExtra);
        String baseHost = normalizedTargetUrl != null ? normalizedTargetUrl : CompanionPrefs.getTargetUrl(this);
        String authToken = CompanionPrefs.getAuthToken(this, baseHost);
        // Tenant lookup order: the tenant extra, then the tenant extracted from the raw targetUrl
        // extra, then the stored tenant; blank values fall through to the next source, and the
        // result is trimmed.
        String tenantParam = getIntent().getStringExtra("tenant");
        if (tenantParam == null || tenantParam.trim().isEmpty()) {
            tenantParam = CompanionPrefs.extractTenant(targetUrlExtra);
        }
        if (tenantParam == null || tenantParam.trim().isEmpty()) {
            tenantParam = CompanionPrefs.getTenant(this);
        }
        final String tenantParamFinal = tenantParam != null ? tenantParam.trim() : null;

        // Network access runs off the main thread. The thread captures only strings, so it can
        // finish after the activity is gone, and its result is only logged.
        new Thread(() -> {
            try {
                // Without a host or a token nothing is posted, but the activity still closes.
                if (baseHost == null || authToken == null) {
                    Log.w("AlarmActivity", "Cannot update status: missing norrorix_host or norrorix_auth");
                    return;
                }
                // Strips one pair of surrounding double quotes, so a stored value "abc" with
                // quotes around it becomes abc.
                String cleanHost = baseHost.startsWith("\"") && baseHost.endsWith("\"") 
                        ? baseHost.substring(1, baseHost.length() - 1) 
                        : baseHost;
                String cleanAuthToken = authToken.startsWith("\"") && authToken.endsWith("\"") 
                        ? authToken.substring(1, authToken.length() - 1) 
                        : authToken;

                URL url = new URL(cleanHost + "/api/personnel/me/mission-response");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The token is sent as a cookie; when a tenant is known, it is added both as a
                // header and as a second cookie.
                String cookieValue = "norrorix_auth=" + cleanAuthToken;
                if (tenantParamFinal != null && !tenantParamFinal.isEmpty()) {
                    conn.setRequestProperty("X-NorroRix-Tenant", tenantParamFinal);
                    cookieValue += "; norrorix_tenant=" + tenantParamFinal;
                }
                conn.setRequestProperty("Cookie", cookieValue);
                conn.setDoOutput(true);

                // Any status other than "komme" is sent as "komme_nicht".
                String apiStatus = status.equals("komme") ? "komme" : "komme_nicht";
                JSONObject json = new JSONObject();
                json.put("missionStatus", apiStatus);
                if (missionId != null) {
                    json.put("missionId", missionId);
                }

                // try-with-resources closes the stream after the UTF-8 JSON body, which holds
                // missionStatus and, if known, missionId.
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // getResponseCode completes the exchange and blocks this thread until the server
                // replies; the code is only logged, and there is no retry.
                int responseCode = conn.getResponseCode();
                Log.d("AlarmActivity", "Status update response: " + responseCode);
                conn.disconnect();
            } catch (Exception e) {
                Log.e("AlarmActivity", "Failed to update status", e);
            }
        }).start();

        // Close activity and completely remove its task from the Recent Apps overview
        finishAndRemoveTask();
    }

    /**
     * Every path that destroys this activity sends ACTION_STOP, so closing the alarm screen also
     * silences the siren.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAlarmSound();
    }
}
