package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsBridgeWithThePluginsAndLoadsTheLocalApp() {
        MainActivity activity = AppHost.start(null).get();

        for (String name : new String[] {"App", "AppLock", "ServerUrl", "Session", "AlarmPermissions",
                "AppConfig", "Calendar", "UsbSerial"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        String url = AppHost.loadedUrl(activity);
        System.out.println("MainActivity loaded " + url);
        assertEquals("http://localhost", url);
    }
}
