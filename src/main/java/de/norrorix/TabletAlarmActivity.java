package de.norrorix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Trampoline Activity that brings the App to the front and starts the alarm audio.
 */
public class TabletAlarmActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Wake screen and show over lockscreen
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new instance.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);

        // Explicitly trigger the audio service as well
        Intent audioIntent = new Intent(this, AlarmAudioService.class);
        audioIntent.setAction("ACTION_START");
        // Goes through startForegroundService because the app may be in the background when the
        // alarm fires.
        ContextCompat.startForegroundService(this, audioIntent);

        // Finishing immediately leaves no trampoline entry in the back stack.
        finish(); // Close this trampoline activity
    }
}
