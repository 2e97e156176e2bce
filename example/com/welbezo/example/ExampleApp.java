package com.welbezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.syvibex.IBeacon;
import com.welbezo.WelbeZoAPIListener;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.model.web.Coupon;
import com.welbezo.stubs.AndroidHost;
import com.welbezo.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: an app that embeds the SDK, run under Robolectric (Android's stand-in here) against
 * the server replacement in stubs/. It starts that server, uses the SDK's public API as an app
 * does, and lets two beacons advertise through the Bluetooth adapter; it prints what comes back.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String UUID = "8ae4b6a1-2c3d-4e5f-8a9b-0c1d2e3f4a5b";

    private final List<Coupon> mCoupons = new ArrayList<Coupon>();
    private int mRangings = 0;

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(0, new File("stubs/server/data.json"));
        server.setPrintRequests(true);
        System.out.println("Server replacement listening on " + server.getBaseUrl());

        // The app declares its client id, secret and server in its manifest meta-data.
        AndroidHost host = new AndroidHost("demo-client", "demo-secret", server.getBaseUrl());
        host.bluetooth(true);
        Context app = host.app;

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<Coupon> coupons = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_COUPONS);
                for (Coupon coupon : coupons) {
                    System.out.println("APP coupon broadcast: #" + coupon.couponId + " \"" + coupon.name + "\" " + coupon.couponURL);
                }
                mCoupons.addAll(coupons);
            }
        }, new IntentFilter(app.getPackageName() + ".coupons"));

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<IBeacon> beacons = intent.getParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS);
                System.out.println("APP beacons broadcast: " + beacons.size() + " beacons");
            }
        }, new IntentFilter(app.getPackageName() + ".content.ibeacons"));

        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(app);
        manager.setAPIListener(new WelbeZoAPIListener() {
            @Override
            public void onContentReceived(List<? extends Parcelable> resourcesList) {
                System.out.println("APP content: " + resourcesList.size() + " items");
            }

            @Override
            public void didRangeBeaconsInRegion(List<IBeacon> ibeaconsList) {
                mRangings++;
                if (!ibeaconsList.isEmpty()) {
                    System.out.println("APP beacons ranged: " + ibeaconsList);
                }
            }

            @Override
            public void onError(int errorType, Exception exception) {
                System.out.println("APP error " + errorType + ": " + exception);
            }
        });
        manager.setCouponEnabled(true);
        manager.setAPIContentEnabled(true);
        manager.setForegroundMode(true);

        // Init: token, tags and uuids from the server; the SDK binds the beacon service, which scans.
        boolean scanning = host.waitUntil(() -> !shadowOf(host.adapter()).getLeScanCallbacks().isEmpty(), 15000);
        System.out.println("Beacon service scanning: " + scanning);

        // Beacon 1/1 stays near; beacon 1/2 is far, then comes near.
        int[] rssiOf12 = {-85, -85, -62};
        for (int rssi : rssiOf12) {
            int before = mRangings;
            host.advertise("00:11:22:33:44:01", -65, AndroidHost.iBeaconRecord(UUID, 1, 1, -59));
            host.advertise("00:11:22:33:44:02", rssi, AndroidHost.iBeaconRecord(UUID, 1, 2, -59));
            host.waitUntil(() -> mRangings > before, 5000);
            host.idle(300);
        }
        host.waitUntil(() -> mCoupons.size() >= 2, 5000);

        System.out.println("Coupons delivered: " + mCoupons.size());
        System.out.println("Coupon metrics posted: " + server.received("/metrics").size());
        manager.setForegroundMode(false);
        host.idle(200);
        host.shutdown();
        server.stop();
    }
}
