package de.norrorix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decides whether an alarm push is still valid by its expiresAt, an ISO-8601 UTC time as
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
 */
public final class AlarmExpiry {
    private AlarmExpiry() {
    }

    /**
     * A missing or blank time never expires an alarm. A time that has passed expires it, and one
     * that cannot be read counts as invalid, so it is treated as expired too.
     */
    public static boolean isExpired(String expiresAt) {
        if (expiresAt == null || expiresAt.trim().isEmpty()) {
            return false;
        }
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoFormat.setLenient(false);
        try {
            Date expiry = isoFormat.parse(expiresAt.trim());
            return expiry.getTime() <= System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }
}
