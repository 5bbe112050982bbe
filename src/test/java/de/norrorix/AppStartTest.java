package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.norrorix.stubs.NorroRixServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsBridgeWithThePluginsAndLoadsTheLocalApp() throws Exception {
        NorroRixServerStub server = NorroRixServerStub.start();
        CompanionPrefs.setTargetUrl(RuntimeEnvironment.getApplication(), server.url());
        MainActivity activity = AppHost.start(null).get();

        for (String name : new String[] {"App", "AppLock", "ServerUrl", "Session", "AlarmPermissions",
                "AppConfig", "Calendar", "UsbSerial"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        String url = AppHost.loadedUrl(activity);
        System.out.println("MainActivity loaded " + url + " (server: " + server.url() + ")");
        // Even with a target URL stored, the first page comes from the local app.
        assertEquals("http://localhost", url);
        server.stop();
    }
}
