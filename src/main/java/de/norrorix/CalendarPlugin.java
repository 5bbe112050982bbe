/*
 * Exposes the device calendar to a Capacitor web app through the Android calendar content
 * provider: it lists calendars, inserts one or many events, reports the ids of events it inserted,
 * and deletes them. Each public plugin method first checks calendar permission. If permission is
 * missing, it asks for the alias and resumes in a matching callback, which checks again and
 * rejects on denial. Inserts choose their calendar through resolveCalendarId, which can create a
 * local calendar as a last resort. Each inserted event ends its description with EVENT_TAG,
 * optionally followed by a colon and the caller's id, and the lookup and delete methods find
 * events only by that text.
 */
package de.norrorix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * CalendarPlugin – Native Android calendar plugin for Capacitor.
 *
 * JS usage (auto-available via Capacitor.Plugins.Calendar):
 *   Calendar.getCalendars()  → { calendars: [{ id, name, accountName, isPrimary }] }
 *   Calendar.addEvent({ title, startTime (ms), endTime (ms), description?, location?, allDay?, calendarId?, id? })
 *                            → { success, eventId, calendarId }
 *   Calendar.addEvents({ events: [{ title, startTime (ms), endTime (ms), description?, location?, allDay?, id? }], calendarId? })
 *                            → { success, addedCount, calendarId }
 *   Calendar.deleteEvent({ id, calendarId? })
 *                            → { success, deletedCount }
 *   Calendar.deleteSyncedEvents({ calendarId? })
 *                            → { success, deletedCount }
 *   Calendar.getSyncedEventIds()
 *                            → { syncedEventIds: ['id1', 'id2'] }
 */
@CapacitorPlugin(
    name = "Calendar",
    permissions = @Permission(
        alias = "calendar",
        strings = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        }
    )
)
public class CalendarPlugin extends Plugin {

    // Every insert appends this marker to the description, and the LIKE queries and the id regex
    // below all search for this exact text. Changing it means events written with the old value
    // are no longer found or deleted by these methods.
    private static final String EVENT_TAG = "[NorroRix-Event]";

    // ── Permission Helpers ─────────────────────────────────────────────────

    private boolean hasCalendarPermissions() {
        // Both permissions must be granted. Insert and delete need WRITE_CALENDAR, and the queries
        // need READ_CALENDAR.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
    }

    // ── Get Calendars ──────────────────────────────────────────────────────

    @PluginMethod
    public void getCalendars(PluginCall call) {
        if (!hasCalendarPermissions()) {
            // Capacitor keeps the call and, after the user answers the prompt, invokes the method
            // with this name. The string must match the @PermissionCallback method exactly, since
            // it is looked up by name.
            requestPermissionForAlias("calendar", call, "getCalendarsCallback");
            return;
        }
        fetchCalendars(call);
    }

    @PermissionCallback
    private void getCalendarsCallback(PluginCall call) {
        // Checked again because the user may have denied one or both of the two permissions in the
        // prompt.
        if (!hasCalendarPermissions()) {
            call.reject("Calendar permission denied");
            return;
        }
        fetchCalendars(call);
    }

    // Inserts a new local calendar and returns its row id. It returns -1 when the provider returns
    // no URI or any exception is thrown, and callers treat -1 as "no calendar available".
    private long createLocalCalendar(ContentResolver resolver) {
        long id = -1;
        try {
            // The provider lets only sync adapters create calendars, so the URI is marked as
            // coming from a sync adapter and names the account. The account name and type here
            // must match those put in the values.
            Uri calUri = Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(Calendars.ACCOUNT_NAME, "NorroRix")
                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();
            ContentValues vals = new ContentValues();
            vals.put(Calendars.ACCOUNT_NAME, "NorroRix");
            vals.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            vals.put(Calendars.NAME, "NorroRix");
            vals.put(Calendars.CALENDAR_DISPLAY_NAME, "NorroRix Dienstplan");
            // ARGB int with alpha 0xFF, so the colour is fully opaque.
            vals.put(Calendars.CALENDAR_COLOR, 0xFFE31A1A);
            // Owner access is above the contributor level, so this calendar passes the writable
            // filter in resolveCalendarId on later calls.
            vals.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            vals.put(Calendars.OWNER_ACCOUNT, "NorroRix");
            // Visible and synced so events added to it show up in calendar apps.
            vals.put(Calendars.VISIBLE, 1);
            vals.put(Calendars.SYNC_EVENTS, 1);
            vals.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            Uri result = resolver.insert(calUri, vals);
            if (result != null) {
                // The new row id is the last path segment of the returned URI.
                id = ContentUris.parseId(result);
            }
        } catch (Exception e) {
            // Ignore, we will just return -1
        }
        return id;
    }

    // Resolves with every calendar the provider returns, sorted by display name, whatever its
    // access level. A failed query is swallowed and handled like an empty result.
    private void fetchCalendars(PluginCall call) {
        ContentResolver resolver = getContext().getContentResolver();
        String[] projection = {
            Calendars._ID,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.ACCOUNT_NAME,
            Calendars.IS_PRIMARY,
            Calendars.CALENDAR_ACCESS_LEVEL
        };
        JSArray calArray = new JSArray();

        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI, projection, null, null, Calendars.CALENDAR_DISPLAY_NAME + " ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Calendars._ID));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME));
                    String account = cursor.getString(cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_NAME));
                    // getColumnIndex returns -1 for an absent column, so a missing IS_PRIMARY
                    // reads as false instead of throwing.
                    int primaryCol = cursor.getColumnIndex(Calendars.IS_PRIMARY);
                    boolean isPrimary = primaryCol != -1 && cursor.getInt(primaryCol) == 1;

                    JSObject cal = new JSObject();
                    // Ids are sent to JS as strings, and resolveCalendarId parses them back with
                    // Long.parseLong.
                    cal.put("id", String.valueOf(id));
                    // Null display or account names are replaced with fixed strings so the JS side
                    // never receives null.
                    cal.put("name", name != null ? name : "Kalender");
                    cal.put("accountName", account != null ? account : "");
                    cal.put("isPrimary", isPrimary);
                    calArray.put(cal);
                }
            }
        } catch (Exception e) {
            // Fallthrough
        }

        // Fallback: If no calendars are found, create local NorroRix one
        if (calArray.length() == 0) {
            // Reached only when the device has no calendars or the query failed. If creation also
            // fails, the call still resolves, with an empty calendars array.
            long newId = createLocalCalendar(resolver);
            if (newId != -1) {
                JSObject cal = new JSObject();
                cal.put("id", String.valueOf(newId));
                cal.put("name", "NorroRix Dienstplan");
                cal.put("accountName", "NorroRix");
                // This flag is set here for the JS side; it is not read back from the provider.
                cal.put("isPrimary", true);
                calArray.put(cal);
            }
        }

        JSObject result = new JSObject();
        result.put("calendars", calArray);
        call.resolve(result);
    }

    // ── Resolve target calendar ────────────────────────────────────────────

    /**
     * Resolves the target calendar ID for inserting events.
     * 1. If a valid calendarId is provided → use it.
     * 2. Otherwise → find a writeable calendar (primary first), else any calendar.
     * 3. If no calendar found → create a local NorroRix calendar.
     */
    private long resolveCalendarId(String calendarId) {
        ContentResolver resolver = getContext().getContentResolver();

        // If user explicitly selected a calendar, use that
        if (calendarId != null && !calendarId.trim().isEmpty()) {
            try {
                // A numeric id is returned as given, without checking that such a calendar exists
                // or is writable. Only a non-numeric id falls through to the search below.
                return Long.parseLong(calendarId);
            } catch (NumberFormatException e) {
                // ID was not a number — fall through to find any calendar
            }
        }

        // Try to find a writeable calendar (try primary first)
        String[] projection = { Calendars._ID, Calendars.IS_PRIMARY };
        // Access levels are ordered integers (contributor 500, editor 600, owner 700, root 800),
        // so ">= contributor" selects every calendar the user may add events to.
        final String WRITABLE_SELECTION = "(" + Calendars.CALENDAR_ACCESS_LEVEL + " >= ?)";
        final String[] WRITABLE_ARGS = { String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) };

        // Sorting IS_PRIMARY descending puts primary calendars (1) ahead of others (0 or null), so
        // moveToFirst picks a primary writable calendar whenever one exists.
        try (Cursor c = resolver.query(Calendars.CONTENT_URI, projection, WRITABLE_SELECTION, WRITABLE_ARGS, Calendars.IS_PRIMARY + " DESC")) {
            if (c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndexOrThrow(Calendars._ID));
            }
        } catch (Exception e) {
            // Ignore query failures, fall through
        }

        // Fallback: First available calendar of any access level
        try (Cursor c = resolver.query(Calendars.CONTENT_URI, projection, null, null, Calendars.IS_PRIMARY + " DESC")) {
            // This pass drops the access filter, so it can return a calendar the user may only
            // read.
            if (c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndexOrThrow(Calendars._ID));
            }
        } catch (Exception e) {
            // Ignore query failures, fall through
        }

        // Fallback: Create an NorroRix local calendar
        return createLocalCalendar(resolver);
    }

    // ── Add Single Event ───────────────────────────────────────────────────

    @PluginMethod
    public void addEvent(PluginCall call) {
        if (!hasCalendarPermissions()) {
            requestPermissionForAlias("calendar", call, "addEventCallback");
            return;
        }
        executeAddEvent(call);
    }

    @PermissionCallback
    private void addEventCallback(PluginCall call) {
        if (!hasCalendarPermissions()) {
            call.reject("Calendar permission denied");
            return;
        }
        executeAddEvent(call);
    }

    private void executeAddEvent(PluginCall call) {
        // The title is trimmed only for the emptiness check; the untrimmed string is stored.
        String title = call.getString("title");
        if (title == null || title.trim().isEmpty()) {
            call.reject("Title is required");
            return;
        }

        Long startTimeMs = call.getLong("startTime");
        Long endTimeMs = call.getLong("endTime");
        // Both times are epoch milliseconds and must be present. Their order is not checked here,
        // so the provider receives whatever was sent.
        if (startTimeMs == null || endTimeMs == null) {
            call.reject("startTime and endTime are required");
            return;
        }

        // Resolve target calendar (user-selected, primary, or local fallback)
        long targetCalendarId = resolveCalendarId(call.getString("calendarId"));
        // -1 comes from createLocalCalendar and is reached only after both calendar queries found
        // nothing.
        if (targetCalendarId == -1) {
            call.reject("No writeable calendar found on device");
            return;
        }

        String description = call.getString("description");
        String location = call.getString("location");
        // allDay defaults to false when absent, and Boolean.TRUE.equals below also treats a null
        // as false.
        Boolean allDay = call.getBoolean("allDay", false);
        String norrorixEventId = call.getString("id");

        // Append tag with the event id so single events can be found again
        String tag = EVENT_TAG;
        // The id is trimmed before tagging, so " 42 " is stored as ":42". This matches the trimmed
        // id that executeDeleteEvent searches for.
        if (norrorixEventId != null && !norrorixEventId.trim().isEmpty()) {
            tag += ":" + norrorixEventId.trim();
        }
        
        // Example: the description "Frühdienst" with id "42" is stored as
        // "Frühdienst\n\n[NorroRix-Event]:42". An empty description stores only the tag.
        String tagged = (description != null && !description.isEmpty())
            ? description + "\n\n" + tag
            : tag;

        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, targetCalendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DESCRIPTION, tagged);
        values.put(Events.DTSTART, startTimeMs);
        values.put(Events.DTEND, endTimeMs);
        // The provider requires an event time zone on insert, and UTC for all-day events. The start
        // and end times are epoch milliseconds.
        values.put(Events.EVENT_TIMEZONE, Boolean.TRUE.equals(allDay) ? "UTC" : TimeZone.getDefault().getID());

        // Blank locations are left out instead of being stored as empty text.
        if (location != null && !location.trim().isEmpty()) {
            values.put(Events.EVENT_LOCATION, location);
        }
        if (Boolean.TRUE.equals(allDay)) {
            // The all-day flag is written only when true; otherwise the column keeps the
            // provider's default.
            values.put(Events.ALL_DAY, 1);
        }

        try {
            Uri uri = getContext().getContentResolver().insert(Events.CONTENT_URI, values);
            if (uri != null) {
                // parseId reads the provider's row id from the end of the URI. This is not the
                // caller's id, which lives only in the description tag.
                long eventId = ContentUris.parseId(uri);
                JSObject res = new JSObject();
                res.put("success", true);
                res.put("eventId", String.valueOf(eventId));
                res.put("calendarId", String.valueOf(targetCalendarId));
                call.resolve(res);
            } else {
                // A null URI means the provider refused the row without throwing.
                call.reject("Failed to insert event");
            }
        } catch (Exception e) {
            call.reject("Error adding event: " + e.getMessage());
        }
    }

    // ── Add Multiple Events (batch) ────────────────────────────────────────

    @PluginMethod
    public void addEvents(PluginCall call) {
        if (!hasCalendarPermissions()) {
            requestPermissionForAlias("calendar", call, "addEventsCallback");
            return;
        }
        executeAddEvents(call);
    }

    @PermissionCallback
    private void addEventsCallback(PluginCall call) {
        if (!hasCalendarPermissions()) {
            call.reject("Calendar permission denied");
            return;
        }
        executeAddEvents(call);
    }

    private void executeAddEvents(PluginCall call) {
        JSArray eventsArray = call.getArray("events");
        // Only an absent or empty array rejects the whole call. Individual invalid entries are
        // skipped below instead.
        if (eventsArray == null || eventsArray.length() == 0) {
            call.reject("events array is required");
            return;
        }

        // Resolve target calendar (user-selected, primary, or local fallback)
        long targetCalendarId = resolveCalendarId(call.getString("calendarId"));
        if (targetCalendarId == -1) {
            call.reject("No writeable calendar found on device");
            return;
        }

        ContentResolver resolver = getContext().getContentResolver();
        // Read once so every timed event in the batch gets the same zone.
        String tzId = TimeZone.getDefault().getID();
        int addedCount = 0;

        try {
            for (int i = 0; i < eventsArray.length(); i++) {
                // getJSONObject throws if an entry is not an object. The catch below then rejects
                // the call, but rows already inserted for earlier entries stay in the calendar.
                JSONObject obj = eventsArray.getJSONObject(i);
                String title = obj.optString("title", "");
                // optString returns the default "" for a missing title, so such entries are
                // skipped silently.
                if (title.isEmpty()) continue;

                long startTimeMs = obj.optLong("startTime", 0);
                long endTimeMs = obj.optLong("endTime", 0);
                // optLong returns 0 for a missing or unparsable time, and 0 in either field causes
                // the entry to be skipped.
                if (startTimeMs == 0 || endTimeMs == 0) continue;

                String norrorixEventId = obj.optString("id", "");
                String description = obj.optString("description", "");
                String location = obj.optString("location", "");
                boolean allDay = obj.optBoolean("allDay", false);

                // Append tag with the event id so single events can be found again
                String tag = norrorixEventId.isEmpty() 
                    ? EVENT_TAG 
                    : EVENT_TAG + ":" + norrorixEventId;
                String tagged = !description.isEmpty()
                    ? description + "\n\n" + tag
                    : tag;

                ContentValues values = new ContentValues();
                values.put(Events.CALENDAR_ID, targetCalendarId);
                values.put(Events.TITLE, title);
                values.put(Events.DESCRIPTION, tagged);
                values.put(Events.DTSTART, startTimeMs);
                values.put(Events.DTEND, endTimeMs);
                values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : tzId);

                if (!location.isEmpty()) {
                    values.put(Events.EVENT_LOCATION, location);
                }
                if (allDay) {
                    values.put(Events.ALL_DAY, 1);
                }

                Uri result = resolver.insert(Events.CONTENT_URI, values);
                // Counts only rows the provider accepted. For example, 5 entries with one missing
                // a title and one refused insert give addedCount 3.
                if (result != null) addedCount++;
            }

            JSObject res = new JSObject();
            res.put("success", true);
            res.put("addedCount", addedCount);
            res.put("calendarId", String.valueOf(targetCalendarId));
            // success is true even when addedCount is 0.
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Error adding events: " + e.getMessage());
        }
    }

    // ── Delete Synced Events ───────────────────────────────────────────────

    @PluginMethod
    public void deleteSyncedEvents(PluginCall call) {
        if (!hasCalendarPermissions()) {
            requestPermissionForAlias("calendar", call, "deleteSyncedEventsCallback");
            return;
        }
        executeDeleteSyncedEvents(call);
    }

    @PermissionCallback
    private void deleteSyncedEventsCallback(PluginCall call) {
        if (!hasCalendarPermissions()) {
            call.reject("Calendar permission denied");
            return;
        }
        executeDeleteSyncedEvents(call);
    }

    // Deletes every event whose description contains EVENT_TAG anywhere, with or without an id
    // suffix, optionally limited to one calendar.
    private void executeDeleteSyncedEvents(PluginCall call) {
        String calendarId = call.getString("calendarId");
        ContentResolver resolver = getContext().getContentResolver();

        String selection;
        String[] args;

        if (calendarId != null && !calendarId.trim().isEmpty()) {
            selection = "(" + Events.DESCRIPTION + " LIKE ?) AND (" + Events.CALENDAR_ID + " = ?)";
            // The tag is wrapped in % on both sides, so one statement removes all tagged events.
            // The calendar id is bound as a parameter rather than concatenated into the SQL.
            args = new String[]{ "%" + EVENT_TAG + "%", calendarId };
        } else {
            selection = "(" + Events.DESCRIPTION + " LIKE ?)";
            args = new String[]{ "%" + EVENT_TAG + "%" };
        }

        try {
            // delete returns the number of rows removed, and 0 still resolves with success.
            int deleted = resolver.delete(Events.CONTENT_URI, selection, args);
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("deletedCount", deleted);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Error deleting synced events: " + e.getMessage());
        }
    }

    // ── Get Synced Event IDs ───────────────────────────────────────────────

    @PluginMethod
    public void getSyncedEventIds(PluginCall call) {
        if (!hasCalendarPermissions()) {
            // Without permission this resolves with an empty list instead of prompting. Callers
            // therefore cannot tell missing permission from having no tagged events.
            JSObject res = new JSObject();
            res.put("syncedEventIds", new JSArray());
            call.resolve(res);
            return;
        }
        executeGetSyncedEventIds(call);
    }

    private void executeGetSyncedEventIds(PluginCall call) {
        ContentResolver resolver = getContext().getContentResolver();
        String[] projection = { Events._ID, Events.DESCRIPTION };
        String selection = "(" + Events.DESCRIPTION + " LIKE ?)";
        // The LIKE clause narrows rows inside the provider, and the regex below then extracts the
        // id from each description.
        String[] selectionArgs = new String[]{ "%" + EVENT_TAG + "%" };
        JSArray idsArray = new JSArray();

        // Matches the "[NorroRix-Event]:<id>" tag written when adding events
        Pattern pattern = Pattern.compile(Pattern.quote(EVENT_TAG) + ":(\\S+)");

        try (Cursor cursor = resolver.query(Events.CONTENT_URI, projection, selection, selectionArgs, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String description = cursor.getString(cursor.getColumnIndexOrThrow(Events.DESCRIPTION));
                    if (description != null) {
                        Matcher matcher = pattern.matcher(description);
                        // find takes the first tag in the description, and \S+ stops at
                        // whitespace. For "Shift\n\nEVENT_TAG:42" the captured id is "42". Events
                        // tagged without an id pass the LIKE filter but fail the regex, so they
                        // are left out.
                        if (matcher.find()) {
                            // Ids are not de-duplicated, so two events carrying the same id add it
                            // twice.
                            idsArray.put(matcher.group(1));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A query failure here rejects the call, while fetchCalendars resolves with an empty
            // list instead.
            call.reject("Failed to query synced event IDs: " + e.getMessage());
            return;
        }
        
        JSObject res = new JSObject();
        res.put("syncedEventIds", idsArray);
        call.resolve(res);
    }

    // ── Delete Single Event ────────────────────────────────────────────────

    @PluginMethod
    public void deleteEvent(PluginCall call) {
        if (!hasCalendarPermissions()) {
            requestPermissionForAlias("calendar", call, "deleteEventCallback");
            return;
        }
        executeDeleteEvent(call);
    }

    @PermissionCallback
    private void deleteEventCallback(PluginCall call) {
        if (!hasCalendarPermissions()) {
            call.reject("Calendar permission denied");
            return;
        }
        executeDeleteEvent(call);
    }

    private void executeDeleteEvent(PluginCall call) {
        String norrorixEventId = call.getString("id");
        // An id is required because the LIKE pattern below is built from it, and a blank id would
        // not single out one event.
        if (norrorixEventId == null || norrorixEventId.trim().isEmpty()) {
            call.reject("Event id is required");
            return;
        }

        String calendarId = call.getString("calendarId");
        ContentResolver resolver = getContext().getContentResolver();

        // Example: the id "42" gives the pattern "%[NorroRix-Event]:42". The tag ends the
        // description, so "420" does not match. In SQLite LIKE, only % and _ are wildcards, so the
        // brackets match literally.
        String descriptionTag = "%" + EVENT_TAG + ":" + norrorixEventId.trim();
        String selection;
        String[] selectionArgs;

        // With a calendarId, only matching events in that calendar are deleted; without one,
        // matches in every calendar are removed.
        if (calendarId != null && !calendarId.trim().isEmpty()) {
            selection = "(" + Events.DESCRIPTION + " LIKE ?) AND (" + Events.CALENDAR_ID + " = ?)";
            selectionArgs = new String[]{ descriptionTag, calendarId };
        } else {
            selection = "(" + Events.DESCRIPTION + " LIKE ?)";
            selectionArgs = new String[]{ descriptionTag };
        }

        try {
            // Several events carrying the same id are all deleted, and deletedCount reports how
            // many. 0 means nothing matched, and the call still resolves with success.
            int deleted = resolver.delete(Events.CONTENT_URI, selection, selectionArgs);
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("deletedCount", deleted);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Error deleting event: " + e.getMessage());
        }
    }
}
