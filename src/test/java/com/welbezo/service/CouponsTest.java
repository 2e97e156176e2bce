/*
 * Drives coupon and content flows end to end: ranging beacons makes the SDK request their contents
 * from the stub server, triggers deliver coupons by broadcast, and coupon actions are posted as
 * metrics. Failed posts are kept in EventsDb and resent on a later mode change, and a local
 * HttpServer that refuses everything but the token endpoint checks what happens when the retry
 * with a new token is refused too. The last tests compare content going to the listener in
 * foreground with a broadcast in background, and how API mode reports ranged beacons.
 */
package com.welbezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.syvibex.IBeacon;
import com.welbezo.SdkHarness;
import com.welbezo.WelbeZoApplication;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.db.EventsDb;
import com.welbezo.stubs.StubServer;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CouponsTest extends SdkHarness {

    private Intent broadcast(String suffix) {
        // Returns the first recorded broadcast whose action is the package name plus the suffix,
        // or null if none has arrived.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(app.getPackageName() + suffix)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void newBeaconsGetCouponsAndATriggerDeliversOneAndPostsSent() {
        manager.setCouponEnabled(true);
        startForeground();
        // Both beacons come in one report, so a single contents request is expected to list them
        // together.
        range(1, NEAR, 2, FAR);
        awaitServerInfo(1);
        String query = server.received("beacons/contents").get(0).path;
        // Beacons are indexed in the query: minor 1 at index 0, minor 2 at index 1.
        assertTrue(query.contains("beacons[0][minor]=1") && query.contains("beacons[1][minor]=2"));

        // This second ranging, made after the server info is applied, is the one expected to fire
        // coupon 101's trigger.
        range(1, NEAR);
        assertTrue(await(() -> couponDelivered(101)));
        assertTrue(await(() -> posted("/metrics", "\"couponid\":101", "\"couponaction\":\"sent\"", "\"triggerid\":1")));
        // No such broadcast is expected because API content was not enabled in this test.
        assertEquals(null, broadcast(".content.ibeacons"));

        // A beacon past its delay has its coupons fetched again.
        info(2).setLastSeenTime(System.currentTimeMillis() - 31000);
        range(2, FAR);
        assertTrue(await(() -> server.received("beacons/contents").size() == 2));
        String again = server.received("beacons/contents").get(1).path;
        // The second query must hold beacon 2 at index 0 and nothing at index 1.
        assertTrue(again.contains("beacons[0][minor]=2") && !again.contains("beacons[1]"));
    }

    @Test
    public void fetchCouponsForBeaconsStoresTheirCouponsAndTriggers() {
        startForeground();
        range(1, NEAR);
        // Without setCouponEnabled, ranging alone sends no contents request within 300 ms.
        host.idle(300);
        assertTrue(server.received("beacons/contents").isEmpty());

        // Beacon 2 has never been ranged here.
        manager.fetchCouponsForBeacons(Arrays.asList(beacon(2, FAR)));
        assertTrue(await(() -> server.received("beacons/contents").size() == 1));
        host.idle(300);

        // An explicit fetch fills beacon 1's info, after which a ranging still delivers coupon 101
        // although coupons were never enabled.
        manager.fetchCouponsForBeacons(Arrays.asList(beacon(1, NEAR)));
        awaitServerInfo(1);
        range(1, NEAR);
        assertTrue(await(() -> couponDelivered(101)));
    }

    @Test
    public void deletedCouponIsNoLongerDelivered() {
        manager.setCouponEnabled(true);
        startForeground();
        range(1, NEAR);
        awaitServerInfo(1);
        manager.deleteCoupon(101);
        // Runs the tasks the deletion queued before ranging again.
        host.idle(0);
        range(1, NEAR);
        // Two rangings, as in the first test, would deliver 101 if it were still stored.
        range(1, NEAR);
        assertFalse(couponDelivered(101));
    }

    @Test
    public void openedAndTappedArePostedWithTheNearestBeaconAndFailedPostsAreResent() throws Exception {
        startForeground();
        range(1, NEAR);
        manager.markAsOpened(101);
        // The opened post carries the major and minor of beacon 1, the one ranged at NEAR.
        assertTrue(await(() -> posted("/metrics", "\"couponid\":101", "\"couponaction\":\"opened\"", "\"major\":1,\"minor\":1")));

        String baseUrl = server.getBaseUrl();
        // With the server stopped the tapped post fails and is kept as one event; 3 is the code
        // tapped events get, as RulesTest's round trip also shows.
        server.stop();
        manager.markAsTapped(102);
        EventsDb events = new EventsDb(app);
        assertTrue(await(() -> events.getAllEvents().size() == 1));
        assertEquals(3, events.getAllEvents().get(0).getEvent());

        // Restarted on the same port, parsed from the text after the last colon of the base URL,
        // so the address the SDK already uses reaches it.
        server = new StubServer(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)), new File("stubs/server/data.json"));
        // Leaving foreground is what makes the SDK resend the stored events; the table empties
        // once they are posted.
        manager.setForegroundMode(false);
        assertTrue(await(() -> events.getAllEvents().isEmpty()));
        assertTrue(posted("/metrics", "\"eventLog\"", "\"mContentid\":102"));
    }

    @Test
    public void metricsRefusedAgainWithANewTokenAreSavedForLater() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<String>();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            boolean token = exchange.getRequestURI().getPath().equals("/oauth/client");
            // Only the token path succeeds; every other path gets 401 with an empty JSON body.
            byte[] body = (token ? "{\"access_token\":\"t\",\"token_type\":\"bearer\"}" : "{}").getBytes();
            exchange.sendResponseHeaders(token ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            newProcess("http://127.0.0.1:" + refusing.getAddress().getPort());
            manager.markAsTapped(102);
            EventsDb events = new EventsDb(app);
            assertTrue(await(() -> events.getAllEvents().size() == 1));
            host.idle(500);
            // Exactly two metrics requests: the first refused, one more after a fresh token also
            // refused, after which the event stays stored.
            assertEquals(2, paths.stream().filter(path -> path.endsWith("/metrics")).count());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void contentGoesToTheListenerInForegroundAndIsBroadcastInBackground() {
        startForeground();
        manager.fetchContentForBeacons(Arrays.asList(beacon(1, NEAR), beacon(2, FAR)));
        assertTrue(await(() -> !contents.isEmpty()));
        // Beacons 1 and 2 together give four items, coupon 101 first.
        assertEquals(4, contents.get(0).size());
        assertEquals(101, ((Coupon) contents.get(0).get(0)).couponId);

        manager.setForegroundMode(false);
        manager.fetchContentForBeacons(Arrays.asList(beacon(2, FAR)));
        assertTrue(await(() -> broadcast(".content") != null));
        ArrayList<Coupon> content = broadcast(".content").getParcelableArrayListExtra(WelbeZoApplication.EXTRA_CONTENT);
        // Beacon 2 alone gives coupons 102, 103 and 104, in that order.
        assertEquals(Arrays.asList(102L, 103L, 104L), Arrays.asList(content.get(0).couponId, content.get(1).couponId, content.get(2).couponId));
        // The listener still holds only the foreground delivery, so background content went only
        // to the broadcast.
        assertEquals(1, contents.size());
    }

    @Test
    public void apiModeBroadcastsRangedBeaconsAndCallsTheListener() {
        manager.setAPIContentEnabled(true);
        startForeground();
        range(2, FAR);
        assertTrue(await(() -> broadcast(".content.ibeacons") != null));
        List<IBeacon> broadcastBeacons = broadcast(".content.ibeacons").getParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS);
        // The broadcast and the listener both get a list holding just beacon 2 as built at FAR.
        assertEquals(Arrays.asList(beacon(2, FAR)), broadcastBeacons);
        assertTrue(rangedToApp.contains(Arrays.asList(beacon(2, FAR))));
    }
}
