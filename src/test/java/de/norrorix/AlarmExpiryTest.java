/*
 * Checks AlarmExpiry.isExpired against times written in its own UTC pattern. One-minute offsets
 * keep the result clear of the milliseconds that pass between building a string and checking it.
 */
package de.norrorix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class AlarmExpiryTest {
    /**
     * Formats with the same pattern and UTC zone that the parser expects, so every string built
     * here parses.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @Test
    public void missingOrFutureTimesKeepTheAlarm() {
        assertFalse(AlarmExpiry.isExpired(null));
        assertFalse(AlarmExpiry.isExpired(" "));
        assertFalse(AlarmExpiry.isExpired(iso(System.currentTimeMillis() + 60_000)));
    }

    @Test
    public void pastOrUnreadableTimesDropIt() {
        assertTrue(AlarmExpiry.isExpired(iso(System.currentTimeMillis() - 60_000)));
        assertTrue(AlarmExpiry.isExpired("morgen"));
        // Out-of-range fields are rejected because parsing is strict, and a parse failure counts
        // as expired.
        assertTrue(AlarmExpiry.isExpired("2026-13-45T99:00:00.000Z"));
    }
}
