/*
 * Handles taps on alarm notification actions: it dismisses the notification, reports "Komme" or
 * "Komme nicht" to the server, and tells AlarmAudioService to stop. onReceive reads the mission
 * and notification IDs from the intent extras and cancels the notification first. For the two
 * response actions it passes the status to sendStatusUpdate. sendStatusUpdate resolves the host,
 * token and tenant from the intent or from CompanionPrefs, then posts JSON on a background thread.
 * The audio stop request is sent for every action.
 */
package de.norrorix;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AlarmActionReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String missionId = intent.getStringExtra("missionId");
        // -1 marks a missing extra, so the cancel below is skipped rather than cancelling an
        // arbitrary ID.
        int notificationId = intent.getIntExtra("notificationId", -1);

        Log.d(TAG, "Received action: " + action + " for mission: " + missionId);

        // Dismiss the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && notificationId != -1) {
            notificationManager.cancel(notificationId);
        }

        // Send status update if it's "Komme" or "Komme nicht"
        if ("ACTION_KOMME".equals(action) || "ACTION_NICHT_KOMME".equals(action)) {
            // Any action other than ACTION_KOMME that reaches here can only be ACTION_NICHT_KOMME,
            // so it maps to "komme_nicht".
            String status = "ACTION_KOMME".equals(action) ? "komme" : "komme_nicht";
            String tenant = intent.getStringExtra("tenant");
            String targetUrl = intent.getStringExtra("targetUrl");
            sendStatusUpdate(context, status, missionId, targetUrl, tenant);
        }

        // Also stop audio
        Intent stopIntent = new Intent(context, AlarmAudioService.class);
        // This runs even when the status update returned early or is still in flight, so audio
        // stops regardless of network success.
        stopIntent.setAction("ACTION_STOP");
        context.startService(stopIntent);
    }

    private void sendStatusUpdate(Context context, String status, String missionId, String targetUrl, String tenant) {
        // A host carried by the intent wins, and the stored host is the fallback; the token is
        // then looked up for whichever host was chosen.
        String baseUrl = CompanionPrefs.normalizeBaseUrl(targetUrl);
        if (baseUrl == null) {
            baseUrl = CompanionPrefs.getTargetUrl(context);
        }
        String token = CompanionPrefs.getAuthToken(context, baseUrl);

        // The tenant falls back in order: the intent extra, then the tenant extracted from the
        // intent's URL, then the stored tenant.
        if (tenant == null || tenant.trim().isEmpty()) {
            tenant = CompanionPrefs.extractTenant(targetUrl);
        }
        if (tenant == null || tenant.trim().isEmpty()) {
            tenant = CompanionPrefs.getTenant(context);
        }

        // Without a token or host nothing is sent; the notification and audio are still handled by
        // onReceive.
        if (token == null || baseUrl == null) {
            Log.e(TAG, "No auth token or host found in SharedPreferences.");
            return;
        }

        final String finalBaseUrl = baseUrl;
        final String finalTenant = tenant;

        // onReceive runs on the main thread, where Android forbids network I/O, so the request
        // runs on its own thread.
        new Thread(() -> {
            try {
                String cleanUrl = finalBaseUrl;
                if (cleanUrl.startsWith("\"") && cleanUrl.endsWith("\"")) {
                    cleanUrl = cleanUrl.substring(1, cleanUrl.length() - 1);
                }
                String cleanToken = token;
                if (cleanToken.startsWith("\"") && cleanToken.endsWith("\"")) {
                    cleanToken = cleanToken.substring(1, cleanToken.length() - 1);
                }
                String endpoint = cleanUrl + "/api/personnel/me/mission-response";
                URL url = new URL(endpoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                // With token abc and tenant t1 this yields "norrorix_auth=abc;
                // norrorix_tenant=t1".
                String cookieString = "norrorix_auth=" + cleanToken;
                if (finalTenant != null && !finalTenant.isEmpty()) {
                    cookieString += "; norrorix_tenant=" + finalTenant;
                    conn.setRequestProperty("X-NorroRix-Tenant", finalTenant);
                }
                conn.setRequestProperty("Cookie", cookieString);
                conn.setDoOutput(true);

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("missionStatus", status);
                if (missionId != null) {
                    jsonBody.put("missionId", missionId);
                }

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonBody.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // The response code is only logged; failures are not retried.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Status update response: " + responseCode);
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Failed to send status update", e);
            }
        }).start();
    }
}
