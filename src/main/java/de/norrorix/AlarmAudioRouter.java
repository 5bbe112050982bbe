/*
 * Sends alarm playback out of the built-in speaker and holds exclusive transient audio focus while
 * it plays. forceSpeakerphoneOn sets the mode, requests focus and routes output to the speaker.
 * routeToSpeaker tags a single MediaPlayer as alarm audio and, on API 28 and up, points it at the
 * speaker. resetAudioRoute undoes forceSpeakerphoneOn. The focus request or legacy listener is
 * kept in a field between these calls, so abandoning focus works on the same object that was used
 * to request it.
 */
package de.norrorix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

/**
 * Routes alarm audio to the built-in speaker and manages audio focus.
 */
public class AlarmAudioRouter {

    private static final String TAG = "AlarmAudioRouter";

    /** Minimum API level for this class. */
    public static final int MIN_SDK = 24;

    /**
     * Comes from getSystemService and may be null; each public method then returns at once and
     * does nothing.
     */
    private final AudioManager mAudioManager;
    /**
     * Built lazily on API 26 and up, reused by later forceSpeakerphoneOn calls, and cleared in
     * resetAudioRoute after focus is abandoned, so the next request builds a fresh one.
     */
    private AudioFocusRequest mFocusRequest;
    /**
     * Used only below API 26, where mFocusRequest stays null. It is kept so that abandonAudioFocus
     * receives the same listener instance that was registered.
     */
    private AudioManager.OnAudioFocusChangeListener mLegacyFocusListener;

    public AlarmAudioRouter(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Sets alarm audio attributes on the player and routes it to the built-in speaker
     * via setPreferredDevice (API 28+).
     *
     * @param player the MediaPlayer to route
     */
    public void routeToSpeaker(MediaPlayer player) {
        if (player == null || mAudioManager == null) return;

        // The attributes must reach the player before prepare(), while it is still idle or
        // initialized. Callers therefore run this before preparing.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        player.setAudioAttributes(attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AudioDeviceInfo builtInSpeaker = null;
            // Takes the first output whose type is built-in speaker; any later ones are ignored.
            for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    builtInSpeaker = device;
                    break;
                }
            }
            if (builtInSpeaker != null) {
                player.setPreferredDevice(builtInSpeaker);
                Log.d(TAG, "Routed MediaPlayer to built-in speaker via setPreferredDevice");
                // Returning here skips the fallback log below.
                return;
            }
        }
        // Also reached on API 28 and up when no built-in speaker output is listed.
        Log.d(TAG, "Per-player speaker routing unavailable below API 28");
    }

    /**
     * Force speakerphone on by:
     * 1. Setting MODE_NORMAL
     * 2. Requesting exclusive transient audio focus with USAGE_ALARM attributes
     * 3. Routing communication output to the built-in speaker (API 31+)
     */
    public void forceSpeakerphoneOn() {
        if (mAudioManager == null) return;

        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        // AudioFocusRequest (API 26+); legacy OnAudioFocusChangeListener fallback.
        if (mFocusRequest == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without an audio focus request, other apps keep playing; the exclusive transient
            // gain asks them to stay silent until focus is abandoned.
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setOnAudioFocusChangeListener(focusChange -> {
                        Log.d(TAG, "Audio focus changed: " + focusChange);
                    })
                    .build();
        }

        // Stays null below API 26, so those devices take the legacy branch with the stream-based
        // request.
        if (mFocusRequest != null) {
            int result = mAudioManager.requestAudioFocus(mFocusRequest);
            Log.d(TAG, "Audio focus requested via AudioFocusRequest: "
                    + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "GRANTED" : "DENIED"));
        } else {
            if (mLegacyFocusListener == null) {
                mLegacyFocusListener = focusChange -> Log.d(TAG, "Audio focus changed via callback: " + focusChange);
            }
            mAudioManager.requestAudioFocus(
                    mLegacyFocusListener,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }

        // On API 31 and up, setCommunicationDevice replaces the speakerphone flag. Its boolean
        // result is not checked. If no built-in speaker is listed, routing stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    mAudioManager.setCommunicationDevice(device);
                    Log.d(TAG, "Routed communication to built-in speaker via setCommunicationDevice");
                    break;
                }
            }
        } else {
            mAudioManager.setSpeakerphoneOn(true);
        }

        Log.d(TAG, "forceSpeakerphoneOn completed (MODE_NORMAL + focus request)");
    }

    /**
     * Restore audio routing and abandon audio focus.
     */
    public void resetAudioRoute() {
        if (mAudioManager == null) return;

        // Only one of the two focus objects is ever set on a given device, so at most one abandon
        // call runs. Nulling the field afterwards lets a repeat call skip straight to routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mFocusRequest != null) {
            int result = mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            Log.d(TAG, "Abandoned audio focus via AudioFocusRequest: " + result);
            mFocusRequest = null;
        } else if (mLegacyFocusListener != null) {
            mAudioManager.abandonAudioFocus(mLegacyFocusListener);
            mLegacyFocusListener = null;
        }

        // Uses the same API 31 split as forceSpeakerphoneOn, so the routing call made there is the
        // one undone here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mAudioManager.clearCommunicationDevice();
        } else {
            mAudioManager.setSpeakerphoneOn(false);
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        Log.d(TAG, "resetAudioRoute completed");
    }

    /** Full release — delegates to resetAudioRoute(). */
    public void release() {
        // A second call after resetAudioRoute finds both focus fields null, so it only clears
        // routing and sets the mode again.
        resetAudioRoute();
    }
}
