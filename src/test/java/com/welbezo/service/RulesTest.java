/*
 * Exercises the ContentManager's trigger rules without ranging, by feeding it coupons and triggers
 * parsed from JSON and calling its proximity and detection hooks by hand. Delivered coupons are
 * read from the harness's coupon broadcasts after idling the host. It also checks the dwell-time
 * sums TimingsMetrics computes and a round trip through EventsDb.
 */
package com.welbezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.welbezo.SdkHarness;
import com.welbezo.analytics.AnalyticsManager;
import com.welbezo.model.analytics.CouponMetrics;
import com.welbezo.model.analytics.Timing;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.web.Coupon;
import com.welbezo.model.web.Trigger;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.db.EventEntity;
import com.welbezo.service.db.EventsDb;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class RulesTest extends SdkHarness {

    /**
     * Expiry dates far on either side of now, so a coupon is valid or expired whenever the test
     * runs.
     */
    private static final String FUTURE = "2099-01-01T00:00:00+0000";
    private static final String PAST = "2001-01-01T00:00:00+0000";
    private final Gson gson = new Gson();
    private final Region region = new Region(UUID, UUID, null, null);

    private ContentManager contentManager;
    private AnalyticsManager analytics;

    private ContentManager contentManager() {
        // The service must be running before syviBex can return it; idling lets it start.
        app.startService(new Intent(app, SyviBex.class));
        host.idle(0);
        // Kept in a field because the dwell test feeds beacon timings through the same
        // AnalyticsManager the ContentManager uses.
        analytics = new AnalyticsManager(syviBex());
        return new ContentManager(syviBex(), analytics, WelbeZoWebService.getInstance(app));
    }

    private ArrayList<Coupon> coupon(long id, String name, String expires) {
        // Each helper returns a one-item mutable list, the form addCoupons and addTriggers take
        // here.
        return new ArrayList<Coupon>(Arrays.asList(gson.fromJson(
                "{\"id\":" + id + ",\"name\":\"" + name + "\",\"expires\":\"" + expires + "\"}", Coupon.class)));
    }

    private ArrayList<Trigger> trigger(int id, long couponId, int type, int value) {
        // Every trigger targets major 1, minor 1 of the test uuid, matching beacon(1, ...).
        return new ArrayList<Trigger>(Arrays.asList(gson.fromJson("{\"id\":" + id + ",\"couponId\":" + couponId
                + ",\"triggerEntity\":1,\"triggerType\":" + type + ",\"triggerValue\":" + value
                + ",\"beacon\":{\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":1}}", Trigger.class)));
    }

    private String lastCouponName() {
        // Idles first so broadcasts queued by the content manager reach the receiver; null when
        // nothing was delivered.
        host.idle(0);
        return coupons.isEmpty() ? null : coupons.get(coupons.size() - 1).name;
    }

    private int delivered() {
        host.idle(0);
        return coupons.size();
    }

    @Test
    public void eachTransitionTriggerFiresOnItsProximityChange() {
        ContentManager cm = contentManager();
        String[] names = {"entry", "exit", "far-near", "near-immediate", "immediate-near", "near-far"};
        // A trigger's type is the index of its name, e.g. type 2 goes with coupon 302, "far-near".
        for (int type = 0; type < names.length; type++) {
            cm.addCoupons(coupon(300 + type, names[type], FUTURE));
            cm.addTriggers(trigger(30 + type, 300 + type, type, 0));
        }
        IBeacon beacon = beacon(1, NEAR);
        IBeaconInfo info = new IBeaconInfo(region, 0);
        // Proximity steps: first sighting far, then near, immediate, near, far, unknown.
        int[] proximities = {3, 2, 1, 2, 3, 0};
        String[] fired = {"entry", "far-near", "near-immediate", "immediate-near", "near-far", "exit"};
        for (int step = 0; step < proximities.length; step++) {
            // The previous current proximity becomes the last one, so each call sees one
            // transition, e.g. step 1 goes from 3 to 2.
            info.setLastProximity(info.getCurrentProximity());
            info.setCurrentProximity(proximities[step]);
            cm.onBeaconChangedProximity(beacon, info);
            // Each step must fire exactly its own coupon: the name matches and the count grows by
            // one.
            assertEquals(fired[step], lastCouponName());
            assertEquals(step + 1, coupons.size());
        }
    }

    @Test
    public void dwellTimesCountTheTimeSpentInEachKnownProximity() {
        TimingsMetrics metrics = new TimingsMetrics(UUID);
        IBeacon beacon = beacon(1, NEAR);
        long t0 = 1700000000000L;
        // Readings at 0, 5, 10, 25 and 40 s with proximities 2, 2, 3, 0, 2 (near, near, far,
        // unknown, near).
        int[] proximities = {2, 2, 3, 0, 2};
        long[] seconds = {0, 5, 10, 25, 40};
        for (int i = 0; i < proximities.length; i++) {
            metrics.addTimingForBeacon(beacon, new Timing(proximities[i], new Date(t0 + seconds[i] * 1000)));
        }
        metrics.getBeaconTimingsForBeacon(1, 1).setTags(new ArrayList<Integer>(Arrays.asList(5)));
        // Five readings give four timings, so one of them is not stored as a timing of its own.
        assertEquals(4, metrics.getBeaconTimingsForBeacon(1, 1).getTimings().size());
        // The expected sums: near from 0 to 10 s is 10, far from 10 to 25 s is 15, total 25; the
        // unknown reading at 25 s ends the counted time.
        assertEquals(25, metrics.computeTotalDwellTimeForBeacon(beacon));
        assertEquals(10, metrics.computeDwellTimeForBeaconInProximity(beacon, 2));
        assertEquals(15, metrics.computeDwellTimeForBeaconInProximity(beacon, 3));
        // Tag 5 was set on this beacon's timings, so it sums to the same 25; tag 6 is on none and
        // gives 0.
        assertEquals(25, metrics.computeTotalDwellTimeForTag(5));
        assertEquals(0, metrics.computeTotalDwellTimeForTag(6));

        // A dwell trigger fires once the beacon's dwell time reaches its value.
        ContentManager cm = contentManager();
        IBeaconInfo info = new IBeaconInfo(region, 0);
        // Starts this beacon's timings in the analytics the content manager reads.
        analytics.updateBeaconsTimingsForRegion(region, Arrays.asList(beacon));
        cm.addCoupons(coupon(401, "after a minute", FUTURE));
        cm.addTriggers(trigger(41, 401, 6, 60));
        cm.onBeaconDetected(beacon, info);
        // Type 6 with value 60 does not fire on this first detection.
        assertEquals(null, lastCouponName());
        cm.addCoupons(coupon(402, "at once", FUTURE));
        cm.addTriggers(trigger(42, 402, 8, 0));
        cm.onBeaconDetected(beacon, info);
        // Type 8 with value 0 fires on the same detection.
        assertEquals("at once", lastCouponName());
    }

    @Test
    public void expiredCouponsAreReplacedOrDroppedAndValidOnesRefreshedInPlace() {
        ContentManager cm = contentManager();
        IBeacon beacon = beacon(1, NEAR);
        IBeaconInfo info = new IBeaconInfo(region, 0);
        // Near, with no last proximity set, so each call below is fed the same state.
        info.setCurrentProximity(2);

        cm.addCoupons(coupon(501, "first", FUTURE));
        cm.addTriggers(trigger(51, 501, 0, 0));
        cm.onBeaconChangedProximity(beacon, info);
        cm.addCoupons(coupon(501, "refreshed", FUTURE));
        // The same id comes again with a new name; the second call adds no delivery, so the count
        // stays 1.
        cm.onBeaconChangedProximity(beacon, info);
        assertEquals(1, delivered());

        cm.addCoupons(coupon(502, "old", PAST));
        // An expired coupon and a valid one share an id; the trigger delivers the valid one.
        cm.addCoupons(coupon(502, "new", FUTURE));
        cm.addTriggers(trigger(52, 502, 0, 0));
        cm.onBeaconChangedProximity(beacon, info);
        assertEquals("new", lastCouponName());

        cm.addCoupons(coupon(503, "expired", PAST));
        cm.addTriggers(trigger(53, 503, 0, 0));
        cm.onBeaconChangedProximity(beacon, info);
        // Coupon 503 exists only expired, so the count stays at the 2 from 501 and 502.
        assertEquals(2, delivered());
    }

    @Test
    public void eventsDatabaseRoundTrip() {
        EventsDb db = new EventsDb(app);
        CouponMetrics opened = new CouponMetrics(77, CouponMetrics.COUPON_OPENED, 1, 2, UUID);
        opened.setTriggerid(9);
        // createEvent returns the row id that deleteEvent takes later.
        long id = db.createEvent(opened);
        db.createEvent(new CouponMetrics(78, CouponMetrics.COUPON_TAPPED));

        ArrayList<EventEntity> events = db.getAllEvents();
        assertEquals(2, events.size());
        // Events come back in insertion order, the opened one first.
        assertEquals(id, events.get(0).getDbid());
        assertEquals(77, events.get(0).getContentid());
        // Opened is stored as 2 and tapped as 3.
        assertEquals(2, events.get(0).getEvent());
        assertEquals(9, events.get(0).getTriggerid());
        // Dates are compared in whole seconds.
        assertEquals(opened.getDate().getTime() / 1000, events.get(0).getDate().getTime() / 1000);
        CouponMetrics back = db.getAllEventsAsCouponMetrics().get(0);
        assertEquals(CouponMetrics.COUPON_OPENED, back.getCouponAction());
        // The constructor's 1 and 2 come back as the beacon's major and minor.
        assertEquals(2, back.getBeacon().getMinor());
        assertEquals(UUID, back.getBeacon().getUuid());

        db.deleteEvent(id);
        assertEquals(1, db.getAllEvents().size());
        // Only the tapped event is left.
        assertEquals(3, db.getAllEvents().get(0).getEvent());
    }
}
