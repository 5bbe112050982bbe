/*
 * Delivers push messages to NorroRixMessagingService.onMessageReceived under Robolectric and
 * checks what follows from them: the pending alarm history kept in the "CapacitorStorage"
 * preferences, the alarm screen that is started, the posted notification with its channel, actions
 * and lock-screen version, and the siren service. The deliver and alarm helpers are static because
 * ServerJobsTest sends its verification pushes through them. The last two tests call AlarmPayload
 * directly, to check the fallbacks between payload keys and the fifty-entry cap on the stored
 * history.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Each call builds and creates a new service instance. Between deliveries, state carries over
     * only through preferences, posted notifications and the components that were started.
     */
    static void deliver(Map<String, String> data) {
        NorroRixMessagingService service = Robolectric.buildService(NorroRixMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    /**
     * A complete alarm payload. platoonIds holds two ids, so the siren check can tell the whole
     * list ("7, 9") apart from its first entry ("7").
     */
    static Map<String, String> alarm(String missionId) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "alarm");
        data.put("alarmstichwort", "B2 Kaminbrand");
        data.put("missionId", missionId);
        data.put("ort", "Bergstr. 5");
        data.put("platoonIds", "7, 9");
        data.put("lat", "52.62");
        data.put("lng", "10.08");
        return data;
    }

    /**
     * Reads the array that the push path writes. The "[]" default makes an untouched store give
     * length 0 instead of a parse error.
     */
    private JSONArray history() throws Exception {
        return new JSONArray(app.getSharedPreferences("CapacitorStorage", 0).getString("norrorix_pending_received_alarms", "[]"));
    }

    /**
     * Returns the action labels in the order they were added, so tests can address the accept
     * reply at 0 and the decline reply at 1.
     */
    private static String[] actionTitles(Notification notification) {
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = notification.actions[i].title.toString();
        return titles;
    }

    @Test
    public void alarmPushOpensTheScreenNotifiesWithRepliesAndStartsTheSiren() throws Exception {
        // With hold_to_reveal, the notification is expected to carry a public version whose title
        // is only "Einsatzalarm", with neither keyword nor address.
        CompanionPrefs.setAlarmPrivacyMode(app, "hold_to_reveal");
        deliver(alarm("m-1"));

        // The alarm lands in the history as well as on screen and in a notification; the entry's
        // id is the missionId.
        assertEquals("m-1", history().getJSONObject(0).getString("id"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("B2 Kaminbrand", screen.getStringExtra("keyword"));
        assertEquals("Bergstr. 5", screen.getStringExtra("address"));

        // The notification id is missionId.hashCode(), the same rule that
        // AlarmPayload.getNotificationId follows in the fallback test below.
        Notification notification = shadowOf(notifications).getNotification("m-1".hashCode());
        assertEquals("norrorix_mission_alarms_v5", notification.getChannelId());
        assertEquals("KOMME", actionTitles(notification)[0]);
        assertEquals("KOMME NICHT", actionTitles(notification)[1]);
        assertEquals("Einsatzalarm", notification.publicVersion.extras.getString(Notification.EXTRA_TITLE));

        // The siren service receives the full platoon list and, separately, its first id: "7, 9"
        // gives "7".
        Intent siren = shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), siren.getComponent().getClassName());
        assertEquals("7, 9", siren.getStringExtra("platoonIds"));
        assertEquals("7", siren.getStringExtra("platoonId"));
        // The payload's content stays out of the device log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Bergstr")));
    }

    @Test
    public void expiredOrUnreadableAlarmIsSavedButDropped() throws Exception {
        Map<String, String> expired = alarm("m-old");
        // A timestamp in the past counts as expired.
        expired.put("expiresAt", "2020-01-01T00:00:00.000Z");
        deliver(expired);
        Map<String, String> unreadable = alarm("m-bad");
        // A value that cannot be read as a timestamp is handled like an expired one.
        unreadable.put("expiresAt", "bald");
        deliver(unreadable);

        // Both alarms are still written to the history even though neither reaches the screen or
        // the notification shade.
        assertEquals(2, history().length());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void tabletAlarmOffersOnlyOpeningAndStoresTheMission() {
        // A tablet user with the lock privacy mode: the notification gets a single open action and
        // no public version.
        CompanionPrefs.setUserRole(app, "TABLET");
        CompanionPrefs.setAlarmPrivacyMode(app, "lock");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deliver(alarm("m-2"));

        Notification notification = shadowOf(notifications).getNotification("m-2".hashCode());
        assertEquals(1, notification.actions.length);
        assertEquals("EINSATZ ÖFFNEN", actionTitles(notification)[0]);
        assertNull(notification.publicVersion);
        // The mission id and its coordinates from lat and lng (52.62) are stored as the active
        // mission.
        assertEquals("m-2", CompanionPrefs.getActiveMissionId(app));
        assertEquals(52.62, CompanionPrefs.getActiveMissionLocation(app)[0], 1e-9);
        // Drains every queued service start; none of them may be the siren, so a tablet alarm
        // plays no audio from this path.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(AlarmAudioService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void otherPushNotifiesOnItsChannelAndTheTapOpensItsRoute() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "counseling_request");
        data.put("title", "Seelsorge");
        data.put("body", "Neue Anfrage");
        data.put("url", "/companion/counseling");
        deliver(data);
        // An exercise push with no title and no body must not produce a notification; the count of
        // 1 below proves it.
        Map<String, String> empty = new HashMap<>();
        empty.put("type", "exercise");
        deliver(empty);

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("norrorix_counseling", notification.getChannelId());
        // The saved intent behind the tap targets MainActivity and carries the payload's url.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        MainActivity activity = AppHost.start(tap).get();
        assertEquals("http://localhost/companion/counseling", AppHost.loadedUrl(activity));
    }

    @Test
    public void payloadFallsBackThroughGermanAndEnglishKeys() {
        Map<String, String> data = new HashMap<>();
        // stichwort is blank, so the keyword falls back to title. German and English keys are
        // mixed on purpose to cover each fallback.
        data.put("is_alarm", "true");
        data.put("stichwort", " ");
        data.put("title", "THL 1");
        data.put("id", "abc");
        data.put("erlaeuterung", "Baum auf Straße");
        data.put("location", "B3");
        data.put("phone", "0123");
        data.put("sourceUrl", "https://bw.dispatch.example/x");
        AlarmPayload payload = AlarmPayload.fromData(data);

        assertTrue(payload.isAlarm());
        assertEquals("THL 1", payload.getKeyword());
        assertEquals("abc", payload.getMissionId());
        // "abc".hashCode() is 97·961 + 98·31 + 99 = 96354.
        assertEquals(96354, payload.getNotificationId());
        assertEquals("Baum auf Straße", payload.getLage());
        assertEquals("B3", payload.getAddress());
        assertEquals("0123", payload.getTelefon());
        // With no special-signal key present, the default is "NEIN".
        assertEquals("NEIN", payload.getSondersignal());
        // The first host label "bw" becomes the tenant, that label is replaced by "api", and the
        // path "/x" is dropped.
        assertEquals("https://api.dispatch.example", payload.getSourceUrl());
        assertEquals("bw", payload.getTenant());

        // An explicit type of "ALARM" outranks is_alarm=true and does not count as an alarm.
        data.put("type", "ALARM");
        assertFalse(AlarmPayload.fromData(data).isAlarm());
        data.clear();
        // With no keyword key at all, the fixed default keyword is used.
        assertEquals("Einsatz-Alarm", AlarmPayload.fromData(data).getKeyword());
    }

    @Test
    public void pendingHistoryKeepsTheNewestFifty() throws Exception {
        // Saves 52 alarms, m0 to m51, two more than the cap allows.
        for (int i = 0; i < 52; i++) {
            Map<String, String> data = alarm("m" + i);
            AlarmPayload.saveToNativePendingHistory(app, AlarmPayload.fromData(data), data);
        }
        // An empty payload is not an alarm, so it must not be appended; m51 stays the last entry.
        Map<String, String> notAlarm = new HashMap<>();
        AlarmPayload.saveToNativePendingHistory(app, AlarmPayload.fromData(notAlarm), notAlarm);

        JSONArray list = history();
        assertEquals(50, list.length());
        // The two oldest entries, m0 and m1, are dropped, and the order runs from oldest to
        // newest.
        assertEquals("m2", list.getJSONObject(0).getString("id"));
        assertEquals("m51", list.getJSONObject(49).getString("id"));
        // Each entry keeps the raw push data under rawPayload.
        assertNotNull(list.getJSONObject(49).getJSONObject("rawPayload").getString("platoonIds"));
    }
}
