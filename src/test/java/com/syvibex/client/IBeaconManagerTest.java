/*
 * Drives IBeaconManager through the SdkHarness base. The cases cover switching between foreground
 * and background, delivering scanned beacons to the SyviBex side, passing errors to the app's
 * listener, and reading the ranged-region list back from the provider. Each effect is observed
 * from outside: whether IBeaconService is running, whether the background alarm is set, what the
 * SyviBex beacon map holds and which exceptions the harness collected.
 */
package com.syvibex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.service.receivers.AlarmBroadcastReceiver;
import com.welbezo.SdkHarness;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IBeaconManagerTest extends SdkHarness {

    @Test
    public void foregroundBindsTheServiceAndRangesTheUuidRegions() {
        startForeground();
        Collection<Region> ranged = IBeaconApplication.getIBeaconManager(app).getRangedRegions();
        assertEquals(1, ranged.size());
        // The one region ranged in foreground uses the UUID both as its unique id and as its UUID,
        // with major and minor left open.
        assertEquals(new Region(UUID, UUID, null, null), ranged.iterator().next());
        assertTrue(IBeaconService.isServiceRunning());
        // In foreground the service runs bound and the test expects no alarm to be pending.
        assertFalse(AlarmBroadcastReceiver.isAlarmSet(app));
    }

    @Test
    public void scannedAdvertisementReachesSyviBexThroughTheMessenger() {
        startForeground();
        range(1, NEAR);
        assertTrue(syviBex().getBeaconMap().containsKey(beacon(1, NEAR)));
    }

    @Test
    public void backgroundUnbindsAndSyviBexHearsTheBroadcastsOfTheAlarmScans() {
        startForeground();
        // Going to background must stop the service and hand scanning over to the alarm; await
        // polls until the service is no longer running.
        manager.setForegroundMode(false);
        assertTrue(await(() -> !IBeaconService.isServiceRunning()));
        assertTrue(AlarmBroadcastReceiver.isAlarmSet(app));

        // Firing the alarm starts the service again, and the beacon it then scans reaches SyviBex
        // through a broadcast rather than the messenger.
        assertTrue(host.fireNextAlarm());
        assertTrue(IBeaconService.isServiceRunning());
        assertEquals(1, host.advertise("00:11:22:33:44:02", FAR,
                com.welbezo.stubs.AndroidHost.iBeaconRecord(UUID, 1, 2, -59)));
        assertTrue(await(() -> syviBex().getBeaconMap().containsKey(beacon(2, FAR))));
    }

    @Test
    public void bluetoothOffAndMissingBeaconServiceReachTheAppsListener() {
        // With Bluetooth off, asking for foreground must fail with BleNotAvailableException and
        // leave the manager in background.
        host.bluetooth(false);
        manager.setForegroundMode(true);
        assertTrue(await(() -> !exceptions.isEmpty()));
        assertTrue(exceptions.get(0) instanceof BleNotAvailableException);
        assertFalse(manager.isInForeground());

        host.bluetooth(true);
        // Clearing the package's providers makes the beacon provider unreachable, which must
        // surface as IBeaconServiceNotAvailableException; the first exception stays at index 0, so
        // this one is expected at index 1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).providers = null;
        manager.setForegroundMode(true);
        assertTrue(await(() -> exceptions.size() == 2));
        assertTrue(exceptions.get(1) instanceof IBeaconServiceNotAvailableException);
    }

    @Test
    public void rangedRegionsAreThisPackagesRangedRowsAndListenersCanBeRemoved() {
        IBeaconManager beaconManager = IBeaconApplication.getIBeaconManager(app);
        // A ranged row of another package and a monitored row of this package are stored first, so
        // the count of one below shows that getRangedRegions filters both by package and by range
        // mode.
        app.getContentResolver().insert(IBeaconContract.Regions.CONTENT_URI, IBeaconContract.Regions.toContentValues(
                "com.other.app", IBeaconContract.Regions.MODE_RANGE, new Region("other", UUID, null, null)));
        app.getContentResolver().insert(IBeaconContract.Regions.CONTENT_URI, IBeaconContract.Regions.toContentValues(
                app.getPackageName(), IBeaconContract.Regions.MODE_MONITOR, new Region("monitored", UUID, null, null)));
        Region mine = new Region("mine", UUID, 1, 2);
        beaconManager.startRangingBeaconsInRegion(mine);
        assertEquals(1, beaconManager.getRangedRegions().size());
        assertEquals(mine, beaconManager.getRangedRegions().iterator().next());
        // Stopping removes the row again, leaving the list empty.
        beaconManager.stopRangingBeaconsInRegion(mine);
        assertTrue(beaconManager.getRangedRegions().isEmpty());

        final List<List<IBeacon>> heard = new ArrayList<List<IBeacon>>();
        RangeListener listener = new RangeListener() {
            @Override
            public void onBeaconsRangedInRegion(List<IBeacon> beacons, Region region) {
                heard.add(beacons);
            }
        };
        beaconManager.addRangeListener(listener);
        startForeground();
        assertTrue(await(() -> !heard.isEmpty()));
        // Once the listener is removed, 1500 ms of idle time must add no further callbacks to the
        // list.
        beaconManager.removeRangeListener(listener);
        int count = heard.size();
        host.idle(1500);
        assertEquals(count, heard.size());
    }
}
