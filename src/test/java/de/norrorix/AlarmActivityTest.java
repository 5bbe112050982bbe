package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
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
        assertEquals("HAUPTSTR. 1, CELLE", ((TextView) activity.findViewById(R.id.tvAddress)).getText().toString());
        LinearLayout pills = activity.findViewById(R.id.containerAlarmgruppen);
        assertEquals(2, pills.getChildCount());
        assertEquals("ELW 1", ((TextView) pills.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svAlarmgruppen).getVisibility());

        AlarmActivity withoutAddress = launch(new Intent().putExtra("keyword", "TH"));
        assertEquals(View.GONE, withoutAddress.findViewById(R.id.tvAddress).getVisibility());
    }
}
