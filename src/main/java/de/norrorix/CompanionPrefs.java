/*
 * Keeps the companion's settings in one private SharedPreferences store and copies the values the
 * Capacitor web layer reads (server URL, access token, role, vehicle) into a second store. Server
 * input goes through normalizeBaseUrl and extractTenant, and the tenant and normalized origin are
 * stored separately. syncCapacitorServerUrl joins them back into one URL whenever either changes.
 * Auth tokens are stored under keys built from host, port and tenant, and lookup falls back from
 * the most specific key to the shared legacy key. App-lock secrets are kept only as a salted
 * PBKDF2 hash plus its salt.
 */
package de.norrorix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static accessors for the companion's settings in NorroRixPrefs. Values the Capacitor side needs
 * are mirrored into CapacitorStorage.
 */
public final class CompanionPrefs {
    public static final String PREFS_NAME = "NorroRixPrefs";
    /**
     * Also the prefix of every scoped token key built by getAuthTokenKey, so scoped keys and the
     * legacy key live side by side in the main store.
     */
    public static final String LEGACY_AUTH_TOKEN_KEY = "norrorix_auth";

    /**
     * Separate store read by the Capacitor side; only the four CAP_* keys below are written to it
     * here.
     */
    public static final String CAPACITOR_STORAGE_NAME = "CapacitorStorage";
    public static final String CAP_ACCESS_TOKEN_KEY = "norrorix_companion_access_token";
    public static final String CAP_SERVER_URL_KEY = "norrorix_companion_server_url";
    public static final String CAP_USER_ROLE_KEY = "norrorix_companion_user_role";
    public static final String CAP_VEHICLE_ID_KEY = "norrorix_companion_vehicle_id";

    public static final String TENANT_KEY = "tenant";
    public static final String TARGET_URL_KEY = "targetUrl";
    public static final String USER_ROLE_KEY = "userRole";
    public static final String VEHICLE_ID_KEY = "vehicleId";
    public static final String SECTION_ID_KEY = "sectionId";
    public static final String STATION_LAT_KEY = "stationLat";
    public static final String STATION_LNG_KEY = "stationLng";
    public static final String CURRENT_STATUS_KEY = "currentStatus";
    public static final String ACTIVE_MISSION_ID_KEY = "activeMissionId";
    public static final String ACTIVE_MISSION_LAT_KEY = "activeMissionLat";
    public static final String ACTIVE_MISSION_LNG_KEY = "activeMissionLng";
    public static final String APP_LOCK_ENABLED_KEY = "appLockEnabled";
    public static final String APP_LOCK_TYPE_KEY = "appLockType";
    public static final String APP_LOCK_TIMEOUT_KEY = "appLockTimeoutSeconds";
    public static final String APP_LOCK_SECRET_HASH_KEY = "appLockSecretHash";
    public static final String APP_LOCK_SECRET_SALT_KEY = "appLockSecretSalt";
    public static final String APP_LOCK_BIOMETRICS_KEY = "appLockBiometricsEnabled";
    public static final String ALARM_PRIVACY_MODE_KEY = "alarmPrivacyMode";
    /**
     * Used when no timeout has been saved yet; getAppLockTimeoutSeconds clamps whatever is read to
     * zero or more.
     */
    public static final int DEFAULT_APP_LOCK_TIMEOUT_SECONDS = 30;

    /**
     * Salt and hash written by setAppLockSecret depend on these values, so a change makes every
     * stored secret fail verifyAppLockSecret until it is set again.
     */
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int PBKDF2_KEY_LENGTH_BITS = 256;

    private CompanionPrefs() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCapacitorPrefs(Context context) {
        return context.getSharedPreferences(CAPACITOR_STORAGE_NAME, Context.MODE_PRIVATE);
    }

    private static void syncCapacitorServerUrl(Context context) {
        String baseUrl = normalizeBaseUrl(getPrefs(context).getString(TARGET_URL_KEY, null));
        if (baseUrl == null || baseUrl.isEmpty()) {
            return;
        }

        String tenant = getTenant(context);
        String serverUrl = baseUrl;
        // The tenant is appended only when the origin has no tenant parameter yet, so repeated
        // syncs do not add it twice.
        if (tenant != null && !tenant.isEmpty() && !baseUrl.contains("tenant=")) {
            serverUrl = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "tenant=" + Uri.encode(tenant);
        }

        getCapacitorPrefs(context)
                .edit()
                .putString(CAP_SERVER_URL_KEY, serverUrl)
                .apply();
    }

    /**
     * Returns a lower-cased tenant from a "tenant" query parameter first, otherwise from the
     * subdomain of the own domain, else null. Example: "bw.api.<own domain>" loses the domain
     * suffix to give "bw.api", then ".api" to give "bw". A query value is trimmed and lower-cased
     * but not percent-decoded.
     */
    public static String extractTenant(String input) {
        if (input == null || input.trim().isEmpty()) {
            return null;
        }

        String value = input.trim();
        // Adds a scheme when it is missing so java.net.URL can parse bare host input such as
        // "bw.<own domain>".
        String normalizedInput = value.startsWith("http://") || value.startsWith("https://")
                ? value
                : "https://" + value;

        try {
            URL parsed = new URL(normalizedInput);
            String query = parsed.getQuery();
            if (query != null && !query.isEmpty()) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    // The parameter name is matched case-insensitively, and a pair without "=" or
                    // with an empty value is skipped so later pairs can still match.
                    if ("tenant".equalsIgnoreCase(parts[0]) && parts.length > 1) {
                        String tenant = parts[1].trim();
                        if (!tenant.isEmpty()) {
                            return tenant.toLowerCase(Locale.ROOT);
                        }
                    }
                }
            }

            String host = parsed.getHost();
            if (host == null) {
                return null;
            }

            host = host.toLowerCase(Locale.ROOT);
            if (!host.endsWith(".dispatch.example")) {
                return null;
            }

            String prefix = host.substring(0, host.length() - ".dispatch.example".length());
            if (prefix.endsWith(".api")) {
                prefix = prefix.substring(0, prefix.length() - ".api".length());
            }

            // Bare or generic subdomains carry no tenant, so they give null instead of a tenant
            // name.
            if (prefix.isEmpty() || prefix.equals("dispatch") || prefix.equalsIgnoreCase("www") || prefix.equalsIgnoreCase("api")) {
                return null;
            }

            return prefix;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Normalizes a user-entered base URL for companion API calls.
     *
     * Hosts of the own domain are mapped to the API origin https://api.dispatch.example
     * (keeping a non-default port); other hosts keep protocol, host and port.
     */
    public static String normalizeBaseUrl(String input) {
        if (input == null) {
            return null;
        }

        String value = input.trim();
        if (value.isEmpty()) {
            return null;
        }

        String normalizedInput = value;
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            if (value.startsWith("localhost")
                    || value.startsWith("127.0.0.1")
                    || value.startsWith("10.0.2.2")
                    || value.contains(":3000")) {
                normalizedInput = "http://" + value;
            } else {
                normalizedInput = "https://" + value;
            }
        }

        try {
            URL url = new URL(normalizedInput);
            String host = url.getHost();
            if (host == null || host.trim().isEmpty()) {
                return null;
            }

            String lowerHost = host.toLowerCase(Locale.ROOT);
            if (lowerHost.equals("dispatch.example") || lowerHost.equals("api.dispatch.example") || lowerHost.endsWith(".dispatch.example")) {
                int port = url.getPort();
                String apiHost = "api.dispatch.example";
                String portPart = port == -1 || port == 443 || port == 80 ? "" : ":" + port;
                return "https://" + apiHost + portPart;
            }

            // Path, query and fragment are dropped, so the result is always just scheme, host and
            // an optional explicit port.
            StringBuilder out = new StringBuilder();
            out.append(url.getProtocol()).append("://").append(host);
            if (url.getPort() != -1) {
                out.append(":").append(url.getPort());
            }
            return out.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores the tenant/Landesverband subdomain separately from the API origin.
     */
    public static void setTenant(Context context, String tenant) {
        if (tenant == null || tenant.trim().isEmpty()) {
            getPrefs(context).edit().remove(TENANT_KEY).apply();
            syncCapacitorServerUrl(context);
            return;
        }

        getPrefs(context).edit().putString(TENANT_KEY, tenant.trim().toLowerCase(Locale.ROOT)).apply();
        syncCapacitorServerUrl(context);
    }

    public static String getTenant(Context context) {
        return getPrefs(context).getString(TENANT_KEY, null);
    }

    /**
     * Unlike setTenant, this removes the key without rebuilding the Capacitor server URL.
     */
    public static void clearTenant(Context context) {
        getPrefs(context).edit().remove(TENANT_KEY).apply();
    }

    /**
     * Token keys are scoped by API host and tenant.
     */
    public static String getAuthTokenKey(String baseUrl) {
        return getAuthTokenKey(baseUrl, null);
    }

    /**
     * Example: base "bw.dispatch.example", tenant "BW" -> "norrorix_auth_api.dispatch.example_bw",
     * and with port 8443 -> "norrorix_auth_api.dispatch.example_8443_bw". Input that cannot be
     * normalized maps to the shared legacy key.
     */
    public static String getAuthTokenKey(String baseUrl, String tenant) {
        // The URL is normalized first, so raw input and the stored origin map to the same key
        // whenever they normalize to the same origin.
        String normalizedBaseUrl = normalizeBaseUrl(baseUrl);
        if (normalizedBaseUrl == null) {
            return LEGACY_AUTH_TOKEN_KEY;
        }

        try {
            URL url = new URL(normalizedBaseUrl);
            String scope = url.getHost().toLowerCase(Locale.ROOT);
            if (url.getPort() != -1) {
                scope += "_" + url.getPort();
            }
            if (tenant != null && !tenant.isEmpty()) {
                scope += "_" + tenant.toLowerCase(Locale.ROOT);
            }
            return LEGACY_AUTH_TOKEN_KEY + "_" + scope.replaceAll("[^a-z0-9_\\-\\.]", "_");
        } catch (Exception ignored) {
            return LEGACY_AUTH_TOKEN_KEY;
        }
    }

    /**
     * Stores the normalized endpoint, not the raw input.
     */
    public static void setTargetUrl(Context context, String baseUrl) {
        String tenant = extractTenant(baseUrl);
        if (tenant != null) {
            setTenant(context, tenant);
        }

        String normalizedBaseUrl = normalizeBaseUrl(baseUrl);
        if (normalizedBaseUrl == null) {
            return;
        }
        getPrefs(context).edit().putString(TARGET_URL_KEY, normalizedBaseUrl).apply();
        syncCapacitorServerUrl(context);
    }

    public static String getTargetUrl(Context context) {
        // The stored value is normalized again on read, so older raw entries come back in the
        // current normalized form.
        String stored = getPrefs(context).getString(TARGET_URL_KEY, null);
        return normalizeBaseUrl(stored);
    }

    /**
     * Resets server, role, vehicle, station and mission state in both stores. Auth tokens in
     * NorroRixPrefs and all app-lock settings are kept. Of the tokens, only the Capacitor one is
     * removed.
     */
    public static void clearTargetUrl(Context context) {
        getPrefs(context).edit()
                .remove(TARGET_URL_KEY)
                .remove(TENANT_KEY)
                .remove(USER_ROLE_KEY)
                .remove(VEHICLE_ID_KEY)
                .remove(SECTION_ID_KEY)
                .remove(STATION_LAT_KEY)
                .remove(STATION_LNG_KEY)
                .remove(CURRENT_STATUS_KEY)
                .remove(ACTIVE_MISSION_ID_KEY)
                .remove(ACTIVE_MISSION_LAT_KEY)
                .remove(ACTIVE_MISSION_LNG_KEY)
                .apply();

        getCapacitorPrefs(context).edit()
                .remove(CAP_SERVER_URL_KEY)
                .remove(CAP_ACCESS_TOKEN_KEY)
                .remove(CAP_USER_ROLE_KEY)
                .remove(CAP_VEHICLE_ID_KEY)
                .apply();
    }

    /**
     * Trims and ignores case, so " tablet " counts as a tablet role and null does not.
     */
    public static boolean isTabletRole(String role) {
        return "TABLET".equalsIgnoreCase(role == null ? null : role.trim());
    }

    /**
     * Blank input removes the role from both stores. Otherwise the role is trimmed and upper-cased
     * the same way in both, so isTabletRole and the Capacitor side see the same value.
     */
    public static void setUserRole(Context context, String role) {
        if (role == null || role.trim().isEmpty()) {
            getPrefs(context).edit().remove(USER_ROLE_KEY).apply();
            getCapacitorPrefs(context).edit().remove(CAP_USER_ROLE_KEY).apply();
            return;
        }
        String normalizedRole = role.trim().toUpperCase(Locale.ROOT);
        getPrefs(context).edit().putString(USER_ROLE_KEY, normalizedRole).apply();
        getCapacitorPrefs(context).edit().putString(CAP_USER_ROLE_KEY, normalizedRole).apply();
    }

    public static String getUserRole(Context context) {
        return getPrefs(context).getString(USER_ROLE_KEY, null);
    }

    public static boolean isTabletMode(Context context) {
        return isTabletRole(getUserRole(context));
    }

    /**
     * Blank input removes the id from both stores. Otherwise the trimmed id is written to the main
     * store and mirrored into the Capacitor store.
     */
    public static void setVehicleId(Context context, String vehicleId) {
        if (vehicleId == null || vehicleId.trim().isEmpty()) {
            getPrefs(context).edit().remove(VEHICLE_ID_KEY).apply();
            getCapacitorPrefs(context).edit().remove(CAP_VEHICLE_ID_KEY).apply();
            return;
        }
        String normalizedVehicleId = vehicleId.trim();
        getPrefs(context).edit().putString(VEHICLE_ID_KEY, normalizedVehicleId).apply();
        getCapacitorPrefs(context).edit().putString(CAP_VEHICLE_ID_KEY, normalizedVehicleId).apply();
    }

    public static String getVehicleId(Context context) {
        return getPrefs(context).getString(VEHICLE_ID_KEY, null);
    }

    /**
     * Kept only in the main store; nothing of it is mirrored to the Capacitor side.
     */
    public static void setSectionId(Context context, String sectionId) {
        if (sectionId == null || sectionId.trim().isEmpty()) {
            getPrefs(context).edit().remove(SECTION_ID_KEY).apply();
            return;
        }
        getPrefs(context).edit().putString(SECTION_ID_KEY, sectionId.trim()).apply();
    }

    public static String getSectionId(Context context) {
        return getPrefs(context).getString(SECTION_ID_KEY, null);
    }

    /**
     * Null or NaN coordinates leave any previously stored station unchanged instead of clearing
     * it. Values are stored as strings, which keeps full double precision through String.valueOf
     * and Double.parseDouble.
     */
    public static void setStationLocation(Context context, Double lat, Double lng) {
        if (lat == null || lng == null || lat.isNaN() || lng.isNaN()) {
            return;
        }
        getPrefs(context).edit()
                .putString(STATION_LAT_KEY, String.valueOf(lat))
                .putString(STATION_LNG_KEY, String.valueOf(lng))
                .apply();
    }

    /**
     * Returns {lat, lng}, or null when either value is missing, cannot be parsed, or is NaN.
     */
    public static double[] getStationLocation(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String latRaw = prefs.getString(STATION_LAT_KEY, null);
        String lngRaw = prefs.getString(STATION_LNG_KEY, null);
        if (latRaw == null || lngRaw == null) {
            return null;
        }
        try {
            double lat = Double.parseDouble(latRaw);
            double lng = Double.parseDouble(lngRaw);
            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Only statuses 1 to 9 are stored; anything else, or null, keeps the previous value.
     */
    public static void setCurrentStatus(Context context, Integer status) {
        if (status == null || status < 1 || status > 9) {
            return;
        }
        getPrefs(context).edit().putInt(CURRENT_STATUS_KEY, status).apply();
    }

    public static int getCurrentStatus(Context context) {
        // Status 2 is reported while nothing has been stored.
        return getPrefs(context).getInt(CURRENT_STATUS_KEY, 2);
    }

    /**
     * A blank mission id clears the id and both coordinates in one edit.
     */
    public static void setActiveMissionLocation(Context context, String missionId, Double lat, Double lng) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (missionId == null || missionId.trim().isEmpty()) {
            editor.remove(ACTIVE_MISSION_ID_KEY)
                    .remove(ACTIVE_MISSION_LAT_KEY)
                    .remove(ACTIVE_MISSION_LNG_KEY)
                    .apply();
            return;
        }
        editor.putString(ACTIVE_MISSION_ID_KEY, missionId.trim());
        // The coordinates are written only when both are present and not NaN. Otherwise the new id
        // is saved and any coordinates stored earlier stay in place.
        if (lat != null && lng != null && !lat.isNaN() && !lng.isNaN()) {
            editor.putString(ACTIVE_MISSION_LAT_KEY, String.valueOf(lat));
            editor.putString(ACTIVE_MISSION_LNG_KEY, String.valueOf(lng));
        }
        editor.apply();
    }

    public static String getActiveMissionId(Context context) {
        return getPrefs(context).getString(ACTIVE_MISSION_ID_KEY, null);
    }

    /**
     * Same parsing rules as getStationLocation: returns {lat, lng}, or null when a value is
     * missing, cannot be parsed, or is NaN.
     */
    public static double[] getActiveMissionLocation(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String latRaw = prefs.getString(ACTIVE_MISSION_LAT_KEY, null);
        String lngRaw = prefs.getString(ACTIVE_MISSION_LNG_KEY, null);
        if (latRaw == null || lngRaw == null) {
            return null;
        }
        try {
            double lat = Double.parseDouble(latRaw);
            double lng = Double.parseDouble(lngRaw);
            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Empty or null tokens are ignored. The token goes to the legacy key, to the key scoped by URL
     * and the currently stored tenant, and to the Capacitor access-token key, so the tenant must
     * be set before this call for the scoped key to match.
     */
    public static void saveAuthToken(Context context, String baseUrl, String token) {
        if (token == null || token.isEmpty()) {
            return;
        }

        String tenant = getTenant(context);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(LEGACY_AUTH_TOKEN_KEY, token);
        editor.putString(getAuthTokenKey(baseUrl, tenant), token);
        editor.apply();

        getCapacitorPrefs(context).edit().putString(CAP_ACCESS_TOKEN_KEY, token).apply();
    }

    /**
     * Looks the token up under the host-and-tenant key first, using the tenant stored now. The
     * same baseUrl passed to saveAuthToken therefore finds its token again only while the tenant
     * is unchanged; otherwise the fallbacks below apply.
     */
    public static String getAuthToken(Context context, String baseUrl) {
        SharedPreferences prefs = getPrefs(context);
        String tenant = getTenant(context);

        String scopedToken = prefs.getString(getAuthTokenKey(baseUrl, tenant), null);
        if (scopedToken != null && !scopedToken.isEmpty()) {
            return scopedToken;
        }

        // Fall back to the host-scoped key without tenant, then to the legacy global key.
        String scopedTokenWithoutTenant = prefs.getString(getAuthTokenKey(baseUrl, null), null);
        if (scopedTokenWithoutTenant != null && !scopedTokenWithoutTenant.isEmpty()) {
            return scopedTokenWithoutTenant;
        }

        // May return null or an empty string when nothing was ever saved.
        return prefs.getString(LEGACY_AUTH_TOKEN_KEY, null);
    }

    public static boolean isAppLockEnabled(Context context) {
        return getPrefs(context).getBoolean(APP_LOCK_ENABLED_KEY, false);
    }

    public static void setAppLockEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(APP_LOCK_ENABLED_KEY, enabled).apply();
    }

    /**
     * Any stored value other than "pattern" is read as "pin", so unknown values never reach
     * callers.
     */
    public static String getAppLockType(Context context) {
        String stored = getPrefs(context).getString(APP_LOCK_TYPE_KEY, "pin");
        return "pattern".equals(stored) ? "pattern" : "pin";
    }

    public static void setAppLockType(Context context, String lockType) {
        // Any input other than exactly "pattern", including null, is stored as "pin".
        String normalized = "pattern".equals(lockType) ? "pattern" : "pin";
        getPrefs(context).edit().putString(APP_LOCK_TYPE_KEY, normalized).apply();
    }

    public static boolean isBiometricsEnabled(Context context) {
        return getPrefs(context).getBoolean(APP_LOCK_BIOMETRICS_KEY, false);
    }

    public static void setBiometricsEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(APP_LOCK_BIOMETRICS_KEY, enabled).apply();
    }

    public static int getAppLockTimeoutSeconds(Context context) {
        // Clamps to zero or more on read as well as on write.
        return Math.max(0, getPrefs(context).getInt(APP_LOCK_TIMEOUT_KEY, DEFAULT_APP_LOCK_TIMEOUT_SECONDS));
    }

    public static void setAppLockTimeoutSeconds(Context context, int seconds) {
        getPrefs(context).edit().putInt(APP_LOCK_TIMEOUT_KEY, Math.max(0, seconds)).apply();
    }

    /**
     * Only "hold_to_reveal" and "lock" are passed through; any other stored value reads as "off".
     */
    public static String getAlarmPrivacyMode(Context context) {
        String stored = getPrefs(context).getString(ALARM_PRIVACY_MODE_KEY, "off");
        if ("hold_to_reveal".equals(stored) || "lock".equals(stored)) {
            return stored;
        }
        return "off";
    }

    public static void setAlarmPrivacyMode(Context context, String mode) {
        String normalized = "hold_to_reveal".equals(mode) || "lock".equals(mode) ? mode : "off";
        getPrefs(context).edit().putString(ALARM_PRIVACY_MODE_KEY, normalized).apply();
    }

    /**
     * A secret counts as set only when both hash and salt are present and non-empty, matching what
     * verifyAppLockSecret needs.
     */
    public static boolean hasAppLockSecret(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String hash = prefs.getString(APP_LOCK_SECRET_HASH_KEY, null);
        String salt = prefs.getString(APP_LOCK_SECRET_SALT_KEY, null);
        return hash != null && !hash.isEmpty() && salt != null && !salt.isEmpty();
    }

    public static void setAppLockSecret(Context context, String secret) {
        if (secret == null || secret.isEmpty()) {
            return;
        }

        // A fresh 16-byte salt on every call means the same PIN or pattern gives a different
        // stored hash each time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = deriveSecretHash(secret, salt);
        // If derivation fails, the previously stored secret stays in effect.
        if (hash == null) {
            return;
        }

        // Salt and hash go into one edit, so they are always replaced together.
        getPrefs(context).edit()
                .putString(APP_LOCK_SECRET_SALT_KEY, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(APP_LOCK_SECRET_HASH_KEY, Base64.encodeToString(hash, Base64.NO_WRAP))
                .apply();
    }

    public static boolean verifyAppLockSecret(Context context, String secret) {
        if (secret == null || secret.isEmpty()) {
            return false;
        }

        SharedPreferences prefs = getPrefs(context);
        String saltRaw = prefs.getString(APP_LOCK_SECRET_SALT_KEY, null);
        String hashRaw = prefs.getString(APP_LOCK_SECRET_HASH_KEY, null);
        // With no stored secret, every input fails verification.
        if (saltRaw == null || hashRaw == null) {
            return false;
        }

        try {
            byte[] salt = Base64.decode(saltRaw, Base64.NO_WRAP);
            byte[] expectedHash = Base64.decode(hashRaw, Base64.NO_WRAP);
            byte[] actualHash = deriveSecretHash(secret, salt);
            if (actualHash == null) {
                return false;
            }
            // MessageDigest.isEqual compares the two hashes in time that does not depend on where
            // they first differ, and hashes of different lengths are unequal.
            return MessageDigest.isEqual(expectedHash, actualHash);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Disables the lock and drops the secret and biometrics flag; lock type, timeout and alarm
     * privacy mode are kept.
     */
    public static void clearAppLock(Context context) {
        getPrefs(context).edit()
                .putBoolean(APP_LOCK_ENABLED_KEY, false)
                .remove(APP_LOCK_SECRET_HASH_KEY)
                .remove(APP_LOCK_SECRET_SALT_KEY)
                .remove(APP_LOCK_BIOMETRICS_KEY)
                .apply();
    }

    /**
     * PBKDF2 with HMAC-SHA256 over the secret's characters and the salt, giving 256 bits (32
     * bytes). Returns null if the algorithm is not available, and callers treat null as failure.
     */
    private static byte[] deriveSecretHash(String secret, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception ignored) {
            return null;
        }
    }
}
