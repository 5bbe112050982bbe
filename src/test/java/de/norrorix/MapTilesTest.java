/*
 * Checks the map tile path end to end against a stub tile server. A background prefetch writes one
 * zoom-15 tile into the app's cache directory. Then the activity's WebView client answers a local
 * zoom-16 tile URL by fetching it once through the server, and answers a repeat request without
 * fetching again. The stub's served-tile counter is the evidence for each step, so setUp must
 * point the stored target URL at the stub before any request.
 */
package de.norrorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import de.norrorix.stubs.NorroRixServerStub;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test class runs in a JVM of its own, so no other test's prefetch work is queued ahead. */
@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {
    private NorroRixServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = NorroRixServerStub.start();
        app = RuntimeEnvironment.getApplication();
        CompanionPrefs.setTargetUrl(app, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapTilesArePrefetchedAndServedThroughTheProxyThenFromCache() throws Exception {
        int[] tile = TabletLocationService.latLngToTileXY(52.625, 10.08, 15);
        File prefetched = new File(app.getCacheDir(), "map_tiles/tile.openstreetmap.org/15/" + tile[0] + "/" + tile[1] + ".png");
        TabletLocationService.prefetchAreaTilesAsync(app, 52.625, 10.08, 15, 15, 0);
        // The prefetch runs asynchronously, so the test polls for the file instead of asserting
        // right away.
        AppHost.await(prefetched::exists);
        assertEquals(1, server.tilesServed());

        MainActivity activity = AppHost.start(null).get();
        WebViewClient client = shadowOf(AppHost.webView(activity)).getWebViewClient();
        // Doubling both indices gives the top-left of the four zoom-16 tiles covering the
        // prefetched zoom-15 tile, e.g. zoom-15 tile (10, 20) becomes (20, 40).
        String url = "http://localhost/api/map/tiles/16/" + (tile[0] * 2) + "/" + (tile[1] * 2) + ".png";
        WebResourceResponse first = client.shouldInterceptRequest(AppHost.webView(activity), AppHost.request(url));
        assertEquals(200, first.getStatusCode());
        assertEquals("image/png", first.getMimeType());
        assertEquals(2, server.tilesServed());
        byte[] fetched = first.getData().readAllBytes();

        // Same URL again: the bytes match and the counter stays at 2, so this answer comes from
        // the cache.
        WebResourceResponse second = client.shouldInterceptRequest(AppHost.webView(activity), AppHost.request(url));
        assertArrayEquals(fetched, second.getData().readAllBytes());
        assertEquals(2, server.tilesServed());
    }
}
