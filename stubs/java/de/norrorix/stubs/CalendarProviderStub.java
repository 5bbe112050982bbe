/*
 * Each call maps its URI to a table name through the matcher, then hands projection, selection,
 * values and sort order straight to SQLite.
 */
package de.norrorix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for the system calendar provider (CalendarContract), which Robolectric does not have.
 * It keeps Calendars and Events in SQLite and does the queries, inserts and deletes it is given.
 * Runs register it for the calendar authority.
 */
public final class CalendarProviderStub extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "calendar-provider-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT NOT NULL, " + Calendars.ACCOUNT_TYPE + " TEXT NOT NULL, "
                        + Calendars.NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                        + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                        + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1, "
                        + Calendars.SYNC_EVENTS + " INTEGER NOT NULL DEFAULT 0, " + Calendars.CALENDAR_TIME_ZONE + " TEXT, "
                        + Calendars.IS_PRIMARY + " INTEGER)");
                db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER NOT NULL REFERENCES Calendars(" + Calendars._ID + "), "
                        + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                        + Events.DTSTART + " INTEGER NOT NULL, " + Events.DTEND + " INTEGER, "
                        + Events.EVENT_TIMEZONE + " TEXT NOT NULL, " + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return "Calendars";
            case EVENTS:
                return "Events";
            default:
                // Only the bare calendars and events paths match, so a URI with a row id appended
                // throws here, unlike the platform provider.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // As on a device, only a sync adapter, naming its account, may create calendars.
        if ("Calendars".equals(table) && !("true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))
                && uri.getQueryParameter(Calendars.ACCOUNT_NAME) != null
                && uri.getQueryParameter(Calendars.ACCOUNT_TYPE) != null)) {
            throw new IllegalArgumentException("Calendars can only be created by a sync adapter");
        }
        long id = database.getWritableDatabase().insert(table, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, unlike the platform provider, which applies updates.
        throw new UnsupportedOperationException("The app never updates calendar rows");
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the platform provider, which returns a MIME type.
        return null;
    }
}
