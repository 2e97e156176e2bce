/*
 * Runs each test against a simulated Android host with Bluetooth on and a local stub server loaded
 * from a JSON fixture. startApp builds the server, then newProcess builds the host, app context
 * and manager and wires a listener that appends every callback into shared lists, while a
 * broadcast receiver records the app's broadcasts and collects delivered coupons. Tests call
 * startForeground before range, because range waits on a counter fed by the range listener that
 * startForeground registers. The helpers then read the recorded lists, the server's received
 * requests and the beacon service's state, polling through the host until a condition holds or a
 * timeout ends the wait.
 */
package com.welbezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.RangeListener;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.IBeaconInfo;
import com.welbezo.service.SyviBex;
import com.welbezo.stubs.AndroidHost;
import com.welbezo.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app that embeds the SDK, on a host with Bluetooth on, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    /**
     * The uuid every advertised and expected beacon shares, and the one the ranged region is built
     * from in the tests.
     */
    protected static final String UUID = "8ae4b6a1-2c3d-4e5f-8a9b-0c1d2e3f4a5b";
    /**
     * Rssi values for range and beacon; against the measured power of -59 used in both, IMMEDIATE
     * is the strongest signal and FAR the weakest.
     */
    protected static final int NEAR = -65;
    protected static final int FAR = -85;
    protected static final int IMMEDIATE = -50;

    protected StubServer server;
    protected AndroidHost host;
    protected Context app;
    protected WelbeZoManager manager;

    /**
     * Copy-on-write lists, so callbacks can append while await polls them. newProcess clears none
     * of them, so entries from an earlier process remain.
     */
    protected final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
    protected final List<Exception> exceptions = new CopyOnWriteArrayList<Exception>();
    protected final List<List<? extends Parcelable>> contents = new CopyOnWriteArrayList<List<? extends Parcelable>>();
    protected final List<List<IBeacon>> rangedToApp = new CopyOnWriteArrayList<List<IBeacon>>();
    protected final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    protected final List<Coupon> coupons = new CopyOnWriteArrayList<Coupon>();
    /**
     * Counts only non-empty rangings; range compares it against a snapshot taken before
     * advertising.
     */
    private int mRangings = 0;

    private final RangeListener mRangeCounter = new RangeListener() {
        @Override
        public void onBeaconsRangedInRegion(List<IBeacon> beacons, Region region) {
            // Reports with no beacons are not counted, so range waits for one that has beacons in
            // it.
            if (!beacons.isEmpty()) {
                mRangings++;
            }
        }
    };

    @Before
    public void startApp() throws Exception {
        // The server created here outlives newProcess; only stopApp stops it.
        server = new StubServer(0, new File("stubs/server/data.json"));
        newProcess(server.getBaseUrl());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Only coupon broadcasts carry the coupons extra; any other action is just
                // recorded.
                if (intent.getAction().endsWith(".coupons")) {
                    ArrayList<Coupon> delivered = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_COUPONS);
                    coupons.addAll(delivered);
                }
            }
        };
        // Each action is the package name plus one of these suffixes, and one receiver serves all
        // four filters.
        for (String suffix : new String[]{".coupons", ".content", ".content.ibeacons", ".ibeacons"}) {
            app.registerReceiver(receiver, new IntentFilter(app.getPackageName() + suffix));
        }
    }

    /**
     * The app's process ends and a new one starts, talking to the given server.
     */
    protected void newProcess(String baseUrl) {
        // The old host is shut down first so its process ends before the new one replaces the
        // fields.
        if (host != null) {
            host.shutdown();
        }
        host = new AndroidHost("demo-client", "demo-secret", baseUrl);
        host.bluetooth(true);
        app = host.app;
        manager = WelbeZoApplication.getWelbeZoManager(app);
        manager.setAPIListener(new WelbeZoAPIListener() {
            @Override
            public void onContentReceived(List<? extends Parcelable> resourcesList) {
                contents.add(resourcesList);
            }

            @Override
            public void didRangeBeaconsInRegion(List<IBeacon> ibeaconsList) {
                rangedToApp.add(ibeaconsList);
            }

            @Override
            public void onError(int errorType, Exception exception) {
                errors.add(errorType);
                exceptions.add(exception);
            }
        });
    }

    @After
    public void stopApp() {
        host.shutdown();
        server.stop();
    }

    /**
     * Foreground mode, until the SDK has initialised and the beacon service scans for it.
     */
    protected void startForeground() {
        manager.setForegroundMode(true);
        // Waits up to 10 s for a low-energy scan callback on the shadow adapter, which shows the
        // beacon service is scanning; the range counter is registered only after that.
        assertTrue("scanning", host.waitUntil(() -> !shadowOf(host.adapter()).getLeScanCallbacks().isEmpty(), 10000));
        IBeaconApplication.getIBeaconManager(app).addRangeListener(mRangeCounter);
    }

    /**
     * Beacons 1/minor advertise with the given rssi (a measured power of -59 dBm at 1 m) until the
     * beacon service reports them.
     */
    protected void range(int minor, int rssi, int... moreMinorAndRssi) {
        int before = mRangings;
        // The address ends in "0" plus the minor, so minor 2 gives "00:11:22:33:44:02"; minors
        // above 9 would lengthen the last group.
        host.advertise("00:11:22:33:44:0" + minor, rssi, AndroidHost.iBeaconRecord(UUID, 1, minor, -59));
        // Extra arguments are read as minor, rssi pairs: range(1, NEAR, 2, FAR) advertises minors
        // 1 and 2, and an unpaired last value is skipped because i + 1 must stay in bounds.
        for (int i = 0; i + 1 < moreMinorAndRssi.length; i += 2) {
            host.advertise("00:11:22:33:44:0" + moreMinorAndRssi[i], moreMinorAndRssi[i + 1],
                    AndroidHost.iBeaconRecord(UUID, 1, moreMinorAndRssi[i], -59));
        }
        // Passes once any non-empty ranging arrives after the snapshot, not necessarily one
        // holding these minors.
        assertTrue("ranged", host.waitUntil(() -> mRangings > before, 5000));
    }

    protected IBeacon beacon(int minor, int rssi) {
        // Mirrors the advertisement range sends, so the result can be compared with ranged or
        // broadcast beacons.
        return new IBeacon(UUID, 1, minor, -59, rssi, "00:11:22:33:44:0" + minor);
    }

    protected IBeaconInfo info(int minor) {
        // Looked up with a beacon built at NEAR, whatever rssi the beacon was ranged at; null
        // until the service holds an entry for it.
        return syviBex().getBeaconMap().get(beacon(minor, NEAR));
    }

    /**
     * Waits until the server's answer for the beacon has been applied to its info.
     */
    protected void awaitServerInfo(int minor) {
        assertTrue("server info", await(() -> info(minor) != null && info(minor).getRange() > 0));
    }

    protected SyviBex syviBex() {
        return host.service(SyviBex.class);
    }

    protected boolean await(java.util.function.BooleanSupplier condition) {
        // Polls through the host for up to 8 s and returns false on timeout, so callers wrap it in
        // assertTrue.
        return host.waitUntil(condition, 8000);
    }

    /**
     * @return whether a post to the path held all the parts
     */
    protected boolean posted(String path, String... parts) {
        // A match needs every part in one body; with no parts any post to the path matches, and no
        // posts at all give false.
        for (StubServer.Received received : server.received(path)) {
            boolean all = true;
            for (String part : parts) {
                all &= received.body.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    protected boolean couponDelivered(long couponId) {
        // Searches only coupons gathered from ".coupons" broadcasts.
        for (Coupon coupon : coupons) {
            if (coupon.couponId == couponId) {
                return true;
            }
        }
        return false;
    }
}
