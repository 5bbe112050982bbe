/*
 * Receives Firebase Cloud Messaging token updates and messages through the Capacitor push plugin's
 * service. When the token changes, it is stored. For every known backend or relay profile that has
 * a saved auth token, the token is then posted to that backend's subscribe endpoint on a
 * background thread. If the backend returns relay details that PushRelayBindings accepts, a relay
 * registration follows. Relay verification messages are answered directly against the hub; alarm
 * messages become a full-screen alarm with wake lock, action buttons and, on phones, the siren
 * service; any other message with a title or body becomes an ordinary notification. Persistent
 * state lives in SharedPreferences through CompanionPrefs and in PushRelayBindings, and the class
 * keeps no fields of its own.
 */
package de.norrorix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Extends the Capacitor plugin's MessagingService, so superclass handling still runs for token
 * updates and ordinary messages while this class adds its native work around it.
 */
public class NorroRixMessagingService extends MessagingService {
    
    // Check if alarm currently playing
    public static boolean isAlarmPlaying() {
        // The playing flag is owned by AlarmAudioService; this static wrapper only forwards to it.
        return AlarmAudioService.isAlarmPlaying();
    }

    @Override
    public void onNewToken(String token) {
        // The superclass call comes before any early exit below, so it runs even when the token
        // turns out to be unchanged.
        super.onNewToken(token);
        // Pending revocations are flushed on every token callback, even an unchanged one, and on a
        // separate thread so the network work does not block this callback.
        new Thread(() -> PushRelayBindings.flushRevocations(this)).start();
        Log.i("NorroRixPush", "Firebase onNewToken received");

        SharedPreferences prefs = CompanionPrefs.getPrefs(this);
        
        // Only act when the token actually changed
        if (!token.equals(prefs.getString("norrorix_fcm_token", ""))) {
            Log.i("NorroRixPush", "Updating norrorix_fcm_token in SharedPreferences");
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next callback already compares against the new token.
            prefs.edit().putString("norrorix_fcm_token", token).apply();
            
            // Sync with the last known backend server and all stored relay profiles
            String targetUrl = CompanionPrefs.getTargetUrl(this);
            String tenantSlug = CompanionPrefs.getTenant(this);
            // Copying into a HashSet merges the relay profiles with the current backend target, so
            // a profile string identical to the built target is synced only once.
            Set<String> targets = new HashSet<>(PushRelayBindings.profiles(this));
            if (targetUrl != null) targets.add(targetUrl + (tenantSlug == null || tenantSlug.isEmpty() ? "" : "?tenant=" + Uri.encode(tenantSlug)));
            // Each target has its own try block, so a malformed entry or a failing lookup is
            // skipped without stopping the remaining targets.
            for (String target : targets) try {
                URI parsed = new URI(target);
                String baseTarget = new URI(parsed.getScheme(), null, parsed.getHost(), parsed.getPort(), null, null, null).toString();
                String tenant = CompanionPrefs.extractTenant(target);
                // The auth token is looked up first under the key built from this base URL and
                // tenant.
                String authToken = prefs.getString(CompanionPrefs.getAuthTokenKey(baseTarget, tenant), null);
                // The fallback via CompanionPrefs.getAuthToken is tried only for the entry whose
                // base and tenant equal the stored target URL and tenant; because baseTarget
                // carries no path, this matches only when the stored target URL is itself a bare
                // scheme, host and port.
                if (authToken == null && baseTarget.equals(targetUrl) && Objects.equals(tenant, tenantSlug)) authToken = CompanionPrefs.getAuthToken(this, baseTarget);
                // Targets without any auth token are skipped. The full original target string
                // travels along as the relay profile key, while baseTarget is the address actually
                // contacted.
                if (authToken != null) syncTokenToServer(baseTarget, authToken, token, tenant, target);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns at once; all network work runs on a new thread per call, so several targets sync in
     * parallel and any failure inside is only logged.
     */
    private void syncTokenToServer(String targetUrl, String authToken, String newToken, String tenantSlug, String pushProfile) {
        new Thread(() -> {
            try {
                String cleanUrl = targetUrl;
                if (cleanUrl.startsWith("\"") && cleanUrl.endsWith("\"")) {
                    cleanUrl = cleanUrl.substring(1, cleanUrl.length() - 1);
                }

                String endpoint = cleanUrl + "/api/push/subscribe";
                HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Both timeouts are ten seconds, so a stalled backend ends this thread through the
                // catch below instead of blocking it with the default of no timeout.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                String cleanedAuth = authToken;
                // The auth token gets the same one-pair quote stripping as the URL.
                if (cleanedAuth.startsWith("\"") && cleanedAuth.endsWith("\"")) {
                    cleanedAuth = cleanedAuth.substring(1, cleanedAuth.length() - 1);
                }
                // The auth token travels as a cookie; with a tenant the slug is sent both as a
                // header and as a second cookie, e.g. "norrorix_auth=T; norrorix_tenant=t1".
                String cookieValue = "norrorix_auth=" + cleanedAuth;
                if (tenantSlug != null && !tenantSlug.isEmpty()) {
                    conn.setRequestProperty("X-NorroRix-Tenant", tenantSlug);
                    cookieValue += "; norrorix_tenant=" + tenantSlug;
                }
                conn.setRequestProperty("Cookie", cookieValue);
                conn.setDoOutput(true);

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("fcmToken", newToken);
                // This path always asks for alarms and always reports the platform as android.
                jsonBody.put("wantsAlarms", true);
                jsonBody.put("devicePlatform", "android");

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonBody.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // getResponseCode sends the request and waits for the status; only a 2xx response
                // is read further, any other status is just logged.
                int code = conn.getResponseCode();
                Log.i("NorroRixPush", "Push token sync onNewToken response: " + code);
                if (code >= 200 && code < 300) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream input = conn.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The size check runs before each write, so reading stops once 65536
                            // bytes are held; the last chunk can overshoot, e.g. 65535 bytes held
                            // plus a full 4096-byte read gives 69631.
                            if (body.size() >= 65536) break;
                            body.write(buffer, 0, read);
                        }
                    }
                    // A body that is empty, cut off or not JSON throws here and ends the thread
                    // through the catch, after the subscription itself already succeeded.
                    JSONObject received = new JSONObject(body.toString("UTF-8"));
                    JSONObject relay = received.optJSONObject("pushRelay");
                    // saveAfterRevocations decides from the stored bindings whether relay
                    // registration follows; relay fields missing from the response are passed as
                    // null through the optString fallback.
                    if (relay != null && PushRelayBindings.saveAfterRevocations(this, pushProfile, relay.optString("stationId", null),
                            relay.optString("hubUrl", null), newToken, relay.optString("licenseFingerprint", null))) {
                        // Revocations are flushed on yet another thread, so they run in parallel
                        // with the registration below rather than before it.
                        new Thread(() -> PushRelayBindings.flushRevocations(this)).start();
                        // The registration reuses the same cookie and tenant header as the
                        // subscribe call and goes to the backend's /api/push/relay path, not to
                        // the hub.
                        HttpURLConnection relayConnection = (HttpURLConnection) new URL(cleanUrl + "/api/push/relay").openConnection();
                        relayConnection.setRequestMethod("POST");
                        relayConnection.setRequestProperty("Content-Type", "application/json");
                        relayConnection.setRequestProperty("Cookie", cookieValue);
                        if (tenantSlug != null && !tenantSlug.isEmpty()) relayConnection.setRequestProperty("X-NorroRix-Tenant", tenantSlug);
                        relayConnection.setConnectTimeout(10000);
                        relayConnection.setReadTimeout(10000);
                        relayConnection.setDoOutput(true);
                        JSONObject relayBody = new JSONObject();
                        relayBody.put("action", "register");
                        relayBody.put("token", newToken);
                        // renew is true exactly when no proof is stored yet for this profile, e.g.
                        // for a binding that has not yet passed recipient verification.
                        relayBody.put("renew", !PushRelayBindings.hasProof(this, pushProfile));
                        try (OutputStream output = relayConnection.getOutputStream()) {
                            output.write(relayBody.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Only a status of 300 or more is logged; the response body is never read.
                        if (relayConnection.getResponseCode() >= 300) Log.w("NorroRixPush", "Push relay registration failed");
                        relayConnection.disconnect();
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.w("NorroRixPush", "Failed to sync token onNewToken in background", e);
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Verification messages are handled before super, so the plugin never sees them, and the
        // method returns right after the reply.
        if ("push_recipient_verification".equals(remoteMessage.getData().get("type"))) { confirmPushRelay(remoteMessage); return; }
        super.onMessageReceived(remoteMessage);
        Log.d("NorroRixPush", "Received message with keys: " + remoteMessage.getData().keySet());

        String type = remoteMessage.getData().get("type");
        // AlarmPayload.fromData parses the data map, and isAlarm picks which of the two branches
        // below runs.
        AlarmPayload alarmPayload = AlarmPayload.fromData(remoteMessage.getData());

        if (alarmPayload.isAlarm()) {
            // History is saved before the expiry check, so an expired alarm is still recorded even
            // though no activity or notification follows.
            AlarmPayload.saveToNativePendingHistory(this, alarmPayload, remoteMessage.getData());
            if (AlarmExpiry.isExpired(alarmPayload.getExpiresAt())) {
                Log.i("NorroRixPush", "Discarding expired or invalid alarm payload");
                return;
            }
            // Reads the stored target URL straight from NorroRixPrefs with an empty default, so
            // the contains test below also works when nothing is stored.
            String loadedUrl = getSharedPreferences("NorroRixPrefs", android.content.Context.MODE_PRIVATE).getString("targetUrl", "");
            String routeFromMessage = remoteMessage.getData().get("url");
            String isTabletMessage = remoteMessage.getData().get("isTablet");
            // Any one of four signals marks a tablet alarm: tablet mode in prefs, an isTablet
            // value of "true" in any letter case, a route of exactly "/tablet", or a stored target
            // URL containing "/tablet".
            boolean isTabletAlarmPayload = CompanionPrefs.isTabletMode(this) ||
                "true".equalsIgnoreCase(isTabletMessage) ||
                "/tablet".equals(routeFromMessage) ||
                loadedUrl.contains("/tablet");

            // The payload's own source URL wins; otherwise the stored URL is normalized, and a
            // null result later becomes an empty targetUrl extra.
            String alarmSourceUrl = alarmPayload.getSourceUrl() != null ? alarmPayload.getSourceUrl() : CompanionPrefs.normalizeBaseUrl(loadedUrl);
            if (isTabletAlarmPayload) {
                Double lat = null;
                Double lng = null;
                try {
                    // Coordinates are parsed only when both strings are non-empty; if lat parses
                    // but lng throws, lat stays set, lng stays null, and both are passed on as
                    // they are.
                    if (alarmPayload.getLat() != null && !alarmPayload.getLat().isEmpty() && alarmPayload.getLng() != null && !alarmPayload.getLng().isEmpty()) {
                        lat = Double.parseDouble(alarmPayload.getLat());
                        lng = Double.parseDouble(alarmPayload.getLng());
                    }
                } catch (NumberFormatException ignored) {}
                
                CompanionPrefs.setActiveMissionLocation(this,
                        alarmPayload.getMissionId(), lat, lng);
                
                // The location service is started on every tablet alarm, after the mission
                // location it needs has been stored.
                TabletLocationService.start(this);
            }

            // 1. Prepare launch intent for AlarmActivity
            Intent alarmIntent = new Intent(this, AlarmActivity.class);
            alarmIntent.putExtra("isTablet", isTabletAlarmPayload);
            // Tablets get no siren in the activity; phones do, and the audio service below is
            // likewise started only for phones.
            alarmIntent.putExtra("PLAY_SIREN", !isTabletAlarmPayload);
            alarmIntent.putExtra("keyword", alarmPayload.getKeyword());
            alarmIntent.putExtra("missionId", alarmPayload.getMissionId());
            alarmIntent.putExtra("lage", alarmPayload.getLage());
            alarmIntent.putExtra("sondersignal", alarmPayload.getSondersignal());
            alarmIntent.putExtra("alarmstufe", alarmPayload.getAlarmstufe());
            alarmIntent.putExtra("alarmgruppen", alarmPayload.getAlarmgruppen());
            alarmIntent.putExtra("platoonIds", alarmPayload.getPlatoonIds());
            alarmIntent.putExtra("lat", alarmPayload.getLat());
            alarmIntent.putExtra("lng", alarmPayload.getLng());
            alarmIntent.putExtra("address", alarmPayload.getAddress());
            alarmIntent.putExtra("patient", alarmPayload.getPatient());
            alarmIntent.putExtra("telefon", alarmPayload.getTelefon());
            alarmIntent.putExtra("objekt", alarmPayload.getObjekt());
            alarmIntent.putExtra("timestamp", alarmPayload.getTimestamp());
            alarmIntent.putExtra("targetUrl", alarmSourceUrl != null ? alarmSourceUrl : "");
            alarmIntent.putExtra("tenant", alarmPayload.getTenant() != null ? alarmPayload.getTenant() : "");
            alarmIntent.putExtra("notificationId", alarmPayload.getNotificationId());
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings an existing
            // AlarmActivity to the top, closing any activities above it.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // 2. Wake up screen and launch directly from background
            PowerManager pm = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
            if (pm != null) {
                try {
                    // Acquire WakeLock for 10 seconds to ensure launch is seen
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                        PowerManager.ON_AFTER_RELEASE, 
                        "NorroRix:AlarmWakeLock"
                    );
                    // The timeout releases the lock by itself after 10 seconds, so no release call
                    // is needed; ON_AFTER_RELEASE keeps the screen on a little longer after that.
                    wakeLock.acquire(10000);
                } catch (Exception e) {
                    Log.w("NorroRixPush", "Could not acquire WakeLock", e);
                }
            }

            // Start activity directly
            try {
                Intent directIntent = new Intent(alarmIntent);
                // The platform can block activity starts from the background, so the failure is
                // only logged and the full-screen intent on the notification built next covers
                // that case.
                directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(directIntent);
            } catch (Exception e) {
                Log.w("NorroRixPush", "Direct background launch failed, relying on fullScreenIntent fallback", e);
            }

            // 3. Build Notification
            int notificationId = alarmPayload.getNotificationId();

            Intent fullScreenIntent = new Intent(alarmIntent);
            // Each copy gets its own action and data URI because PendingIntents differing only in
            // extras count as the same one; with FLAG_UPDATE_CURRENT, a later alarm with the same
            // notificationId replaces the earlier extras.
            fullScreenIntent.setAction("de.norrorix.ACTION_ALARM_FULLSCREEN_" + notificationId);
            fullScreenIntent.setData(Uri.parse("norrorix://alarm/" + notificationId + "/fullscreen"));
            fullScreenIntent.putExtra("PLAY_SIREN", !isTabletAlarmPayload);
            // Request codes are offset from notificationId, e.g. id 100 gives 100 for full screen,
            // 101 for content, 102 for KOMME, 103 for KOMME NICHT and 104 for dismiss.
            PendingIntent pendingFullScreenIntent = PendingIntent.getActivity(
                this, notificationId, fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Intent contentIntent = new Intent(alarmIntent);
            contentIntent.setAction("de.norrorix.ACTION_ALARM_CONTENT_" + notificationId);
            contentIntent.setData(Uri.parse("norrorix://alarm/" + notificationId + "/content"));
            // Opening the alarm from the notification body never starts the siren, unlike the
            // full-screen launch.
            contentIntent.putExtra("PLAY_SIREN", false);
            PendingIntent pendingContentIntent = PendingIntent.getActivity(
                this, notificationId + 1, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Response actions go to AlarmActionReceiver as broadcasts carrying mission,
            // notification id, backend URL and tenant, so they are handled without opening an
            // activity.
            Intent kommeIntent = new Intent(this, AlarmActionReceiver.class);
            kommeIntent.setAction("ACTION_KOMME");
            kommeIntent.setData(Uri.parse("norrorix://alarm/" + notificationId + "/komme"));
            kommeIntent.putExtra("missionId", alarmPayload.getMissionId());
            kommeIntent.putExtra("notificationId", notificationId);
            kommeIntent.putExtra("targetUrl", alarmSourceUrl != null ? alarmSourceUrl : "");
            kommeIntent.putExtra("tenant", alarmPayload.getTenant() != null ? alarmPayload.getTenant() : "");
            PendingIntent pendingKommeIntent = PendingIntent.getBroadcast(
                this, notificationId + 2, kommeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Intent nichtKommeIntent = new Intent(this, AlarmActionReceiver.class);
            nichtKommeIntent.setAction("ACTION_NICHT_KOMME");
            nichtKommeIntent.setData(Uri.parse("norrorix://alarm/" + notificationId + "/nicht-komme"));
            nichtKommeIntent.putExtra("missionId", alarmPayload.getMissionId());
            nichtKommeIntent.putExtra("notificationId", notificationId);
            nichtKommeIntent.putExtra("targetUrl", alarmSourceUrl != null ? alarmSourceUrl : "");
            nichtKommeIntent.putExtra("tenant", alarmPayload.getTenant() != null ? alarmPayload.getTenant() : "");
            PendingIntent pendingNichtKommeIntent = PendingIntent.getBroadcast(
                this, notificationId + 3, nichtKommeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Intent dismissIntent = new Intent(this, AlarmActionReceiver.class);
            dismissIntent.setAction("ACTION_DISMISS");
            // The dismiss intent, used as the delete intent, carries no tenant extra, unlike the
            // two response actions.
            dismissIntent.setData(Uri.parse("norrorix://alarm/" + notificationId + "/dismiss"));
            dismissIntent.putExtra("missionId", alarmPayload.getMissionId());
            dismissIntent.putExtra("notificationId", notificationId);
            dismissIntent.putExtra("targetUrl", alarmSourceUrl != null ? alarmSourceUrl : "");
            PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(
                this, notificationId + 4, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            // Android 8.0+ Notification Channel
            String channelId = "norrorix_mission_alarms_v5";
            // Once a channel id exists, Android ignores later changes to its importance, sound and
            // vibration, so these settings take effect only when this id is first created on a
            // device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Einsatzalarme",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Vollbild-Alarme für Einsätze mit Sound");
                channel.setBypassDnd(true); // Bypass Do Not Disturb!
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // The alarm sound is played by AlarmAudioService, so the channel stays silent.
                channel.setSound(null, null);
                channel.enableVibration(true);
                // Vibration starts at once, then alternates 500 ms on and 500 ms off, giving three
                // pulses over 2.5 seconds.
                long[] vibPattern = {0, 500, 500, 500, 500, 500};
                channel.setVibrationPattern(vibPattern);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // Prefers getLage(), then getAddress(), then the fixed text, each taken only when
            // non-empty.
            String contentText = !alarmPayload.getLage().isEmpty() ? alarmPayload.getLage() :
                                 (!alarmPayload.getAddress().isEmpty() ? alarmPayload.getAddress() : "Einsatzalarmierung");

            // Hiding applies only to phone alarms and whenever the privacy mode is anything but
            // "off", a null mode included.
            boolean hideOnLockScreen = !isTabletAlarmPayload && !"off".equals(CompanionPrefs.getAlarmPrivacyMode(this));
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Einsatz: " + alarmPayload.getKeyword())
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_MAX) // Heads-up display / Floating Notification
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(
                        hideOnLockScreen ?
                        NotificationCompat.VISIBILITY_PRIVATE :
                        NotificationCompat.VISIBILITY_PUBLIC
                )
                .setFullScreenIntent(pendingFullScreenIntent, true)
                .setContentIntent(pendingContentIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setDeleteIntent(pendingDismissIntent);

            if (hideOnLockScreen) {
                // With private visibility, a locked screen shows this generic version instead of
                // the keyword and alarm text.
                Notification publicNotification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Einsatzalarm")
                    .setContentText("Zum Anzeigen entsperren")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .build();
                notificationBuilder.setPublicVersion(publicNotification);
            }

            if (isTabletAlarmPayload) {
                // Tablets get one action that opens the content intent without siren; phones get
                // the two response actions instead.
                notificationBuilder.addAction(0, "EINSATZ ÖFFNEN", pendingContentIntent);
            } else {
                notificationBuilder.addAction(0, "KOMME", pendingKommeIntent)
                    .addAction(0, "KOMME NICHT", pendingNichtKommeIntent);
            }

            Notification builtNotification = notificationBuilder.build();

            if (notificationManager != null) {
                // Posting under the payload's notificationId replaces any notification already
                // shown with that id.
                notificationManager.notify(notificationId, builtNotification);
            }

            // 4. Start AlarmAudioService foreground service to play the alarm sound
            if (!isTabletAlarmPayload) {
                try {
                    Intent serviceIntent = new Intent(this, AlarmAudioService.class);
                    serviceIntent.setAction("ACTION_START");
                    serviceIntent.putExtra("notificationId", notificationId);
                    // The audio service receives the built notification and its id along with the
                    // start action.
                    serviceIntent.putExtra("notification", builtNotification);
                    
                    // Pass assigned platoon IDs to the audio service
                    if (alarmPayload.getPlatoonIds() != null && !alarmPayload.getPlatoonIds().isEmpty()) {
                        serviceIntent.putExtra("platoonIds", alarmPayload.getPlatoonIds());
                        // Extract first assigned platoon ID as fallback
                        String firstPlatoonId = alarmPayload.getPlatoonIds().split(",")[0].trim();
                        serviceIntent.putExtra("platoonId", firstPlatoonId);
                    } else if (alarmPayload.getAlarmgruppen() != null && !alarmPayload.getAlarmgruppen().isEmpty()) {
                        String firstPlatoonId = alarmPayload.getAlarmgruppen().split(",")[0].trim();
                        serviceIntent.putExtra("platoonId", firstPlatoonId);
                    }

                    // ContextCompat uses startForegroundService on Android 8.0 and later and plain
                    // startService below; on 8.0+ the started service must move itself to the
                    // foreground shortly after.
                    ContextCompat.startForegroundService(this, serviceIntent);
                } catch (Exception e) {
                    Log.e("NorroRix", "Error starting AlarmAudioService", e);
                }
            }

        } else {
            // Handling other notifications (counseling, certificates, exercises, etc)
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            String routePath = remoteMessage.getData().get("url");
            
            // Fallback to notification payload if data payload is empty
            if ((title == null || title.isEmpty()) && remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
            }
            if ((body == null || body.isEmpty()) && remoteMessage.getNotification() != null) {
                body = remoteMessage.getNotification().getBody();
            }

            // Nothing is shown when title and body both end up null or empty.
            if ((title != null && !title.isEmpty()) || (body != null && !body.isEmpty())) {
                String messageChannelId = "norrorix_standard_notifications";
                String messageChannelName = "Benachrichtigungen";
                
                // The type picks the channel: "exercise", "certificate", any type starting with
                // "counseling", and everything else, null included, goes to the standard channel.
                if ("exercise".equals(type)) {
                    messageChannelId = "norrorix_exercises";
                    messageChannelName = "Übungs-Erinnerungen";
                } else if ("certificate".equals(type)) {
                    messageChannelId = "norrorix_certificates";
                    messageChannelName = "Zertifikate & Lehrgänge";
                } else if (type != null && type.startsWith("counseling")) {
                    messageChannelId = "norrorix_counseling";
                    messageChannelName = "Seelsorge";
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // The channel is created on every message; creating an existing id again does not
                // change its importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                        messageChannelId,
                        messageChannelName,
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }

                // Narrowing the millisecond clock keeps only its low 32 bits, so the id can be
                // negative; it serves as both notification id and request code, so messages in
                // different milliseconds don't replace each other.
                int notificationId = (int) System.currentTimeMillis();

                Intent launchIntent = new Intent(this, MainActivity.class);
                if (routePath != null) {
                    launchIntent.putExtra("url", routePath);
                }
                // Without a url in the data map no route extra is added, and MainActivity opens
                // with no route.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, notificationId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, messageChannelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title != null && !title.isEmpty() ? title : "NorroRix")
                    .setContentText(body != null ? body : "")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

                if (notificationManager != null) {
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
        }
    }

    /**
     * Answers a relay verification challenge synchronously on the calling thread, unlike the token
     * sync, which always moves to its own thread.
     */
    private void confirmPushRelay(RemoteMessage message) {
        String stationId = message.getData().get("stationId");
        String hubUrl = message.getData().get("hubUrl");
        String id = message.getData().get("challengeId");
        String proof = message.getData().get("proof");
        String fingerprint = message.getData().get("licenseFingerprint");
        // Messages whose station, hub and fingerprint are not found in PushRelayBindings, or that
        // lack a challenge id or proof, are dropped without a reply.
        if (!PushRelayBindings.contains(this, stationId, hubUrl, fingerprint) || id == null || proof == null) return;
        // The proof is stored as pending before the network call, so it stays saved even if the
        // request below fails.
        PushRelayBindings.savePendingProof(this, stationId, hubUrl, fingerprint, proof);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(hubUrl.replaceAll("/+$", "") + "/api/internal/push/verify").openConnection();
            // Redirects are not followed, so a 3xx response counts as a failure instead of sending
            // the proof to another address.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            JSONObject body = new JSONObject(); body.put("id", id); body.put("proof", proof);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // Only status 200 completes verification; any other status leaves the proof in its
            // pending state and is logged.
            if (connection.getResponseCode() == 200) PushRelayBindings.finishVerification(this, stationId, hubUrl, fingerprint, proof, true);
            if (connection.getResponseCode() != 200) Log.w("NorroRixPush", "Push recipient verification failed: " + connection.getResponseCode());
            // Revocations are flushed on a separate thread after each verify attempt that got a
            // response.
            new Thread(() -> PushRelayBindings.flushRevocations(this)).start();
            connection.disconnect();
        } catch (Exception ignored) { Log.w("NorroRixPush", "Push recipient verification failed"); }
    }
}
