/*
 * Drives AlarmActivity under Robolectric and checks what it shows and which service or activity
 * intents it fires. Each test builds the activity through launch with a set of extras, then reads
 * views by id or takes the next started service from the shadow to follow the siren's start and
 * stop actions. Started-service intents queue up on the shadow and each read removes one, so tests
 * discard the start intent before they look for a stop. Privacy-mask tests write the mode to
 * CompanionPrefs before launching, and the mask is taken to be the last child of the content root.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    /**
     * Every launch runs with the keyguard reported as locked. setup() takes the activity through
     * create, start and resume, so the views are filled and the siren intent is queued before the
     * test reads them.
     */
    static AlarmActivity launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent intent = new Intent(context, AlarmActivity.class).putExtras(extras);
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheAlarmDetailsAndGroupsAsPills() {
        AlarmActivity activity = launch(new Intent()
                .putExtra("keyword", "B3 Wohnungsbrand")
                .putExtra("missionId", "m-42")
                .putExtra("address", "Hauptstr. 1, Celle")
                .putExtra("alarmgruppen", "LZ Nord; ELW 1"));

        assertEquals("B3 Wohnungsbrand", ((TextView) activity.findViewById(R.id.tvKeyword)).getText().toString());
        assertEquals("ID: m-42", ((TextView) activity.findViewById(R.id.tvMissionId)).getText().toString());
        // The test expects the address in upper case, exactly as given otherwise.
        assertEquals("HAUPTSTR. 1, CELLE", ((TextView) activity.findViewById(R.id.tvAddress)).getText().toString());
        LinearLayout pills = activity.findViewById(R.id.containerAlarmgruppen);
        // "LZ Nord; ELW 1" is expected to split on the semicolon into two pills with the space
        // trimmed, so the second pill reads "ELW 1".
        assertEquals(2, pills.getChildCount());
        assertEquals("ELW 1", ((TextView) pills.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svAlarmgruppen).getVisibility());

        // Without an address extra, the address view is GONE rather than INVISIBLE, so it takes no
        // space.
        AlarmActivity withoutAddress = launch(new Intent().putExtra("keyword", "TH"));
        assertEquals(View.GONE, withoutAddress.findViewById(R.id.tvAddress).getVisibility());
    }

    /**
     * Returns null when no service start is queued. Each call removes one queued intent, so the
     * order of calls decides which intent is seen.
     */
    private static String nextServiceAction(AlarmActivity activity) {
        Intent started = shadowOf(activity).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    /**
     * Only correct while the mask is the view added last to the content root. Without a mask, this
     * returns whatever child happens to be last.
     */
    private static View privacyMask(AlarmActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Down time and event time are the same, at (10, 10). The event goes to the view directly, so
     * layout and hit testing play no part.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void sirenStartsWithTheAlarmAndTheOverlayStopsIt() {
        // With "12,13" as groups, the expected platoonId is "12", the first entry of the comma
        // list.
        AlarmActivity activity = launch(new Intent().putExtra("missionId", "m-1").putExtra("alarmgruppen", "12,13"));
        // Reading the start intent here removes it from the queue, so the later read after the
        // click finds the stop intent.
        Intent siren = shadowOf(activity).getNextStartedService();
        assertEquals("ACTION_START", siren.getAction());
        assertEquals("12", siren.getStringExtra("platoonId"));

        View overlay = activity.findViewById(R.id.overlayDeactivate);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("ACTION_STOP", nextServiceAction(activity));
    }

    @Test
    public void sirenAlreadyPlayingIsNotStartedAgainButCanBeStopped() {
        // Gives every data source a 1000 ms duration so the service's player can be prepared.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // Starts the service on its own, so the alarm is already playing before the activity
        // exists.
        Robolectric.buildService(AlarmAudioService.class, new Intent(AlarmAudioService.ACTION_START)).create().startCommand(0, 1);
        assertTrue(AlarmAudioService.isAlarmPlaying());

        // With PLAY_SIREN false and a siren already playing, no service start is expected. The
        // overlay still shows so the running siren can be stopped.
        AlarmActivity activity = launch(new Intent().putExtra("missionId", "m-2").putExtra("PLAY_SIREN", false));
        assertNull(nextServiceAction(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayDeactivate).getVisibility());
    }

    @Test
    public void tabletShowsOneButtonThatOpensTheMissionWithoutSiren() {
        // On a tablet there is no siren, no overlay and only one button, which is relabelled to
        // open the mission.
        AlarmActivity activity = launch(new Intent().putExtra("missionId", "m-7").putExtra("isTablet", true));
        assertNull(nextServiceAction(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.overlayDeactivate).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnNotComing).getVisibility());
        Button open = activity.findViewById(R.id.btnComing);
        assertEquals("EINSATZ ÖFFNEN", open.getText().toString());

        // The click is expected to start MainActivity with openTabletMission and the missionId,
        // then finish this activity.
        open.performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("openTabletMission", false));
        assertEquals("m-7", main.getStringExtra("missionId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdToRevealMaskSilencesOnTapAndRevealsAfterOneSecond() {
        // The mode must be stored before launch for the mask to take effect.
        CompanionPrefs.setAlarmPrivacyMode(RuntimeEnvironment.getApplication(), "hold_to_reveal");
        AlarmActivity activity = launch(new Intent().putExtra("keyword", "B1"));
        // Discards the siren start so the next read sees only what the touch causes.
        nextServiceAction(activity);
        View mask = privacyMask(activity);

        // Touching down stops the siren at once, before any reveal.
        touch(mask, MotionEvent.ACTION_DOWN);
        assertEquals("ACTION_STOP", nextServiceAction(activity));
        // Releasing after 500 ms, under one second, leaves the mask in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(mask, MotionEvent.ACTION_UP);
        assertTrue(mask.getParent() != null);

        touch(mask, MotionEvent.ACTION_DOWN);
        // Holding for 1100 ms, past one second, removes the mask from its parent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(mask.getParent());
    }

    @Test
    public void lockMaskNeedsTheAppLockAndFallsBackWithoutASecret() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        CompanionPrefs.setAlarmPrivacyMode(app, "lock");
        CompanionPrefs.setAppLockEnabled(app, true);
        // In lock mode with the app lock on but no secret stored, the hold-to-reveal mask is used
        // instead.
        View fallback = privacyMask(launch(new Intent()));
        assertTrue(fallback.getParent() != null);
        assertTrue(AppHost.findText((ViewGroup) fallback, "Gedrückt halten") != null);

        CompanionPrefs.setAppLockSecret(app, "1234");
        // Once a secret exists, a new launch shows the unlock button and drops the hold hint.
        View locked = privacyMask(launch(new Intent()));
        Button unlock = (Button) AppHost.findText((ViewGroup) locked, "DETAILS ENTSPERREN");
        assertNull(AppHost.findText((ViewGroup) locked, "Gedrückt halten"));
        assertTrue(unlock != null);
    }
}
