/*
 * Launches TabletAlarmActivity and checks that it brings MainActivity forward with
 * FLAG_ACTIVITY_SINGLE_TOP, starts AlarmAudioService with ACTION_START, and finishes itself, all
 * during setup.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabletAlarmActivityTest {
    @Test
    public void bringsTheAppForwardStartsTheSirenAndFinishes() {
        TabletAlarmActivity activity = Robolectric.buildActivity(TabletAlarmActivity.class).setup().get();

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // SINGLE_TOP reuses an existing MainActivity at the top of the stack instead of stacking a
        // new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        Intent siren = shadowOf(activity).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), siren.getComponent().getClassName());
        assertEquals(AlarmAudioService.ACTION_START, siren.getAction());
        assertTrue(activity.isFinishing());
    }
}
