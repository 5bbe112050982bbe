/*
 * Tests AlarmAudioService's start and stop handling: sound choice, looping playback, alarm-stream
 * volume, vibration and the foreground notification. setUp gives every media source a duration and
 * records each created MediaPlayer in players, in creation order, so tests can inspect them by
 * index. tearDown sends ACTION_STOP to a fresh service instance. This relies on the playing state
 * living outside any one instance, so that an alarm left running by one test does not carry into
 * the next.
 */
package de.norrorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmAudioServiceTest {
    private Application app;
    private AudioManager audio;
    /**
     * Filled by the create listener in setUp, one entry per MediaPlayer the service creates.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // The host's media info for any data source the service opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The new instance is only used to deliver ACTION_STOP.
        AlarmAudioService service = Robolectric.buildService(AlarmAudioService.class).create().get();
        service.onStartCommand(new Intent(AlarmAudioService.ACTION_STOP), 0, 1);
    }

    /**
     * Sets ACTION_START on the caller's intent itself, then runs create and onStartCommand with
     * start id 1.
     */
    private ServiceController<AlarmAudioService> start(Intent intent) {
        intent.setAction(AlarmAudioService.ACTION_START);
        return Robolectric.buildService(AlarmAudioService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startPlaysThePlatoonSoundLoudAndInTheForegroundThenStopRestores() throws Exception {
        // A known starting volume of 2 lets the test check that stopping puts it back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        byte[] sound = {1, 2, 3, 4};
        // No sound is stored for platoon 7, so the service is expected to take platoon 9's sound
        // from the platoonIds list, skipping the blank entry. The data URI is decoded to a cache
        // file that is then played.
        CompanionPrefs.getPrefs(app).edit()
                .putFloat("alarm_volume", 0.5f)
                .putString("alarm_sound_uri_9", "data:audio/mpeg;base64," + Base64.encodeToString(sound, Base64.NO_WRAP))
                .commit();
        // The same Notification object must be used as the foreground notification, under the id
        // passed as notificationId.
        Notification callers = new Notification.Builder(app, "norrorix_mission_alarms_v5").build();

        ServiceController<AlarmAudioService> controller = start(new Intent()
                .putExtra("platoonId", "7").putExtra("platoonIds", "7, ,9")
                .putExtra("notificationId", 77).putExtra("notification", callers));

        assertTrue(AlarmAudioService.isAlarmPlaying());
        ShadowMediaPlayer player = shadowOf(players.get(0));
        File decoded = new File(app.getCacheDir(), "alarm_sound.mp3");
        assertArrayEquals(sound, Files.readAllBytes(decoded.toPath()));
        assertEquals(DataSource.toDataSource(decoded.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(players.get(0).isLooping());
        // The volume is the stream maximum times the stored fraction, rounded. For example, a
        // maximum of 7 gives round(3.5) = 4.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.5f),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(77, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertSame(callers, shadowOf(controller.get()).getLastForegroundNotification());

        // A second start while playing must not create another player.
        start(new Intent().putExtra("platoonId", "9"));
        assertEquals(1, players.size());

        // Stopping restores the alarm volume of 2 and stops the service.
        controller.get().onStartCommand(new Intent(AlarmAudioService.ACTION_STOP), 0, 2);
        assertFalse(AlarmAudioService.isAlarmPlaying());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void soundFallsBackToTheGlobalOneThenTheBundledSiren() {
        // With no sound stored for platoon 3, the global sound URI is used.
        CompanionPrefs.getPrefs(app).edit().putString("alarm_sound_uri", "file:///sdcard/gong.mp3").commit();
        start(new Intent().putExtra("platoonId", "3"));
        assertEquals(DataSource.toDataSource(app, Uri.parse("file:///sdcard/gong.mp3")), shadowOf(players.get(0)).getDataSource());

        // Stopped first so that the next start is not treated as already playing.
        Robolectric.buildService(AlarmAudioService.class).create().get()
                .onStartCommand(new Intent(AlarmAudioService.ACTION_STOP), 0, 1);
        // The value "default" selects the bundled siren resource. It plays on the second player
        // created, index 1.
        CompanionPrefs.getPrefs(app).edit().putString("alarm_sound_uri", "default").commit();
        start(new Intent());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://de.norrorix/" + R.raw.siren)),
                shadowOf(players.get(1)).getDataSource());
    }
}
