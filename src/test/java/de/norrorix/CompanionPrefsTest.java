/*
 * Exercises CompanionPrefs' static helpers: normalizing base URLs, extracting tenants, scoping
 * token keys, and the app-lock secret and settings. Within a test, values written earlier stay
 * visible to later calls, and several assertions depend on that order.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanionPrefsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void baseUrlsAreNormalizedToTheApiOriginOrKeptAsTheyAre() {
        // Trims spaces, drops the path and query, adds https, and swaps the tenant label "bw" for
        // "api" under dispatch.example.
        assertEquals("https://api.dispatch.example", CompanionPrefs.normalizeBaseUrl(" bw.dispatch.example/login?x=1 "));
        // A non-default port is kept and "api." is added.
        assertEquals("https://api.dispatch.example:8443", CompanionPrefs.normalizeBaseUrl("https://dispatch.example:8443"));
        // The default port 80 is dropped, and the result is expected with https.
        assertEquals("https://api.dispatch.example", CompanionPrefs.normalizeBaseUrl("http://api.dispatch.example:80"));
        // localhost keeps http and its port, and loses the path.
        assertEquals("http://localhost:3000", CompanionPrefs.normalizeBaseUrl("localhost:3000/companion"));
        // A bare IP address is given http.
        assertEquals("http://10.0.2.2", CompanionPrefs.normalizeBaseUrl("10.0.2.2"));
        // Other domains keep their host and get https.
        assertEquals("https://wache.example", CompanionPrefs.normalizeBaseUrl("wache.example"));
        assertNull(CompanionPrefs.normalizeBaseUrl("  "));
        // Blank input and a scheme with no host both give null.
        assertNull(CompanionPrefs.normalizeBaseUrl("https://"));
    }

    @Test
    public void tenantsComeFromTheQueryOrTheSubdomain() {
        // A tenant query parameter wins over the subdomain, and its value is lower-cased.
        assertEquals("ni", CompanionPrefs.extractTenant("x.dispatch.example?TENANT=NI"));
        assertEquals("bw", CompanionPrefs.extractTenant("https://bw.api.dispatch.example"));
        // Every label before dispatch.example forms the tenant, dots included.
        assertEquals("a.b", CompanionPrefs.extractTenant("a.b.dispatch.example"));
        assertNull(CompanionPrefs.extractTenant("https://www.dispatch.example"));
        assertNull(CompanionPrefs.extractTenant("https://api.dispatch.example"));
        // www, api and hosts outside dispatch.example yield no tenant.
        assertNull(CompanionPrefs.extractTenant("https://bw.other.example"));

        CompanionPrefs.setTargetUrl(app, "https://bw.dispatch.example");
        // The Capacitor server URL is the normalized origin with the tenant added as a query.
        assertEquals("https://api.dispatch.example?tenant=bw",
                CompanionPrefs.getCapacitorPrefs(app).getString(CompanionPrefs.CAP_SERVER_URL_KEY, null));
        // An unreadable URL leaves the stored URL and tenant as they were.
        CompanionPrefs.setTargetUrl(app, "::nonsense::");
        assertEquals("https://api.dispatch.example", CompanionPrefs.getTargetUrl(app));
        assertEquals("bw", CompanionPrefs.getTenant(app));
    }

    @Test
    public void tokensAreScopedByHostPortAndTenantWithFallbacks() {
        // The key shape is norrorix_auth_ followed by the normalized host, then the port if it is
        // not the default, then the lower-cased tenant. Blank input leaves only the prefix.
        assertEquals("norrorix_auth_api.dispatch.example_bw", CompanionPrefs.getAuthTokenKey("bw.dispatch.example", "BW"));
        assertEquals("norrorix_auth_api.dispatch.example_8443_bw", CompanionPrefs.getAuthTokenKey("bw.dispatch.example:8443", "bw"));
        assertEquals("norrorix_auth_localhost_3000", CompanionPrefs.getAuthTokenKey("localhost:3000"));
        assertEquals("norrorix_auth", CompanionPrefs.getAuthTokenKey(" "));

        CompanionPrefs.setTenant(app, "bw");
        CompanionPrefs.saveAuthToken(app, "https://api.dispatch.example", "tok-bw");
        assertEquals("tok-bw", CompanionPrefs.getAuthToken(app, "https://api.dispatch.example"));
        // Saving a token also copies it into the Capacitor access-token key.
        assertEquals("tok-bw", CompanionPrefs.getCapacitorPrefs(app).getString(CompanionPrefs.CAP_ACCESS_TOKEN_KEY, null));
        CompanionPrefs.setTenant(app, "ni");
        // No token for this tenant: the legacy key answers.
        assertEquals("tok-bw", CompanionPrefs.getAuthToken(app, "https://api.dispatch.example"));
        // Saving under tenant ni must not replace bw's own token.
        CompanionPrefs.saveAuthToken(app, "https://api.dispatch.example", "tok-ni");
        CompanionPrefs.setTenant(app, "bw");
        assertEquals("tok-bw", CompanionPrefs.getAuthToken(app, "https://api.dispatch.example"));
    }

    @Test
    public void appLockSecretIsSaltedVerifiedAndClearedWithTheLock() {
        assertFalse(CompanionPrefs.verifyAppLockSecret(app, "1234"));
        // Storing the same PIN twice gives different stored hashes, so each hash depends on a
        // fresh salt.
        CompanionPrefs.setAppLockSecret(app, "1234");
        String firstHash = CompanionPrefs.getPrefs(app).getString(CompanionPrefs.APP_LOCK_SECRET_HASH_KEY, null);
        CompanionPrefs.setAppLockSecret(app, "1234");
        assertNotEquals(firstHash, CompanionPrefs.getPrefs(app).getString(CompanionPrefs.APP_LOCK_SECRET_HASH_KEY, null));
        assertTrue(CompanionPrefs.verifyAppLockSecret(app, "1234"));
        assertFalse(CompanionPrefs.verifyAppLockSecret(app, "4321"));
        // Setting a secret does not switch the lock on by itself.
        assertFalse(CompanionPrefs.isAppLockEnabled(app));

        CompanionPrefs.setAppLockEnabled(app, true);
        CompanionPrefs.setAppLockTimeoutSeconds(app, -5);
        // Clearing removes the secret and the enabled flag, and the timeout reads 0 afterwards.
        CompanionPrefs.clearAppLock(app);
        assertFalse(CompanionPrefs.hasAppLockSecret(app));
        assertFalse(CompanionPrefs.isAppLockEnabled(app));
        assertEquals(0, CompanionPrefs.getAppLockTimeoutSeconds(app));
    }
}
