/*
 * Checks PushRelayBindings: which hub URLs, station ids, fingerprints, tokens and profile names it
 * accepts when saving a relay binding. It also checks how a verified revoke secret is attached to
 * profiles in "push_relay_profiles", and when that secret moves into the "push_relay_revocations"
 * queue. The last test sends that queue to a local NorroRixServerStub and shows that an entry
 * stays queued unless the hub answers with success.
 */
package de.norrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import de.norrorix.stubs.NorroRixServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRelayBindingsTest {
    /**
     * The fingerprint is shared with ServerJobsTest, so both tests bind against the same value.
     */
    private static final String FP = ServerJobsTest.FINGERPRINT;
    /**
     * 43 characters long, so it is kept as a revoke secret, unlike "too-short" below.
     */
    private static final String SECRET = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    private static final String HUB = "https://hub.example/relay";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stores the device token "fcm-1", the same token that each save call passes.
        CompanionPrefs.getPrefs(app).edit().putString("norrorix_fcm_token", "fcm-1").commit();
    }

    private JSONObject stored(String profile) throws Exception {
        return new JSONObject(CompanionPrefs.getPrefs(app).getString("push_relay_profiles", "{}")).optJSONObject(profile);
    }

    private JSONArray queue() throws Exception {
        return new JSONArray(CompanionPrefs.getPrefs(app).getString("push_relay_revocations", "[]"));
    }

    @Test
    public void hubOriginsMustBeHttpsOrLoopbackHttpInADebugBuild() throws Exception {
        // The hub URL is normalised before it is stored: scheme and host are lowercased, the
        // default port 443 is dropped and the trailing slash is removed.
        assertTrue(PushRelayBindings.save(app, "p", "st-1", "HTTPS://Hub.Example:443/relay/", "fcm-1", FP));
        assertEquals(HUB, stored("p").getString("hub"));
        // Each of these is rejected: plain http, user info, a query, a dot segment, and loopback
        // http in a build that is not debuggable.
        for (String bad : new String[] {"http://hub.example", "https://user@hub.example", "https://hub.example/?q=1",
                "https://hub.example/a/../b", "http://127.0.0.1:8080"}) {
            assertFalse(bad, PushRelayBindings.save(app, "q", "st-1", bad, "fcm-1", FP));
        }
        // The debug flag now allows http on loopback, but not on a private non-loopback address.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(PushRelayBindings.save(app, "q", "st-1", "http://127.0.0.1:8080", "fcm-1", FP));
        assertFalse(PushRelayBindings.save(app, "r", "st-1", "http://10.0.0.5", "fcm-1", FP));
    }

    @Test
    public void stationFingerprintAndTokenAreChecked() {
        // Rejects an uppercase station id, an uppercase fingerprint, an empty token and an empty
        // profile name, in that order.
        assertFalse(PushRelayBindings.save(app, "p", "St-1", HUB, "fcm-1", FP));
        assertFalse(PushRelayBindings.save(app, "p", "st-1", HUB, "fcm-1", FP.toUpperCase()));
        assertFalse(PushRelayBindings.save(app, "p", "st-1", HUB, "", FP));
        assertFalse(PushRelayBindings.save(app, "", "st-1", HUB, "fcm-1", FP));
    }

    @Test
    public void secretsCarryOverOnAnIdenticalSaveAndAreQueuedWhenTheBindingChanges() throws Exception {
        PushRelayBindings.save(app, "p", "st-1", HUB, "fcm-1", FP);
        PushRelayBindings.savePendingProof(app, "st-1", HUB, FP, SECRET);
        // Confirming the pending proof moves the secret onto the profile with the same station,
        // hub and fingerprint.
        PushRelayBindings.finishVerification(app, "st-1", HUB, FP, SECRET, true);
        assertEquals(SECRET, stored("p").getString("revokeSecret"));

        // Saving the same binding again keeps the proof and queues nothing.
        PushRelayBindings.save(app, "p", "st-1", HUB, "fcm-1", FP);
        assertTrue(PushRelayBindings.hasProof(app, "p"));
        assertEquals(0, queue().length());

        // Changing the station removes the proof from the profile and queues the old secret for
        // revocation.
        PushRelayBindings.save(app, "p", "st-2", HUB, "fcm-1", FP);
        assertFalse(PushRelayBindings.hasProof(app, "p"));
        assertEquals(SECRET, queue().getJSONObject(0).getString("secret"));
        // With that revocation still in the queue, saveAfterRevocations returns false for the new
        // station.
        assertFalse(PushRelayBindings.saveAfterRevocations(app, "p", "st-3", HUB, "fcm-1", FP));
    }

    @Test
    public void removeQueuesOnlyWhenNoOtherProfileHoldsTheBindingAndShortSecretsAreDropped() throws Exception {
        PushRelayBindings.save(app, "a", "st-1", HUB, "fcm-1", FP);
        PushRelayBindings.savePendingProof(app, "st-1", HUB, FP, SECRET);
        // Profile b is saved after the pending proof for the same binding, and it picks up that
        // proof.
        PushRelayBindings.save(app, "b", "st-1", HUB, "fcm-1", FP);
        assertTrue(PushRelayBindings.hasProof(app, "b"));

        // Profile b still holds the same binding, so removing a queues nothing; removing the last
        // holder queues one entry.
        PushRelayBindings.remove(app, "a");
        assertEquals(0, queue().length());
        PushRelayBindings.remove(app, "b");
        assertEquals(1, queue().length());

        // A secret this short is not queued even though no profile holds its binding.
        PushRelayBindings.savePendingProof(app, "st-1", HUB, FP, "too-short");
        assertEquals(1, queue().length());
    }

    @Test
    public void revocationsLeaveTheQueueOnlyAfterTheHubAnswers200() throws Exception {
        // The debug flag lets the stub's plain-http loopback URL count as a valid hub.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NorroRixServerStub hub = NorroRixServerStub.start();
        try {
            // A proof for no binding is queued at once; the hub does not know it and answers 404.
            PushRelayBindings.savePendingProof(app, "st-1", hub.url(), FP, SECRET);
            PushRelayBindings.flushRevocations(app);
            assertEquals(1, queue().length());
        } finally {
            hub.stop();
        }
        // Once the stub is stopped, the request cannot complete, and the entry still stays queued.
        PushRelayBindings.flushRevocations(app);
        assertEquals(1, queue().length());
    }
}
