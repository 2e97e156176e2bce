/*
 * Covers SDK initialisation: the token, tags and uuids requests, the cached uuids used when the
 * server is gone, the error sent to the listener when init fails, and the retry after a stale
 * token gets 401. A dead server here is a URL to a local port that was free a moment ago and has
 * been closed again.
 */
package com.welbezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.welbezo.SdkHarness;
import com.welbezo.WelbeZoApplication;
import com.welbezo.service.api.oauth.OAuthManager;

import org.junit.Test;

import java.net.ServerSocket;

public class InitTest extends SdkHarness {

    private static String deadServer() throws Exception {
        // Binding port 0 takes a free port; closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void storeToken(String token) {
        // commit writes synchronously, so the token is stored before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(OAuthManager.OAUTH_TOKEN_SHARED_PREFERENCE, "{\"access_token\":\"" + token + "\"}").commit();
    }

    @Test
    public void initGetsTokenTagsAndUuidsAndFallsBackToTheCachedUuids() throws Exception {
        startForeground();
        assertFalse(server.received("/oauth/client").isEmpty());
        assertEquals(1, server.received("/tags").size());
        assertEquals(1, server.received("/uuids").size());
        // The fixture's two tags end up in the service.
        assertEquals(2, syviBex().getTagsList().size());

        newProcess(deadServer());
        // Stopping the region first means the check below passes only if the new start ranges it
        // again from the cached uuids.
        IBeaconApplication.getIBeaconManager(app).stopRangingBeaconsInRegion(new Region(UUID, UUID, null, null));
        startForeground();
        assertEquals(new Region(UUID, UUID, null, null), IBeaconApplication.getIBeaconManager(app).getRangedRegions().iterator().next());
    }

    @Test
    public void initFailureWithNothingCachedReachesTheListener() throws Exception {
        // Only a token is stored before init runs against the dead server.
        storeToken("kept-from-an-earlier-run");
        newProcess(deadServer());
        manager.setForegroundMode(true);
        assertTrue(await(() -> errors.contains(WelbeZoApplication.INIT_NETWORK_UNREACHABLE)));
        // The exception at the same index as the error code is the one that came with it.
        assertTrue(exceptions.get(errors.indexOf(WelbeZoApplication.INIT_NETWORK_UNREACHABLE)) instanceof InitException);
        assertFalse(manager.isInForeground());
    }

    @Test
    public void staleTokenGets401ThenANewTokenAndTheRequestIsRetried() {
        storeToken("stale");
        manager.sendGenericUserProfile("{\"age\":30}");
        // Two metrics posts and one token request: the stale token is refused, a new one fetched,
        // and the post sent again.
        assertTrue(await(() -> server.received("/metrics").size() == 2));
        assertEquals(1, server.received("/oauth/client").size());
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(OAuthManager.OAUTH_TOKEN_SHARED_PREFERENCE, null);
        assertNotEquals("{\"access_token\":\"stale\"}", stored);
        // The staging key is gone once the new token is stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(OAuthManager.OAUTH_TOKEN_STAGING_SHARED_PREFERENCE));
    }
}
