/*
 * Runs three end-to-end flows against the stub server: a region exit posts the visit timings, tag
 * triggers deliver coupons, and a beacon's proximity change is posted to the realtime endpoint.
 */
package com.welbezo.service;

import static org.junit.Assert.assertTrue;

import com.syvibex.Region;
import com.welbezo.SdkHarness;

import org.junit.Test;

import java.util.ArrayList;

public class VisitsTest extends SdkHarness {

    @Test
    public void regionExitPostsTheVisitTimings() {
        startForeground();
        range(1, NEAR);
        Region region = new Region(UUID, UUID, null, null);
        // The beacon service keeps reporting the region, now empty.
        assertTrue(host.waitUntil(() -> {
            syviBex().onBeaconsRangedInRegion(new ArrayList<>(), region);
            return posted("/metrics", "\"timings\":[{\"major\":1,\"minor\":1");
        }, 10000));
    }

    @Test
    public void tagEntryAndExitFireTheTagTriggers() {
        manager.setCouponEnabled(true);
        startForeground();
        range(2, FAR);
        awaitServerInfo(2);
        // A second ranging after the server info is applied; coupon 103 is expected first, then
        // 104 within 10 s.
        range(2, FAR);
        assertTrue(await(() -> couponDelivered(103)));
        assertTrue(host.waitUntil(() -> couponDelivered(104), 10000));
    }

    @Test
    public void realtimeBeaconPostsItsProximityChanges() {
        manager.setCouponEnabled(true);
        startForeground();
        range(1, NEAR);
        awaitServerInfo(1);
        // Moving beacon 1 to IMMEDIATE should post proximity 1 along with its uuid, major and
        // minor.
        range(1, IMMEDIATE);
        assertTrue(await(() -> posted("/realtime", "\"proximity\":1,")));
        assertTrue(posted("/realtime", "\"major\":1,\"minor\":1,\"uuid\":\"" + UUID + "\""));
    }
}
