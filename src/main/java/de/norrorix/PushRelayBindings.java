/*
 * Keeps a JSON map in preferences from profile name to a binding (station, hub origin, token,
 * fingerprint, and optionally revokeSecret and pendingProof), plus a separate JSON queue of hub
 * and secret pairs waiting to be revoked. Hub URLs pass through origin() before they are stored or
 * compared. savePendingProof and finishVerification move a proof from pending to revokeSecret.
 * remove and replaced proofs feed the revocation queue, which flushRevocations POSTs to each hub.
 * Mutating methods lock on the class; flushRevocations holds the lock only while it reads and
 * rewrites the queue, not during network calls.
 */
package de.norrorix;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores push relay bindings per profile and queues revocation secrets for removed bindings. */
public final class PushRelayBindings {
    /**
     * Preference key of the profile-to-binding JSON object.
     */
    private static final String KEY = "push_relay_profiles";
    /**
     * Preference key of the JSON array of hub and secret objects that stay queued until their hub
     * answers a revoke POST with 200.
     */
    private static final String PENDING = "push_relay_revocations";
    private PushRelayBindings() {}
    /**
     * Used only to allow plain http to a loopback host.
     */
    private static boolean isDebuggable(Context context) { return context != null && context.getApplicationInfo() != null && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
    /**
     * Reduces a hub URL to scheme, host, non-default port and path, or returns null. Any userinfo,
     * query or fragment is rejected, as is any URI that normalize() would change, such as one with
     * dot segments or repeated slashes.
     */
    private static String origin(Context context, String hubUrl) {
        try {
            URI uri = new URI(hubUrl);
            if (uri.getScheme() == null || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !uri.normalize().equals(uri)) return null;
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT), host = uri.getHost().toLowerCase(Locale.ROOT);
            boolean debugHttp = "http".equals(scheme) && isDebuggable(context) && ("localhost".equals(host) || "127.0.0.1".equals(host));
            if (!"https".equals(scheme) && !debugHttp) return null;
            // Dropping the default port makes an explicit :443 compare equal to no port. Stripping
            // trailing slashes turns the path "/relay/" into "/relay" and a bare "/" into "".
            int port = uri.getPort(), defaultPort = "https".equals(scheme) ? 443 : 80; if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]"; String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
            return scheme + "://" + host + (port == -1 || port == defaultPort ? "" : ":" + port) + path;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Missing or unparsable stored data reads as an empty map, so the next write replaces it.
     */
    private static JSONObject read(Context context) { try { return new JSONObject(CompanionPrefs.getPrefs(context).getString(KEY, "{}")); } catch (Exception e) { return new JSONObject(); } }
    /** Stores the binding, carrying over proofs from an identical existing binding. */
    public static synchronized boolean save(Context c, String profile, String station, String hub, String token, String fingerprint) {
        // The hub is canonicalized before validation, so an unacceptable URL fails along with the
        // other checks and only canonical origins are stored.
        hub = origin(c, hub);
        // The station must be 1 to 128 characters of lowercase letters, digits, underscore or
        // hyphen, starting with a letter or digit. The fingerprint must be exactly 64 lowercase
        // hex characters.
        if (profile == null || profile.isEmpty() || station == null || !station.matches("[a-z0-9][a-z0-9_-]{0,127}") || hub == null || token == null || token.isEmpty() || fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")) return false;
        // A changed binding for this profile goes through remove() first, which may queue its old
        // secrets for revocation. The data is then reread because remove() has rewritten the stored
        // map.
        try { JSONObject entry = new JSONObject(); entry.put("station", station); entry.put("hub", hub); entry.put("token", token); entry.put("fingerprint", fingerprint); JSONObject data = read(c); JSONObject old = data.optJSONObject(profile); if (old != null && (!station.equals(old.optString("station")) || !hub.equals(old.optString("hub")) || !token.equals(old.optString("token")) || !fingerprint.equals(old.optString("fingerprint")))) { remove(c, profile); data = read(c); old = null; }
            // old reaches this point only when all four fields equal the new ones, so re-saving an
            // unchanged binding keeps its revokeSecret and pendingProof.
            if (old != null && station.equals(old.optString("station")) && hub.equals(old.optString("hub")) && token.equals(old.optString("token"))) { String raw = old.optString("revokeSecret", ""); if (!raw.isEmpty()) entry.put("revokeSecret", raw); String pending = old.optString("pendingProof", ""); if (!pending.isEmpty()) entry.put("pendingProof", pending); }
            // Otherwise the secrets are borrowed from the first other profile with an identical
            // binding that holds at least one of them. This matches remove(), which queues secrets
            // only when no profile still holds the same binding.
            if (!entry.has("revokeSecret")) for (Iterator<String> keys = data.keys(); keys.hasNext();) { JSONObject existing = data.optJSONObject(keys.next()); if (existing != null && station.equals(existing.optString("station")) && hub.equals(existing.optString("hub")) && token.equals(existing.optString("token")) && fingerprint.equals(existing.optString("fingerprint")) && !(existing.optString("revokeSecret", "").isEmpty() && existing.optString("pendingProof", "").isEmpty())) { if (!existing.optString("revokeSecret", "").isEmpty()) entry.put("revokeSecret", existing.optString("revokeSecret")); if (!existing.optString("pendingProof", "").isEmpty()) entry.put("pendingProof", existing.optString("pendingProof")); break; } }
            // commit() writes synchronously and its result is returned, so false means the write
            // failed. A JSON error also returns false.
            data.put(profile, entry); return CompanionPrefs.getPrefs(c).edit().putString(KEY, data.toString()).commit(); } catch (Exception e) { return false; }
    }
    /** Saves only when no revocation for the same hub is still queued after a flush attempt. */
    public static boolean saveAfterRevocations(Context c, String profile, String station, String hub, String token, String fingerprint) {
        // The flush runs outside the lock because it does network I/O. Revocations it completes
        // are gone from the queue before the check below.
        flushRevocations(c);
        synchronized (PushRelayBindings.class) {
            String expected = origin(c, hub); if (expected == null) return false;
            // A queued revocation whose hub canonicalizes to the same origin blocks the save and
            // returns false, as does an unparsable queue.
            try { JSONArray pending = new JSONArray(CompanionPrefs.getPrefs(c).getString(PENDING, "[]")); for (int i = 0; i < pending.length(); i++) if (expected.equals(origin(c, pending.getJSONObject(i).optString("hub")))) return false; } catch (Exception e) { return false; }
            // save locks the same class monitor and is reentrant, so the queue check and the write
            // happen within one hold of the lock.
            return save(c, profile, station, hub, token, fingerprint);
        }
    }
    /**
     * The profile is always dropped and the map rewritten, even when the profile is unknown. If no
     * remaining profile has all four fields equal, both of the entry's secrets go to
     * queueRevocation, which skips empty ones. The write uses apply() rather than commit().
     */
    public static synchronized void remove(Context c, String profile) { JSONObject data = read(c); JSONObject entry = data.optJSONObject(profile); data.remove(profile); if (entry != null) { String station = entry.optString("station"); String hub = entry.optString("hub"); String token = entry.optString("token"); String fingerprint = entry.optString("fingerprint"); boolean stillBound = false; for (Iterator<String> keys = data.keys(); keys.hasNext();) { JSONObject existing = data.optJSONObject(keys.next()); if (existing != null && station.equals(existing.optString("station")) && hub.equals(existing.optString("hub")) && token.equals(existing.optString("token")) && fingerprint.equals(existing.optString("fingerprint"))) stillBound = true; } if (!stillBound) { queueRevocation(c, hub, entry.optString("revokeSecret", "")); queueRevocation(c, hub, entry.optString("pendingProof", "")); } } CompanionPrefs.getPrefs(c).edit().putString(KEY, data.toString()).apply(); }
    private static void queueRevocation(Context c, String hub, String secret) {
        // Secrets that are not exactly 43 characters are skipped, including the empty string
        // passed when an entry has no secret, and so are hubs that origin() rejects.
        if (origin(c, hub) == null || secret.length() != 43) return;
        // The pair is appended and committed. Duplicates are not checked, and failures are
        // swallowed.
        try { JSONArray queue = new JSONArray(CompanionPrefs.getPrefs(c).getString(PENDING, "[]")); JSONObject item = new JSONObject(); item.put("hub", hub); item.put("secret", secret); queue.put(item); CompanionPrefs.getPrefs(c).edit().putString(PENDING, queue.toString()).commit(); } catch (Exception ignored) {}
    }
    public static synchronized void savePendingProof(Context c, String station, String hub, String fingerprint, String proof) {
        // Bindings are matched against the token currently stored under "norrorix_fcm_token".
        // Without a token, nothing matches.
        if (proof == null || proof.length() != 43) return; JSONObject data = read(c); String token = CompanionPrefs.getPrefs(c).getString("norrorix_fcm_token", null), expected = origin(c, hub); boolean stored = false;
        // Each entry that matches the station, fingerprint, canonical hub and current token gets
        // the new proof. A different proof it held before is queued for revocation first.
        for (Iterator<String> keys = data.keys(); keys.hasNext();) { JSONObject entry = data.optJSONObject(keys.next()); if (entry != null && station.equals(entry.optString("station")) && fingerprint.equals(entry.optString("fingerprint")) && expected != null && expected.equals(entry.optString("hub")) && token != null && token.equals(entry.optString("token"))) try { String old = entry.optString("pendingProof", ""); if (!old.isEmpty() && !old.equals(proof)) queueRevocation(c, hub, old); entry.put("pendingProof", proof); stored = true; } catch (Exception ignored) {} }
        // When no entry matched, the proof is queued for revocation right away instead of being
        // kept.
        if (stored) CompanionPrefs.getPrefs(c).edit().putString(KEY, data.toString()).commit(); else queueRevocation(c, hub, proof);
    }
    public static synchronized void finishVerification(Context c, String station, String hub, String fingerprint, String proof, boolean revoke) {
        // An entry is handled only if its pendingProof equals the given proof.
        JSONObject data = read(c); String expected = origin(c, hub), token = CompanionPrefs.getPrefs(c).getString("norrorix_fcm_token", null); boolean handled = false;
        // With revoke set, the proof becomes the entry's revokeSecret. In both cases pendingProof
        // is removed.
        for (Iterator<String> keys = data.keys(); keys.hasNext();) { JSONObject entry = data.optJSONObject(keys.next()); if (entry != null && station.equals(entry.optString("station")) && fingerprint.equals(entry.optString("fingerprint")) && expected != null && expected.equals(entry.optString("hub")) && token != null && token.equals(entry.optString("token")) && proof.equals(entry.optString("pendingProof"))) try { if (revoke) entry.put("revokeSecret", proof); entry.remove("pendingProof"); handled = true; } catch (Exception ignored) {} }
        // Unmatched proofs are queued only when revoke is set; otherwise they are dropped.
        if (handled) CompanionPrefs.getPrefs(c).edit().putString(KEY, data.toString()).commit(); else if (revoke) queueRevocation(c, hub, proof);
    }
    /** Sends queued revocations; an entry leaves the queue only after the hub answers 200. */
    public static void flushRevocations(Context c) {
        // The queue is copied under the lock, so other methods are not blocked during POSTs that
        // may take up to five seconds to connect and five to read for each item.
        try { JSONArray queue; synchronized (PushRelayBindings.class) { queue = new JSONArray(CompanionPrefs.getPrefs(c).getString(PENDING, "[]")); }
            // Each item POSTs {"action":"revoke","secret":...} to the hub origin plus
            // /api/internal/push/verify. Redirects are not followed, so a 3xx response counts as
            // failure and the item stays queued, as it does after any exception or a rejected hub.
            for (int i = 0; i < queue.length(); i++) { JSONObject item = queue.getJSONObject(i); boolean ok = false; try { String origin = origin(c, item.optString("hub")); if (origin == null) throw new IllegalArgumentException(); HttpURLConnection conn = (HttpURLConnection) new URL(origin + "/api/internal/push/verify").openConnection(); conn.setInstanceFollowRedirects(false); conn.setRequestMethod("POST"); conn.setRequestProperty("Content-Type", "application/json"); conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setDoOutput(true); JSONObject body = new JSONObject(); body.put("action", "revoke"); body.put("secret", item.getString("secret")); try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } ok = conn.getResponseCode() == 200; try { conn.disconnect(); } catch (Exception ignored) {} } catch (Exception ignored) {}
                // After a success the queue is reread, so items queued during the flush survive,
                // and every entry with the same hub and secret is removed together. A malformed
                // queue item throws to the outer catch and ends the flush for all later items.
                if (ok) synchronized (PushRelayBindings.class) { JSONArray current = new JSONArray(CompanionPrefs.getPrefs(c).getString(PENDING, "[]")); JSONArray next = new JSONArray(); for (int j = 0; j < current.length(); j++) { JSONObject note = current.getJSONObject(j); if (!item.optString("hub").equals(note.optString("hub")) || !item.optString("secret").equals(note.optString("secret"))) next.put(note); } CompanionPrefs.getPrefs(c).edit().putString(PENDING, next.toString()).commit(); } } } catch (Exception ignored) {}
    }
    /**
     * Returns true only when one entry matches the station, fingerprint, canonical hub and
     * currently stored token. With no stored token it always returns false.
     */
    public static synchronized boolean contains(Context c, String station, String hub, String fingerprint) { hub = origin(c, hub); String token = CompanionPrefs.getPrefs(c).getString("norrorix_fcm_token", null); if (station == null || hub == null || token == null || fingerprint == null) return false; JSONObject data = read(c); for (Iterator<String> keys = data.keys(); keys.hasNext();) { JSONObject entry = data.optJSONObject(keys.next()); if (entry != null && station.equals(entry.optString("station")) && fingerprint.equals(entry.optString("fingerprint")) && hub.equals(entry.optString("hub")) && token.equals(entry.optString("token"))) return true; } return false; }
    public static synchronized List<String> profiles(Context c) { List<String> out = new ArrayList<>(); JSONObject data = read(c); for (Iterator<String> keys = data.keys(); keys.hasNext();) out.add(keys.next()); return out; }
    /**
     * A profile counts as having a proof if either revokeSecret or pendingProof is non-empty.
     */
    public static synchronized boolean hasProof(Context c, String profile) { JSONObject entry = read(c).optJSONObject(profile); return entry != null && (!entry.optString("revokeSecret", "").isEmpty() || !entry.optString("pendingProof", "").isEmpty()); }
    /**
     * Profiles are removed one at a time, so revocation is queued normally. For two profiles
     * sharing one binding, the first removal queues nothing and the second queues its secrets.
     */
    public static synchronized void clear(Context c) { for (String profile : profiles(c)) remove(c, profile); }
}
