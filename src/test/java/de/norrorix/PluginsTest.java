/*
 * Drives each native plugin the web page can call, inside a Robolectric activity. AppHost.call
 * sends a plugin method with JSON options and returns its answer. startCall and finishCall split a
 * call that waits on the user, so the test can act on overlays, permission prompts or USB answers
 * in between. The data and error helpers turn each answer into its payload or error message, and
 * fail the test on the wrong outcome. Robolectric shadows replace system services, and the stubs
 * supply a calendar provider and a USB dongle.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import de.norrorix.stubs.CalendarProviderStub;
import de.norrorix.stubs.CanDongleStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an options object from alternating keys and values, e.g. options("volume", 0.4) gives
     * {"volume":0.4}. Keys must be strings, and an odd count of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /**
     * Fails the test unless the answer reports success. It returns the data object, or an empty
     * object when data is absent or not an object, so callers can read fields without null checks.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /**
     * Fails the test unless the answer reports failure, and returns error.message so the test can
     * compare the exact wording.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void appPluginMinimizesExitsOpensUrlsAndReportsTheLanguage() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start(null);
        MainActivity activity = controller.get();
        // The answer carries nothing worth reading; data() is called only to assert success.
        data(AppHost.call(activity, "App", "minimizeApp", null));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        assertTrue(data(AppHost.call(activity, "App", "openUrl", options("url", "https://example.org/info"))).getBoolean("completed"));
        assertEquals(Uri.parse("https://example.org/info"), shadowOf(app).getNextStartedActivity().getData());
        // An empty url counts as missing.
        assertEquals("Must provide a URL to open", error(AppHost.call(activity, "App", "openUrl", options("url", ""))));

        assertTrue(data(AppHost.call(activity, "App", "getAppLocaleSupport", null)).getBoolean("supported"));
        // Sets German as the per-app language through the platform LocaleManager; getAppLanguage
        // then reports its tag.
        app.getSystemService(android.app.LocaleManager.class).setApplicationLocales(android.os.LocaleList.forLanguageTags("de"));
        assertEquals("de", data(AppHost.call(activity, "App", "getAppLanguage", null)).getString("language"));
        data(AppHost.call(activity, "App", "openAppLocaleSettings", null));
        assertEquals("android.settings.APP_LOCALE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // The listener is registered before the pause and resume, so the language event raised by
        // that cycle is recorded for awaitJavascript.
        String listener = AppHost.listen(activity, "App", "appLanguageChanged");
        controller.pause().resume();
        assertTrue(AppHost.awaitJavascript(activity, listener).contains("\"language\":\"de\""));

        data(AppHost.call(activity, "App", "exitApp", null));
        assertTrue(activity.isFinishing());
    }

    /**
     * Simulates a finger stroke over a 3×3 grid. Node n sits in column n % 3 and row n / 3 and is
     * touched at its cell centre, e.g. node 5 in a 300-pixel view (cell 100) is at (250, 150). The
     * first node gets ACTION_DOWN, the rest ACTION_MOVE, and the last also gets ACTION_UP. The
     * main looper is then idled so posted work runs.
     */
    private static void draw(PatternLockView view, int... nodes) {
        float cell = view.getWidth() / 3f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length; i++) {
            float x = (nodes[i] % 3 + 0.5f) * cell, y = (nodes[i] / 3 + 0.5f) * cell;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            if (i == nodes.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appLockSetsUpPinAndPatternAndVerifiesWhenLoosening() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // A PIN lock with a one-minute timeout; setup needs the PIN twice.
        JSONObject setup = options("lockType", "pin", "timeoutSeconds", 60);
        AppHost.startCall(activity, "AppLock", "setupLock", setup);
        AppHost.await(() -> AppLockOverlayController.isOverlayVisible(activity));
        AppHost.enterPin(activity, "1234");
        // A different confirmation fails with the mismatch message, after which the PIN is entered
        // twice again.
        AppHost.enterPin(activity, "9999");
        assertNotNull(AppHost.findText(activity, "PINs stimmen nicht überein"));
        AppHost.enterPin(activity, "1234");
        AppHost.enterPin(activity, "1234");
        JSONObject state = data(AppHost.finishCall(activity));
        assertTrue(state.getBoolean("enabled"));
        assertEquals(60, state.getInt("timeoutSeconds"));
        assertTrue(CompanionPrefs.verifyAppLockSecret(app, "1234"));

        // Lowering the timeout from 60 to 30 seconds answers at once without the overlay. Raising
        // it to 300 opens the PIN check first, and a wrong PIN shows the error text without ending
        // the call.
        assertEquals(30, data(AppHost.call(activity, "AppLock", "updateSettings", options("timeoutSeconds", 30))).getInt("timeoutSeconds"));
        AppHost.startCall(activity, "AppLock", "updateSettings", options("timeoutSeconds", 300));
        AppHost.await(() -> AppLockOverlayController.isOverlayVisible(activity));
        AppHost.enterPin(activity, "0000");
        assertNotNull(AppHost.findText(activity, "Falsche PIN"));
        AppHost.enterPin(activity, "1234");
        assertEquals(300, data(AppHost.finishCall(activity)).getInt("timeoutSeconds"));

        // Cancelling the check for disableLock fails the call and leaves the lock enabled.
        AppHost.startCall(activity, "AppLock", "disableLock", null);
        AppHost.await(() -> AppLockOverlayController.isOverlayVisible(activity));
        AppHost.findText(activity, "Abbrechen").performClick();
        assertEquals("Verification cancelled", error(AppHost.finishCall(activity)));
        assertTrue(CompanionPrefs.isAppLockEnabled(app));

        // Replacing the active lock asks for the current PIN first.
        AppHost.startCall(activity, "AppLock", "setupLock", options("lockType", "pattern"));
        AppHost.await(() -> AppLockOverlayController.isOverlayVisible(activity));
        AppHost.enterPin(activity, "0000");
        assertNotNull(AppHost.findText(activity, "Falsche PIN"));
        AppHost.enterPin(activity, "1234");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Nodes 0, 1, 2, 5 trace the top row and then down to the middle right; the secret is
        // stored as their indices joined by hyphens.
        draw(AppHost.find(content, PatternLockView.class, view -> true), 0, 1, 2, 5);
        // The second stroke over the same nodes confirms the pattern; the view is looked up anew
        // for it.
        draw(AppHost.find(content, PatternLockView.class, view -> true), 0, 1, 2, 5);
        assertEquals("pattern", data(AppHost.finishCall(activity)).getString("lockType"));
        assertTrue(CompanionPrefs.verifyAppLockSecret(app, "0-1-2-5"));
        // Setting up a lock in this test leaves biometrics off.
        assertEquals(false, data(AppHost.call(activity, "AppLock", "getState", null)).getBoolean("biometricsEnabled"));
    }

    @Test
    public void serverUrlStoresTheServerRecreatesResetsAndReloads() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start(null);
        MainActivity first = controller.get();
        assertFalse(data(AppHost.call(first, "ServerUrl", "isDebugBuild", null)).getBoolean("isDebug"));
        // A bare scheme with no host is rejected.
        assertEquals("Invalid URL format", error(AppHost.call(first, "ServerUrl", "setUrl", options("url", "https://"))));

        data(AppHost.call(first, "ServerUrl", "setUrl", options("url", "bw.dispatch.example", "skipReload", true)));
        assertEquals("https://api.dispatch.example", CompanionPrefs.getTargetUrl(app));
        assertEquals("bw", CompanionPrefs.getTenant(app));
        data(AppHost.call(first, "ServerUrl", "reloadTargetUrl", null));
        AppHost.await(() -> "https://api.dispatch.example/companion".equals(AppHost.loadedUrl(first)));

        // Without skipReload the activity is recreated, which the test detects by the controller
        // returning a new instance. An explicit tenant is stored lower-cased, NI becoming ni.
        data(AppHost.call(first, "ServerUrl", "setUrl", options("url", "http://localhost:3000", "tenant", "NI")));
        AppHost.await(() -> controller.get() != first);
        MainActivity second = controller.get();
        assertEquals("http://localhost:3000", CompanionPrefs.getTargetUrl(app));
        assertEquals("ni", CompanionPrefs.getTenant(app));

        // resetUrl also recreates the activity, and clears both the stored target and the value
        // under CAP_SERVER_URL_KEY.
        data(AppHost.call(second, "ServerUrl", "resetUrl", null));
        AppHost.await(() -> controller.get() != second);
        assertNull(CompanionPrefs.getTargetUrl(app));
        assertNull(CompanionPrefs.getCapacitorPrefs(app).getString(CompanionPrefs.CAP_SERVER_URL_KEY, null));
    }

    @Test
    public void sessionSavesClearsAndSyncsCookies() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // With no saved target and no url option, syncCookies has nothing to read from.
        assertEquals("Must provide a URL to sync cookies from.", error(AppHost.call(activity, "Session", "syncCookies", null)));
        // Fine location is granted before saving, and the tablet session then starts the location
        // service, as asserted after the save.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The session values are normalised on save. The token is filed under the api host derived
        // from the tenant host, the role is upper-cased to TABLET, and the vehicle id is trimmed.
        // Locations are read back as [lat, lng] pairs.
        data(AppHost.call(activity, "Session", "saveSession", options("targetUrl", "https://bw.dispatch.example",
                "token", "tok-7", "role", "tablet", "vehicleId", " hlf-1 ", "sectionId", "s-3", "stationLat", 52.6,
                "stationLng", 10.1, "currentStatus", 3, "missionId", "m-5", "missionLat", 52.7, "missionLng", 10.2)));
        assertEquals("tok-7", CompanionPrefs.getAuthToken(app, "https://api.dispatch.example"));
        assertEquals("bw", CompanionPrefs.getTenant(app));
        assertEquals("TABLET", CompanionPrefs.getCapacitorPrefs(app).getString(CompanionPrefs.CAP_USER_ROLE_KEY, null));
        assertEquals("hlf-1", CompanionPrefs.getVehicleId(app));
        assertEquals("s-3", CompanionPrefs.getSectionId(app));
        assertEquals(10.1, CompanionPrefs.getStationLocation(app)[1], 1e-9);
        assertEquals(3, CompanionPrefs.getCurrentStatus(app));
        assertEquals(52.7, CompanionPrefs.getActiveMissionLocation(app)[0], 1e-9);
        assertEquals(TabletLocationService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // Clearing drops role and vehicle and sends the stop action to the location service.
        data(AppHost.call(activity, "Session", "clearSession", null));
        assertNull(CompanionPrefs.getUserRole(app));
        assertNull(CompanionPrefs.getVehicleId(app));
        assertEquals(TabletLocationService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        // The auth cookie's value itself contains '='. The stored value tok=8 shows it is kept
        // whole rather than split at the second sign.
        CookieManager.getInstance().setCookie("https://api.dispatch.example", "norrorix_auth=tok=8");
        CookieManager.getInstance().setCookie("https://api.dispatch.example", "norrorix_tenant=NI");
        // Now the call succeeds with no url option and reads the cookies set above on
        // api.dispatch.example. The tenant cookie NI is stored lower-cased. The token lands under
        // a key built from the cookie name, the host and that tenant.
        data(AppHost.call(activity, "Session", "syncCookies", null));
        assertEquals("ni", CompanionPrefs.getTenant(app));
        assertEquals("tok=8", CompanionPrefs.getPrefs(app).getString("norrorix_auth_api.dispatch.example_ni", null));

        // The stats string is stored as given, not parsed.
        data(AppHost.call(activity, "Session", "saveOfflineStats", options("stats", "{\"alarms\":4}")));
        assertEquals("{\"alarms\":4}", CompanionPrefs.getPrefs(app).getString("offline_stats", null));
    }

    /**
     * Registers a settings-package activity with the shadow package manager, so an intent filter
     * can be attached to it and intents can resolve to it.
     */
    private android.content.ComponentName addSettingsActivity(String name) {
        android.content.ComponentName component = new android.content.ComponentName("com.android.settings", name);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        return component;
    }

    /**
     * Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
     * would never match.
     */
    private static IntentFilter settingsFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void alarmPermissionsReportEachStateAndOpenTheSettingsScreens() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // Each shadow service is set to a different answer, so the status report can be checked
        // field by field. Background location stays false because it was never granted.
        shadowOf(app.getSystemService(AlarmManager.class)).setCanScheduleExactAlarms(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        ShadowSettings.setCanDrawOverlays(true);
        JSONObject state = data(AppHost.call(activity, "AlarmPermissions", "checkPermissionsStatus", null));
        assertFalse(state.getBoolean("exactAlarm"));
        assertTrue(state.getBoolean("ignoreBatteryOptimizations"));
        assertFalse(state.getBoolean("overrideDnd"));
        assertTrue(state.getBoolean("overlay"));
        assertFalse(state.getBoolean("backgroundLocation"));

        data(AppHost.call(activity, "AlarmPermissions", "requestExactAlarmPermission", null));
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", exact.getAction());
        // The exact-alarm screen targets this package both as package: data and through the
        // fragment-argument extra.
        assertEquals("package:de.norrorix", exact.getDataString());
        assertEquals("de.norrorix", exact.getStringExtra(AlarmPermissionsPlugin.EXTRA_FRAGMENT_ARG_KEY));
        // Overlay drawing was already allowed above, so this request opens no screen.
        data(AppHost.call(activity, "AlarmPermissions", "requestOverlayPermission", null));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Where the first screen can't be opened, its fallback is.
        shadowOf(app).checkActivities(true);
        // From here startActivity throws for intents that resolve to no activity, so only the
        // registered fallback actions can open. The DND request lands on the general notification
        // policy access screen.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                addSettingsActivity("DndAccess"),
                settingsFilter("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
        data(AppHost.call(activity, "AlarmPermissions", "requestOverrideDndPermission", null));
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // Battery optimisation is switched back on, so the request is needed. Again only the list
        // screen resolves, and it still carries the package as fragment argument.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                addSettingsActivity("BatteryList"),
                settingsFilter("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        data(AppHost.call(activity, "AlarmPermissions", "requestIgnoreBatteryOptimizations", null));
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", battery.getAction());
        assertEquals("de.norrorix", battery.getStringExtra(AlarmPermissionsPlugin.EXTRA_FRAGMENT_ARG_KEY));

        // Resolution checks are turned off again. Fine location is granted first, and the request
        // then asks for background location as its first permission.
        shadowOf(app).checkActivities(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        data(AppHost.call(activity, "AlarmPermissions", "requestBackgroundLocationPermission", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void appConfigStoresAlarmSettingsAndPreviewsThroughTheSpeaker() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // Every MediaPlayer created is collected in order, so players.get(i) is the i-th player.
        // Each data source is given a 5000 ms duration.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        data(AppHost.call(activity, "AppConfig", "setAlarmVolume", options("volume", 0.4)));
        assertEquals(0.4, data(AppHost.call(activity, "AppConfig", "getAlarmVolume", null)).getDouble("volume"), 1e-6);
        // With no volume option the call fails; 30 seconds is the timeout before any is set.
        assertEquals("Must provide a volume between 0.0 and 1.0", error(AppHost.call(activity, "AppConfig", "setAlarmVolume", null)));
        assertEquals(30, data(AppHost.call(activity, "AppConfig", "getAlarmTimeout", null)).getInt("timeout"));
        data(AppHost.call(activity, "AppConfig", "setAlarmTimeout", options("timeout", 90)));
        assertEquals(90, data(AppHost.call(activity, "AppConfig", "getAlarmTimeout", null)).getInt("timeout"));
        assertEquals("Must provide a timeout in seconds", error(AppHost.call(activity, "AppConfig", "setAlarmTimeout", null)));
        data(AppHost.call(activity, "AppConfig", "setAlarmSound", options("platoonId", "12", "soundUri", "file:///sdcard/gong.mp3")));
        assertEquals("file:///sdcard/gong.mp3", data(AppHost.call(activity, "AppConfig", "getAlarmSound", options("platoonId", "12"))).getString("soundUri"));
        // A blank sound URI removes the stored sound for that platoon rather than saving the
        // spaces.
        data(AppHost.call(activity, "AppConfig", "setAlarmSound", options("platoonId", "12", "soundUri", " ")));
        assertFalse(data(AppHost.call(activity, "AppConfig", "getAlarmSound", options("platoonId", "12"))).has("soundUri"));

        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // Previewing at 1.0 raises the alarm stream to its maximum, starts the first player and
        // leaves the audio mode normal.
        data(AppHost.call(activity, "AppConfig", "previewAlarmVolume", options("volume", 1.0)));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(players.get(0).isPlaying());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // A second preview while the first plays: the first one's timer leaves it playing, and
        // the volume from before both previews comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Timeline from the first preview: the second starts at 500 ms and is still playing at
        // 1100 ms. By 1600 ms the stream is back at 1, the level set before either preview.
        data(AppHost.call(activity, "AppConfig", "previewAlarmVolume", options("volume", 0.5)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(players.get(1).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // A sound preview uses the stored alarm volume 0.4 scaled to the stream: with a maximum of
        // 7 that would be round(2.8) = 3.
        data(AppHost.call(activity, "AppConfig", "previewAlarmSound", options("soundUri", "siren")));
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.4f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(players.get(2).isPlaying());
        // A second preview of the same sound creates the fourth player; stopping it silences that
        // player and restores the stream to 1.
        data(AppHost.call(activity, "AppConfig", "previewAlarmSound", options("soundUri", "siren")));
        data(AppHost.call(activity, "AppConfig", "stopAlarmSound", null));
        assertFalse(players.get(3).isPlaying());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The shadow player throws IOException for this source, so the preview fails with an error
        // and the stream level is left at 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("file:///sdcard/kaputt.mp3")), new IOException("unreadable"));
        assertTrue(error(AppHost.call(activity, "AppConfig", "previewAlarmSound", options("soundUri", "file:///sdcard/kaputt.mp3")))
                .startsWith("Error playing sound preview"));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(data(AppHost.call(activity, "AppConfig", "forceSpeakerphoneOn", null)).getBoolean("success"));
        assertTrue(data(AppHost.call(activity, "AppConfig", "resetAudioRoute", null)).getBoolean("success"));

        // The connected network's SSID is reported as the first saved network.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(
                new WifiInfo.Builder().setSsid("Wache Nord".getBytes(StandardCharsets.UTF_8)).build());
        JSONArray networks = data(AppHost.call(activity, "AppConfig", "getSavedWifiNetworks", null)).getJSONArray("networks");
        assertEquals("Wache Nord", networks.getString(0));
    }

    /** The user's answer to the permission prompt that the call (posted after before) raised. */
    private void answerPermissions(MainActivity activity, ShadowActivity.PermissionsRequest before, boolean grant) {
        // Polls until a request other than before appears; passing null waits for the first one.
        // settle then lets pending main-thread work run before the request is read.
        AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != before);
        AppHost.settle(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Granting in the shadow app as well makes later permission checks pass, not only this
        // callback.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The system's dialog closes: the activity may ask again.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The results go straight to the activity, as the system would deliver them after the
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void calendarAsksForPermissionCreatesItsCalendarAndManagesTaggedEvents() throws Exception {
        // A stub provider serves the calendar authority, so queries and inserts work under
        // Robolectric.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        MainActivity activity = AppHost.start(null).get();
        assertEquals(0, data(AppHost.call(activity, "Calendar", "getSyncedEventIds", null)).getJSONArray("syncedEventIds").length());

        AppHost.startCall(activity, "Calendar", "getCalendars", null);
        // The first prompt is denied. Its request is kept so the next wait looks for a new prompt
        // rather than matching this one.
        answerPermissions(activity, null, false);
        assertEquals("Calendar permission denied", error(AppHost.finishCall(activity)));
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        AppHost.startCall(activity, "Calendar", "getCalendars", null);
        answerPermissions(activity, denied, true);
        JSONObject calendar = data(AppHost.finishCall(activity)).getJSONArray("calendars").getJSONObject(0);
        assertEquals("NorroRix Dienstplan", calendar.getString("name"));
        // A second call finds the same single calendar instead of creating another.
        assertEquals(1, data(AppHost.call(activity, "Calendar", "getCalendars", null)).getJSONArray("calendars").length());

        long hour = 3_600_000L;
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to Europe/Berlin for the inserts and restored afterwards;
        // the all-day rows are then checked for UTC regardless.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The id is trimmed, so " ex-1 " is stored as ex-1.
        JSONObject added = data(AppHost.call(activity, "Calendar", "addEvent", options("title", "Übungsdienst",
                "startTime", 1_800_000_000_000L, "endTime", 1_800_000_000_000L + hour, "description", "Atemschutz", "id", " ex-1 ", "allDay", true)));
        assertEquals(calendar.getString("id"), added.getString("calendarId"));
        assertEquals("Title is required", error(AppHost.call(activity, "Calendar", "addEvent", options("startTime", 1L, "endTime", 2L))));
        JSONArray events = new JSONArray()
                .put(options("title", "Wachdienst", "startTime", 1_800_100_000_000L, "endTime", 1_800_100_000_000L + hour, "id", "ex-2"))
                .put(options("title", "", "startTime", 1L, "endTime", 2L))
                .put(options("title", "Sitzung", "startTime", 1_800_200_000_000L, "endTime", 1_800_200_000_000L + hour, "id", "ex-3", "allDay", true))
                .put(options("title", "Wartung", "startTime", 1_800_300_000_000L, "endTime", 1_800_300_000_000L + hour, "id", "ex-23"));
        // Of the four events, the one with an empty title is skipped, giving 3.
        assertEquals(3, data(AppHost.call(activity, "Calendar", "addEvents", options("events", events))).getInt("addedCount"));
        TimeZone.setDefault(zone);
        // All-day events are kept in UTC, as the provider requires.
        try (Cursor allDay = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.EVENT_TIMEZONE}, CalendarContract.Events.ALL_DAY + " = 1", null, null)) {
            // ex-1 and ex-3 are the all-day events, hence 2 rows.
            assertEquals(2, allDay.getCount());
            while (allDay.moveToNext()) assertEquals("UTC", allDay.getString(0));
        }

        JSONArray ids = data(AppHost.call(activity, "Calendar", "getSyncedEventIds", null)).getJSONArray("syncedEventIds");
        assertEquals("[\"ex-1\",\"ex-2\",\"ex-3\",\"ex-23\"]", ids.toString());
        // ex-23 shares the prefix ex-2, yet only one event is deleted, so ids match exactly. The
        // remaining three then go with the calendar's synced events.
        assertEquals(1, data(AppHost.call(activity, "Calendar", "deleteEvent", options("id", "ex-2"))).getInt("deletedCount"));
        assertEquals(3, data(AppHost.call(activity, "Calendar", "deleteSyncedEvents", options("calendarId", calendar.getString("id")))).getInt("deletedCount"));
        assertEquals(0, data(AppHost.call(activity, "Calendar", "getSyncedEventIds", null)).getJSONArray("syncedEventIds").length());
    }

    @Test
    public void usbSerialConnectsWritesReadsLinesAndReportsDetach() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // Before any dongle is plugged in, connect fails at once.
        assertEquals("No USB-C CAN dongle detected", error(AppHost.call(activity, "UsbSerial", "connect", null)));

        // The dongle is plugged in without permission, so connect waits. The test polls until the
        // plugin has registered a receiver for the permission result before answering.
        CanDongleStub.plugIn(app, false);
        AppHost.startCall(activity, "UsbSerial", "connect", null);
        AppHost.await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("de.norrorix.USB_PERMISSION")));
        CanDongleStub.answerPermission(app, false);
        assertEquals("USB permission denied", error(AppHost.finishCall(activity)));

        AppHost.startCall(activity, "UsbSerial", "connect", null);
        AppHost.await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("de.norrorix.USB_PERMISSION")));
        // The retry is granted, and the answer carries the device name and vendor id.
        CanDongleStub.answerPermission(app, true);
        JSONObject connected = data(AppHost.finishCall(activity));
        assertEquals("CAN Dongle", connected.getString("deviceName"));
        assertEquals(0x303A, connected.getInt("vendorId"));

        // STATUS plus the newline is 7 bytes, and the dongle receives them unchanged.
        assertEquals(7, data(AppHost.call(activity, "UsbSerial", "write", options("data", "STATUS\n"))).getInt("bytesWritten"));
        assertEquals("STATUS\n", CanDongleStub.received());
        assertEquals("Missing data parameter", error(AppHost.call(activity, "UsbSerial", "write", null)));

        String lines = AppHost.listen(activity, "UsbSerial", "usbLine");
        // One chunk holds a full line ending in \r\n and the start of the next. FMS 3 is emitted
        // without the line ending, and FM waits until S 4\n completes FMS 4.
        CanDongleStub.send("FMS 3\r\nFM");
        assertTrue(AppHost.awaitJavascript(activity, "\"line\":\"FMS 3\"").contains(lines));
        CanDongleStub.send("S 4\n");
        AppHost.awaitJavascript(activity, "\"line\":\"FMS 4\"");

        String disconnected = AppHost.listen(activity, "UsbSerial", "usbDisconnected");
        // Unplugging emits the disconnect event with reason detached and closes the port, and
        // later writes fail. disconnect still succeeds and reports not connected.
        CanDongleStub.unplug(app);
        assertTrue(AppHost.awaitJavascript(activity, disconnected).contains("detached"));
        assertFalse(CanDongleStub.isOpen());
        assertEquals("USB serial device not connected", error(AppHost.call(activity, "UsbSerial", "write", options("data", "x"))));
        assertFalse(data(AppHost.call(activity, "UsbSerial", "disconnect", null)).getBoolean("connected"));

        // Plugged in with permission already given, connect completes within a single call, and
        // disconnect closes the port.
        CanDongleStub.plugIn(app, true);
        assertTrue(data(AppHost.call(activity, "UsbSerial", "connect", null)).getBoolean("connected"));
        assertTrue(CanDongleStub.isOpen());
        data(AppHost.call(activity, "UsbSerial", "disconnect", null));
        assertFalse(CanDongleStub.isOpen());
    }
}
