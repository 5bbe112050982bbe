/*
 * Runs end-to-end jobs against a local NorroRixServerStub: alarm-screen and notification replies,
 * registering a new push token with the relay challenge and its verification push, the Session
 * plugin's relay calls through MainActivity, and the tablet location service that syncs mission
 * state and posts automatic vehicle statuses. setUp starts one stub for each test, points the
 * target URL and the tenant "bw" at it, and tearDown stops it. The background calls are
 * asynchronous, so results are polled with AppHost.await.
 */
package de.norrorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import de.norrorix.stubs.NorroRixServerStub;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Shared with PushRelayBindingsTest. Its lowercase form matters, because an uppercased
     * fingerprint is rejected.
     */
    static final String FINGERPRINT = "3f0c9a6e2b7d41c58e9f0a1b2c3d4e5f60718293a4b5c6d7e8f90123456789ab";

    private NorroRixServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = NorroRixServerStub.start();
        app = RuntimeEnvironment.getApplication();
        // Run as a debug build would: PushRelayBindings then accepts the plain-http hub on loopback.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        CompanionPrefs.setTargetUrl(app, server.url());
        CompanionPrefs.setTenant(app, "bw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The extras an alarm screen or notification action needs: which mission to reply to, and the
     * server and tenant that receive the reply.
     */
    private Intent alarmExtras(String missionId) {
        return new Intent().putExtra("missionId", missionId).putExtra("targetUrl", server.url()).putExtra("tenant", "bw");
    }

    @Test
    public void alarmScreenRepliesReachTheServer() throws Exception {
        // The token is stored for this server URL; the stub records replies under the user "anna".
        CompanionPrefs.saveAuthToken(app, server.url(), "anna-token");
        AlarmActivityTest.launch(alarmExtras("m-9")).findViewById(R.id.btnComing).performClick();
        AlarmActivityTest.launch(alarmExtras("m-10")).findViewById(R.id.btnNotComing).performClick();
        AppHost.await(() -> "komme".equals(server.response("anna", "m-9")) && "komme_nicht".equals(server.response("anna", "m-10")));

        // Clearing the preferences removes the auth token. The button still closes the screen, but
        // no reply may arrive.
        CompanionPrefs.getPrefs(app).edit().clear().commit();
        AlarmActivity withoutToken = AlarmActivityTest.launch(alarmExtras("m-11"));
        withoutToken.findViewById(R.id.btnComing).performClick();
        assertTrue(withoutToken.isFinishing());
        // Gives a stray background post time to reach the stub before checking that nothing was
        // recorded.
        Thread.sleep(300);
        assertNull(server.response("anna", "m-11"));
    }

    @Test
    public void notificationActionsPostTheReplyCancelAndStopTheSiren() throws Exception {
        CompanionPrefs.saveAuthToken(app, server.url(), "anna-token");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posts a dummy notification under id 5 so the check below can see that the action cancels
        // exactly that id.
        notifications.notify(5, new Notification.Builder(app, "c").build());
        Intent komme = alarmExtras("m-20").setAction("ACTION_KOMME").putExtra("notificationId", 5);
        new AlarmActionReceiver().onReceive(app, komme);

        AppHost.await(() -> "komme".equals(server.response("anna", "m-20")));
        assertNull(shadowOf(notifications).getNotification(5));
        // Accepting the alarm also silences it, through a stop request to AlarmAudioService.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), stop.getComponent().getClassName());
        assertEquals("ACTION_STOP", stop.getAction());

        // Dismissing stops the siren but sends no reply; the sleep and the null check below
        // confirm that.
        new AlarmActionReceiver().onReceive(app, alarmExtras("m-21").setAction("ACTION_DISMISS"));
        assertEquals("ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
        Thread.sleep(300);
        assertNull(server.response("anna", "m-21"));
    }

    /** The new-token job: stored, subscribed, and the relay registered with a challenge. */
    String[] newTokenRegistersTheRelay() {
        CompanionPrefs.saveAuthToken(app, server.url(), "anna-token");
        // onNewToken stores the token, subscribes it with the server, and registers a relay
        // binding for station "fw-celle".
        Robolectric.buildService(NorroRixMessagingService.class).create().get().onNewToken("fcm-1");

        assertEquals("fcm-1", CompanionPrefs.getPrefs(app).getString("norrorix_fcm_token", null));
        AppHost.await(() -> server.lastChallenge() != null);
        assertEquals("fcm-1", server.fcmToken("anna"));
        assertTrue(PushRelayBindings.contains(app, "fw-celle", server.url(), FINGERPRINT));
        // Element 0 is the challenge id and element 1 the proof; verification() puts them into the
        // push in that order.
        return server.lastChallenge();
    }

    /**
     * Builds the verification push that the hub would send for a challenge, for the given station.
     */
    private Map<String, String> verification(String station, String[] challenge) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "push_recipient_verification");
        data.put("stationId", station);
        data.put("hubUrl", server.url());
        data.put("challengeId", challenge[0]);
        data.put("proof", challenge[1]);
        data.put("licenseFingerprint", FINGERPRINT);
        return data;
    }

    /**
     * Reads one profile's stored binding, or throws if that profile has none.
     */
    private JSONObject binding(String profile) throws Exception {
        return new JSONObject(CompanionPrefs.getPrefs(app).getString("push_relay_profiles", "{}")).getJSONObject(profile);
    }

    @Test
    public void newTokenSubscribesAndTheRelayProofIsConfirmedWithTheHub() throws Exception {
        String[] challenge = newTokenRegistersTheRelay();

        // A verification push for a station with no binding does not confirm the challenge.
        PushAlarmTest.deliver(verification("unbound-station", challenge));
        assertFalse(server.isConfirmed(challenge[1]));

        PushAlarmTest.deliver(verification("fw-celle", challenge));
        assertTrue(server.isConfirmed(challenge[1]));
        // The profile key is the target URL with "?tenant=bw", and the confirmed proof becomes its
        // revoke secret.
        assertEquals(challenge[1], binding(server.url() + "?tenant=bw").getString("revokeSecret"));
    }

    @Test
    public void sessionPluginSavesAndRemovesRelayBindingsAndRevokesAtTheHub() throws Exception {
        String[] challenge = newTokenRegistersTheRelay();
        PushAlarmTest.deliver(verification("fw-celle", challenge));
        MainActivity activity = AppHost.start(null).get();

        JSONObject relay = new JSONObject().put("profile", "second").put("stationId", "fw-celle")
                .put("hubUrl", server.url()).put("token", "fcm-1").put("licenseFingerprint", FINGERPRINT);
        // A second profile bound to the same station, hub, token and fingerprint gets the existing
        // proof at once.
        JSONObject saved = AppHost.call(activity, "Session", "savePushRelay", relay);
        assertTrue(saved.getBoolean("success"));
        assertTrue(saved.getJSONObject("data").getBoolean("hasProof"));
        JSONObject rejected = AppHost.call(activity, "Session", "savePushRelay", relay.put("licenseFingerprint", "xyz"));
        assertFalse(rejected.getBoolean("success"));

        assertTrue(AppHost.call(activity, "Session", "removePushRelay", new JSONObject().put("profile", "second")).getBoolean("success"));
        // The first profile still holds the binding, so removing "second" leaves the hub
        // confirmation in place.
        assertTrue(server.isConfirmed(challenge[1]));
        // Without a profile name, the removal fails.
        assertFalse(AppHost.call(activity, "Session", "removePushRelay", new JSONObject()).getBoolean("success"));

        assertTrue(AppHost.call(activity, "Session", "clearAllPushRelays", null).getBoolean("success"));
        // Clearing every binding revokes the secret at the hub, and the revocation queue ends up
        // empty.
        AppHost.await(() -> !server.isConfirmed(challenge[1])
                && "[]".equals(CompanionPrefs.getPrefs(app).getString("push_relay_revocations", "[]")));
        assertTrue(PushRelayBindings.profiles(app).isEmpty());
    }

    /**
     * Builds a result with a single device location at the given position and speed in m/s.
     */
    private static LocationResult fix(double lat, double lng, float speed) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        return LocationResult.create(Collections.singletonList(location));
    }

    private int vehicleStatus() {
        return server.vehicle("hlf-1").optInt("status");
    }

    @Test
    public void tabletServiceSyncsStateAndPostsAutomaticStatuses() throws Exception {
        CompanionPrefs.saveAuthToken(app, server.url(), "tablet-token");
        CompanionPrefs.setUserRole(app, "TABLET");
        CompanionPrefs.setVehicleId(app, "hlf-1");
        // Starts from status 6; after the first sync the status below is expected to be 2.
        CompanionPrefs.setCurrentStatus(app, 6);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        ServiceController<TabletLocationService> controller = Robolectric
                .buildService(TabletLocationService.class, new Intent(TabletLocationService.ACTION_START))
                .create().startCommand(0, 1);
        // The service runs in the foreground under its own notification id.
        assertEquals(TabletLocationService.NOTIFICATION_ID, shadowOf(controller.get()).getLastForegroundNotificationId());
        // The sync pulls the active mission m-100 and status 2 from the stub, together with the
        // station and mission coordinates checked next.
        AppHost.await(() -> "m-100".equals(CompanionPrefs.getActiveMissionId(app)) && CompanionPrefs.getCurrentStatus(app) == 2);
        assertArrayEquals(new double[] {52.625, 10.08}, CompanionPrefs.getStationLocation(app), 1e-9);
        assertArrayEquals(new double[] {52.64, 10.1}, CompanionPrefs.getActiveMissionLocation(app), 1e-9);

        // The location callback is private, so reflection fetches it to feed location fixes
        // without a real location provider.
        Field field = TabletLocationService.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        LocationCallback device = (LocationCallback) field.get(controller.get());

        // About 2.8 km south of the station at 14 m/s with an active mission: the status becomes 3
        // locally and is posted with the position.
        device.onLocationResult(fix(52.60, 10.05, 14f));
        assertEquals(3, CompanionPrefs.getCurrentStatus(app));
        AppHost.await(() -> vehicleStatus() == 3);
        JSONArray position = server.vehicle("hlf-1").getJSONArray("location");
        assertEquals(52.60, position.getDouble(0), 1e-9);

        // Next to the mission point at 1 m/s, the status becomes 4; stopped back at the station,
        // it becomes 2.
        device.onLocationResult(fix(52.6401, 10.1001, 1f));
        AppHost.await(() -> vehicleStatus() == 4);
        device.onLocationResult(fix(52.6250, 10.0801, 0f));
        AppHost.await(() -> vehicleStatus() == 2);

        // stop() only queues a service start carrying ACTION_STOP. The loop skips the other queued
        // starts until it finds that one and hands it to the controller.
        TabletLocationService.stop(app);
        Intent stop;
        while ((stop = shadowOf(app).getNextStartedService()) != null && !TabletLocationService.ACTION_STOP.equals(stop.getAction())) { }
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
