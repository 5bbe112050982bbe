/*
 * Foreground service that plays a looping alarm sound with vibration, driven by ACTION_START and
 * ACTION_STOP intents. On start it posts a notification and goes foreground, then uses
 * AlarmAudioRouter to force speaker output and focus. It raises the alarm stream volume to a
 * stored fraction of the maximum and picks a sound: per-platoon preferences first, then a global
 * one, then a bundled siren. stopAlarm releases the player, vibration, routing and volume in turn,
 * then stops the service. sIsPlaying and sOriginalVolume are static, so they are shared by every
 * instance in the process.
 */
package de.norrorix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.File;
import java.io.FileOutputStream;

public class AlarmAudioService extends Service {
    private static final String TAG = "AlarmAudioService";
    private static final String CHANNEL_ID = "norrorix_alarm_audio_channel";
    private static final int NOTIFICATION_ID = 112233;
    
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";

    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    /**
     * Set only after playback and vibration have both started; cleared at the very start of
     * stopAlarm.
     */
    private static boolean sIsPlaying = false;
    /**
     * -1 means no volume has been saved. Otherwise it holds the alarm-stream level from before the
     * first start, and stopAlarm restores it.
     */
    private static int sOriginalVolume = -1;

    public static boolean isAlarmPlaying() {
        return sIsPlaying;
    }

    // Notification id used for the foreground service
    private int mNotificationId = NOTIFICATION_ID;
    private boolean mCustomNotification = false;
    private AlarmAudioRouter mAudioRouter;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                startAlarm(intent);
            } else if (ACTION_STOP.equals(action)) {
                stopAlarm();
            }
        }
        // The system does not recreate the service after killing it, so a killed alarm stays
        // silent.
        return START_NOT_STICKY;
    }

    private void startAlarm(Intent intent) {
        // Repeated start intents are ignored while an alarm plays, so the running player and the
        // saved volume are kept.
        if (sIsPlaying) return;

        int customNotificationId = intent.getIntExtra("notificationId", NOTIFICATION_ID);
        Notification customNotification = null;
        try {
            // Any failure while reading the extra is treated as an absent notification.
            customNotification = intent.getParcelableExtra("notification");
        } catch (Exception e) {
            // Fall back to the default notification below
        }
        
        // The caller's notification id is used only together with the caller's notification.
        // Otherwise the fixed id and a generated low-priority notification are used.
        if (customNotification != null) {
            mNotificationId = customNotificationId;
        } else {
            mNotificationId = NOTIFICATION_ID;
            customNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("NorroRix Alarmton")
                    .setContentText("Wiedergabe aktiv...")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .build();
        }

        // Start Foreground with the specifically matched notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Going foreground happens before any audio work. If setup below throws, stopAlarm
            // still has a foreground state to drop.
            ServiceCompat.startForeground(this, mNotificationId, customNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(mNotificationId, customNotification);
        }

        try {
            if (mAudioRouter == null) {
                mAudioRouter = new AlarmAudioRouter(this);
            }
            mAudioRouter.forceSpeakerphoneOn();

            // Set alarm stream volume to the configured fraction of its maximum
            AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Saved only when nothing is stored yet, so a restart before a stop cannot record
                // the raised volume as the original.
                if (sOriginalVolume == -1) {
                    sOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                }
                SharedPreferences prefs = getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE);
                float vol = prefs.getFloat("alarm_volume", 1.0f);
                // The stored fraction scales the stream maximum, and the flag 0 shows no volume
                // UI. Example: maximum 7 and fraction 0.5 give Math.round(3.5) = 4; the default
                // 1.0 gives 7.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * vol),
                    0
                );
            }

            mMediaPlayer = new MediaPlayer();
            
            SharedPreferences prefs = getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE);
            
            String platoonId = intent.getStringExtra("platoonId");
            String soundUri = null;

            boolean foundSound = false;
            // Lookup order: the single platoonId key, then each entry of the comma list
            // platoonIds, then the global alarm_sound_uri. Example: "a, ,b" checks
            // alarm_sound_uri_a, skips the blank entry, then checks alarm_sound_uri_b. The first
            // non-empty value wins.
            if (platoonId != null && !platoonId.trim().isEmpty()) {
                soundUri = prefs.getString("alarm_sound_uri_" + platoonId.trim(), null);
                if (soundUri != null && !soundUri.isEmpty()) {
                    foundSound = true;
                }
            }

            if (!foundSound) {
                String extraPlatoonIds = intent.getStringExtra("platoonIds");
                if (extraPlatoonIds != null && !extraPlatoonIds.trim().isEmpty()) {
                    String[] pids = extraPlatoonIds.split(",");
                    for (String pid : pids) {
                        pid = pid.trim();
                        if (pid.isEmpty()) continue;
                        String customUri = prefs.getString("alarm_sound_uri_" + pid, null);
                        if (customUri != null && !customUri.isEmpty()) {
                            soundUri = customUri;
                            foundSound = true;
                            break;
                        }
                    }
                }
            }

            if (!foundSound) {
                soundUri = prefs.getString("alarm_sound_uri", null);
            }

            // Null, blank or the literal "default" falls through to the bundled siren resource.
            if (soundUri != null && !soundUri.trim().isEmpty() && !"default".equals(soundUri)) {
                if (soundUri.startsWith("data:")) {
                    // Everything after the first comma is decoded as Base64. Invalid Base64
                    // throws, and the catch below stops the alarm. Each alarm overwrites the same
                    // cache file.
                    int commaIndex = soundUri.indexOf(",");
                    if (commaIndex != -1) {
                        String base64Data = soundUri.substring(commaIndex + 1);
                        byte[] decoded = Base64.decode(base64Data, Base64.DEFAULT);
                        File tempFile = new File(getCacheDir(), "alarm_sound.mp3");
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(decoded);
                        }
                        mMediaPlayer.setDataSource(tempFile.getAbsolutePath());
                    } else {
                        mMediaPlayer.setDataSource(soundUri);
                    }
                } else if (soundUri.startsWith("content://") || soundUri.startsWith("file://") || soundUri.startsWith("android.resource://")) {
                    mMediaPlayer.setDataSource(this, Uri.parse(soundUri));
                } else {
                    // A bare name is first looked up as a raw resource. getIdentifier returns 0
                    // when none exists, and the name is then parsed as a URI.
                    int resId = getResources().getIdentifier(soundUri, "raw", getPackageName());
                    if (resId != 0) {
                        Uri resUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                        mMediaPlayer.setDataSource(this, resUri);
                    } else {
                        mMediaPlayer.setDataSource(this, Uri.parse(soundUri));
                    }
                }
            } else {
                Uri fallback = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.siren);
                mMediaPlayer.setDataSource(this, fallback);
            }

            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

            // Per-player speaker routing (API 28+)
            mAudioRouter.routeToSpeaker(mMediaPlayer);

            mMediaPlayer.setLooping(true);
            // Runs synchronously. An unreadable source throws here and leads to stopAlarm.
            mMediaPlayer.prepare();
            mMediaPlayer.start();

            // Start Vibration
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator != null && mVibrator.hasVibrator()) {
                // The array alternates a delay with 500 ms on and off periods. Repeat index 0
                // loops it until cancel(). Because the array ends on a 500 ms pulse and restarts
                // with a zero delay, the last and first pulses join into one 1000 ms pulse on each
                // loop.
                long[] pattern = {0, 500, 500, 500, 500, 500};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    mVibrator.vibrate(pattern, 0);
                }
            }
            sIsPlaying = true;

        } catch (Exception e) {
            Log.e(TAG, "Error playing alarm sound", e);
            // Any setup failure undoes the partial work and ends the service. The player, router
            // and volume are each checked before being released.
            stopAlarm();
        }
    }

    private void stopAlarm() {
        sIsPlaying = false;
        if (mMediaPlayer != null) {
            // stop() is called only on a playing player; release() runs in both cases.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        
        // Restore audio routing via AlarmAudioRouter
        if (mAudioRouter != null) {
            mAudioRouter.resetAudioRoute();
        }

        // Restore original system volume
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Nothing is restored when no original was saved. Resetting to -1 lets the next start
        // capture a fresh value.
        if (audioManager != null && sOriginalVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, sOriginalVolume, 0);
            sOriginalVolume = -1;
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Alarm Audio Service",
                    NotificationManager.IMPORTANCE_LOW  // LOW: no sound/vibration for background channel
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stop the alarm if the app task is removed from recents
        stopAlarm();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // stopAlarm already resets the router, so release() below repeats only the routing and
        // mode reset.
        stopAlarm();
        if (mAudioRouter != null) {
            mAudioRouter.release();
            mAudioRouter = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
