/*
 * Backs the "AppConfig" Capacitor plugin: persists alarm volume, timeout and per-id sound choices,
 * plays short alarm-stream previews, and lists known Wi-Fi SSIDs. A preview raises the alarm
 * stream to a level derived from a 0–1 fraction and routes a MediaPlayer to the speaker through a
 * lazily created AlarmAudioRouter. It stops on completion or after a fixed delay, whichever comes
 * first. The three fields are shared by all of these paths, and every ending path (completion,
 * timer, stop, error, destroy) goes through restoreAlarmVolume so the stream returns to its
 * earlier level. Getters return defaults when nothing was stored.
 */
package de.norrorix;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Exposed as "AppConfig". Settings live in the "NorroRixPrefs" preferences. At most one preview
 * player is held, and every new preview releases the previous one first.
 */
@CapacitorPlugin(name = "AppConfig")
public class AppConfigPlugin extends Plugin {
    /**
     * Compared by identity in completion and timer callbacks to tell whether they still own the
     * live preview. It is set to null after every release so a released player is not touched
     * again.
     */
    private MediaPlayer mPreviewPlayer;
    /**
     * Created on first use by any method that routes audio, then shared by all previews.
     * stopAlarmSound never creates it.
     */
    private AlarmAudioRouter mAudioRouter;
    // The alarm volume from before the first of overlapping previews, or -1 when none changed it.
    private int mOriginalAlarmVolume = -1;

    /**
     * The player is torn down first, then the volume is restored, and only then is the router
     * released and dropped.
     */
    @Override
    protected void handleOnDestroy() {
        if (mPreviewPlayer != null) {
            if (mPreviewPlayer.isPlaying()) {
                mPreviewPlayer.stop();
            }
            mPreviewPlayer.release();
            mPreviewPlayer = null;
        }
        restoreAlarmVolume();
        if (mAudioRouter != null) {
            mAudioRouter.release();
            mAudioRouter = null;
        }
    }

    @PluginMethod
    public void forceSpeakerphoneOn(PluginCall call) {
        try {
            // Created lazily so a router exists only once speaker routing is actually used.
            if (mAudioRouter == null) {
                mAudioRouter = new AlarmAudioRouter(getContext());
            }
            mAudioRouter.forceSpeakerphoneOn();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e("AppConfigPlugin", "forceSpeakerphoneOn failed", e);
            call.reject("forceSpeakerphoneOn failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void resetAudioRoute(PluginCall call) {
        try {
            // Stopping the preview first also restores the alarm volume before the route is reset.
            stopNativePreviewPlayer();
            if (mAudioRouter == null) {
                mAudioRouter = new AlarmAudioRouter(getContext());
            }
            mAudioRouter.resetAudioRoute();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e("AppConfigPlugin", "resetAudioRoute failed", e);
            call.reject("resetAudioRoute failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void stopAlarmSound(PluginCall call) {
        try {
            stopNativePreviewPlayer();
            // No router is created here, so if none exists yet, only the preview stop and volume
            // restore take effect.
            if (mAudioRouter != null) {
                mAudioRouter.resetAudioRoute();
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e("AppConfigPlugin", "stopAlarmSound failed", e);
            call.reject("stopAlarmSound failed: " + e.getMessage(), e);
        }
    }

    /**
     * Release errors are only logged. The field is cleared regardless, so a released player is
     * never reused, and the alarm volume from before the preview is restored.
     */
    private void stopNativePreviewPlayer() {
        if (mPreviewPlayer != null) {
            try {
                if (mPreviewPlayer.isPlaying()) {
                    mPreviewPlayer.stop();
                }
                mPreviewPlayer.release();
            } catch (Exception e) {
                Log.w("AppConfigPlugin", "Error stopping preview player", e);
            }
            mPreviewPlayer = null;
        }
        // Runs even with no player. This is harmless, because restoreAlarmVolume does nothing
        // while the saved value is -1.
        restoreAlarmVolume();
    }

    private void restoreAlarmVolume() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // -1 means no preview has changed the stream. Flags 0 set the level without requesting
        // volume UI. The sentinel is cleared even when AudioManager is null, so a stale value is
        // never applied later.
        if (audioManager != null && mOriginalAlarmVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, mOriginalAlarmVolume, 0);
        }
        mOriginalAlarmVolume = -1;
    }

    @PluginMethod
    public void setAlarmVolume(PluginCall call) {
        Double volume = call.getDouble("volume");
        if (volume == null) {
            call.reject("Must provide a volume between 0.0 and 1.0");
            return;
        }

        // Stored unchanged. previewAlarmSound later scales the stream maximum by it: 0.5 with a
        // maximum of 7 gives round(3.5) = 4.
        float volFloat = volume.floatValue();
        getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE)
            .edit().putFloat("alarm_volume", volFloat).apply();

        call.resolve();
    }

    @PluginMethod
    public void getAlarmVolume(PluginCall call) {
        // The 1.0f default means full alarm-stream volume when nothing was saved.
        float saved = getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE)
            .getFloat("alarm_volume", 1.0f);

        JSObject ret = new JSObject();
        ret.put("volume", saved);
        call.resolve(ret);
    }

    @PluginMethod
    public void setAlarmTimeout(PluginCall call) {
        // Stored as given. getAlarmTimeout returns 30 when this was never called.
        Integer timeout = call.getInt("timeout");
        if (timeout == null) {
            call.reject("Must provide a timeout in seconds");
            return;
        }

        getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE)
            .edit().putInt("alarm_timeout", timeout).apply();

        call.resolve();
    }

    @PluginMethod
    public void getAlarmTimeout(PluginCall call) {
        int saved = getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE)
            .getInt("alarm_timeout", 30);

        JSObject ret = new JSObject();
        ret.put("timeout", saved);
        call.resolve(ret);
    }

    @PluginMethod
    public void previewAlarmVolume(PluginCall call) {
        Double volume = call.getDouble("volume");
        if (volume == null) {
            call.reject("Must provide a volume");
            return;
        }

        float vol = volume.floatValue();

        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // Uses the fraction passed in this call, not the saved preference, and always
                // plays the bundled siren.
                int targetVolume = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * vol);

                // Releasing the previous player before replacing the field keeps at most one
                // player alive.
                if (mPreviewPlayer != null) {
                    if (mPreviewPlayer.isPlaying()) {
                        mPreviewPlayer.stop();
                    }
                    mPreviewPlayer.release();
                    mPreviewPlayer = null;
                }

                mPreviewPlayer = new MediaPlayer();
                mPreviewPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.siren));

                AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                mPreviewPlayer.setAudioAttributes(attr);

                // Force playback to the speaker through the shared AlarmAudioRouter
                if (mAudioRouter == null) {
                    mAudioRouter = new AlarmAudioRouter(getContext());
                }
                mAudioRouter.forceSpeakerphoneOn();
                mAudioRouter.routeToSpeaker(mPreviewPlayer);

                // The original volume is read before it is changed, unless an earlier preview
                // already did. Whichever ends first restores it: the completion listener or the
                // 1-second timer.
                if (mOriginalAlarmVolume == -1) mOriginalAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0);

                // Releases the finished player but clears the field only if it still holds that
                // player, so a newer preview started in the meantime is left alone.
                mPreviewPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    if (mPreviewPlayer == mp) mPreviewPlayer = null;

                    // Restore volume
                    restoreAlarmVolume();
                    mAudioRouter.resetAudioRoute();
                });

                // prepare runs synchronously. A failure here or in start reaches the catch, which
                // releases the player and restores the volume already changed above.
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();

                // Auto-stop after 1 second and restore volume
                MediaPlayer started = mPreviewPlayer;
                // The identity test runs before isPlaying, so a player already released by
                // completion is never queried.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The timer is a no-op once completion has released the player or a newer
                    // preview has replaced it.
                    if (mPreviewPlayer == started && started.isPlaying()) {
                        mPreviewPlayer.stop();
                        mPreviewPlayer.release();
                        mPreviewPlayer = null;

                        restoreAlarmVolume();
                        mAudioRouter.resetAudioRoute();
                    }
                }, 1000L);
            }

            // Resolves even when AudioManager is unavailable; in that case nothing was played and
            // the volume is untouched.
            call.resolve();
        } catch (Exception e) {
            // Cleanup on failure releases whatever player exists, restores the saved volume and
            // resets routing if a router was created.
            stopNativePreviewPlayer();
            if (mAudioRouter != null) mAudioRouter.resetAudioRoute();
            Log.e("AppConfigPlugin", "Error playing preview", e);
            call.reject("Error playing preview", e);
        }
    }

    @PluginMethod
    public void setAlarmSound(PluginCall call) {
        String soundUri = call.getString("soundUri");
        String platoonId = call.getString("platoonId");

        SharedPreferences prefs = getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE);
        // A non-empty id gives a per-id key, e.g. id "7" maps to "alarm_sound_uri_7". A null or
        // empty id uses the shared "alarm_sound_uri" key.
        String key = (platoonId != null && !platoonId.isEmpty()) ? "alarm_sound_uri_" + platoonId : "alarm_sound_uri";
        // A null or blank URI deletes the entry, so getAlarmSound then returns null for that key.
        if (soundUri == null || soundUri.trim().isEmpty()) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, soundUri).apply();
        }

        call.resolve();
    }

    @PluginMethod
    public void getAlarmSound(PluginCall call) {
        String platoonId = call.getString("platoonId");
        // Uses the same key rule as setAlarmSound. An absent entry yields null, which
        // previewAlarmSound treats like "default".
        String key = (platoonId != null && !platoonId.isEmpty()) ? "alarm_sound_uri_" + platoonId : "alarm_sound_uri";
        String soundUri = getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE)
            .getString(key, null);

        JSObject ret = new JSObject();
        ret.put("soundUri", soundUri);
        call.resolve(ret);
    }

    @PluginMethod
    public void previewAlarmSound(PluginCall call) {
        String soundUri = call.getString("soundUri");

        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            // Save original volume so we can restore it after preview, unless an earlier preview
            // already did
            if (audioManager != null) {
                // Unlike previewAlarmVolume, this preview scales by the saved fraction, with 1.0
                // when unset.
                float volume = getContext().getSharedPreferences("NorroRixPrefs", Context.MODE_PRIVATE)
                    .getFloat("alarm_volume", 1.0f);

                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                int targetVolume = Math.round(maxVolume * volume);

                // Overlapping previews keep the level saved by the first one, so restoring after
                // the last returns the stream to its true earlier level.
                if (mOriginalAlarmVolume == -1) mOriginalAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0);
            }

            // Ensure previous instance is gone
            if (mPreviewPlayer != null) {
                if (mPreviewPlayer.isPlaying()) {
                    mPreviewPlayer.stop();
                }
                mPreviewPlayer.release();
                mPreviewPlayer = null;
            }

            mPreviewPlayer = new MediaPlayer();

            // A missing, blank or "default" URI plays the bundled siren. The prefix checks are
            // ordered, so only strings matching none of them are treated as resource names.
            if (soundUri == null || soundUri.trim().isEmpty() || "default".equals(soundUri)) {
                Uri fallback = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.siren);
                mPreviewPlayer.setDataSource(getContext(), fallback);
            } else if (soundUri.startsWith("data:")) {
                // Inline data URI — write payload to cache file, play via file path
                int commaIdx = soundUri.indexOf(",");
                // A data URI without a comma is handed to the player as a plain path string.
                if (commaIdx != -1) {
                    // Everything after the first comma is decoded as Base64. Malformed input
                    // throws into the catch.
                    String b64 = soundUri.substring(commaIdx + 1);
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    // Each inline preview overwrites this fixed cache file, whatever the payload's
                    // actual format.
                    File cached = new File(getContext().getCacheDir(), "preview_sound.mp3");
                    try (FileOutputStream fos = new FileOutputStream(cached)) {
                        fos.write(bytes);
                    }
                    mPreviewPlayer.setDataSource(cached.getAbsolutePath());
                } else {
                    mPreviewPlayer.setDataSource(soundUri);
                }
            } else if (soundUri.startsWith("content://") || soundUri.startsWith("file://") || soundUri.startsWith("android.resource://")) {
                // These schemes need the Context-based overload to be resolved.
                mPreviewPlayer.setDataSource(getContext(), Uri.parse(soundUri));
            } else {
                // Any other string is looked up as a raw resource name. getIdentifier returns 0
                // when none exists, and the string is then tried as a URI.
                int resId = getContext().getResources().getIdentifier(soundUri, "raw", getContext().getPackageName());
                if (resId != 0) {
                    Uri fb = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resId);
                    mPreviewPlayer.setDataSource(getContext(), fb);
                } else {
                    mPreviewPlayer.setDataSource(getContext(), Uri.parse(soundUri));
                }
            }

            AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            mPreviewPlayer.setAudioAttributes(attr);

            // Force playback to the speaker through the shared AlarmAudioRouter
            if (mAudioRouter == null) {
                mAudioRouter = new AlarmAudioRouter(getContext());
            }
            mAudioRouter.forceSpeakerphoneOn();
            mAudioRouter.routeToSpeaker(mPreviewPlayer);

            // The player stays at full gain, so loudness is governed only by the stream level set
            // above.
            mPreviewPlayer.setVolume(1.0f, 1.0f);

            // Releases the player and clears the field only when it still holds this player, like
            // the volume preview.
            mPreviewPlayer.setOnCompletionListener(mp -> {
                mp.release();
                if (mPreviewPlayer == mp) mPreviewPlayer = null;
                restoreAlarmVolume();
                mAudioRouter.resetAudioRoute();
            });

            mPreviewPlayer.prepare();
            mPreviewPlayer.start();

            // Auto-stop after 3 seconds + restore volume, unless a newer preview replaced this one
            MediaPlayer started = mPreviewPlayer;
            // Fires after 3 s on the main looper and does nothing if completion or a newer preview
            // has already taken over the field.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (mPreviewPlayer == started && started.isPlaying()) {
                    mPreviewPlayer.stop();
                    mPreviewPlayer.release();
                    mPreviewPlayer = null;
                    restoreAlarmVolume();
                    mAudioRouter.resetAudioRoute();
                }
            }, 3000L);

            call.resolve();
        } catch (Exception e) {
            // Releases the half-built player and restores the alarm volume changed earlier in this
            // call.
            stopNativePreviewPlayer();
            if (mAudioRouter != null) mAudioRouter.resetAudioRoute();
            Log.e("AppConfigPlugin", "Error playing sound preview", e);
            call.reject("Error playing sound preview: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getSavedWifiNetworks(PluginCall call) {
        JSArray networks = new JSArray();
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // For API 28 and below, we can still get configured networks
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
                    if (configured != null) {
                        for (WifiConfiguration config : configured) {
                            if (config != null && config.SSID != null) {
                                // Strips one surrounding quote at each end, e.g. "\"Home\""
                                // becomes Home.
                                String ssid = config.SSID.replaceAll("^\"|\"$", "");
                                // Skips empty names and duplicates. The check rebuilds a list from
                                // the array each time.
                                if (!ssid.isEmpty() && !networks.toList().contains(ssid)) {
                                    networks.put(ssid);
                                }
                            }
                        }
                    }
                }
                
                // Also get current connection info
                WifiInfo currentWifi = wifiManager.getConnectionInfo();
                if (currentWifi != null && currentWifi.getSSID() != null) {
                    String ssid = currentWifi.getSSID().replaceAll("^\"|\"$", "");
                    // "<unknown ssid>" is the placeholder Android reports when the current SSID is
                    // not available.
                    if (!ssid.isEmpty() && !"<unknown ssid>".equals(ssid) && !networks.toList().contains(ssid)) {
                        networks.put(ssid);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged. Any names collected before the failure are still returned,
            // because resolve sits outside the try.
            Log.w("AppConfigPlugin", "Failed to retrieve wifi networks", e);
        }

        JSObject ret = new JSObject();
        ret.put("networks", networks);
        call.resolve(ret);
    }
}
