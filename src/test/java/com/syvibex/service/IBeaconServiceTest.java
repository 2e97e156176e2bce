/*
 * Runs IBeaconService under Robolectric, with AndroidHost supplying Bluetooth state, simulated
 * advertisements and idling of the loopers. Regions are stored through the content provider before
 * the service is created. Each test then either binds as a client over a Messenger or starts the
 * service with no client, and checks the resulting messages, broadcasts, provider rows and alarms.
 * The receivers for the alarm, Bluetooth changes and package removal are called directly with
 * built intents.
 */
package com.syvibex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.syvibex.IBeacon;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.receivers.AlarmBroadcastReceiver;
import com.syvibex.service.receivers.AppBroadcastReceiver;
import com.syvibex.service.receivers.BluetoothChangeReceiver;
import com.syvibex.utils.ServiceUtils;
import com.welbezo.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IBeaconServiceTest {

    private static final String UUID = "8ae4b6a1-2c3d-4e5f-8a9b-0c1d2e3f4a5b";

    private AndroidHost host;
    private Context app;
    private ServiceController<IBeaconService> service;
    /**
     * Every reply the service sends to the registered client, in arrival order.
     */
    private final List<Message> messages = new ArrayList<Message>();
    /**
     * Bound to the main looper, so replies are handled only while the host idles or waits.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message after handleMessage returns, so a copy is stored
            // instead of the original.
            messages.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() {
        host = new AndroidHost(null, null, null);
        // Each test starts with Bluetooth on; the alarm test switches it off and on by itself.
        host.bluetooth(true);
        app = host.app;
    }

    @After
    public void tearDown() {
        // Only tests that built a service have one to destroy.
        if (service != null) {
            service.destroy();
        }
    }

    private void addRegion(String packageName, int mode, Region region) {
        app.getContentResolver().insert(IBeaconContract.Regions.CONTENT_URI,
                IBeaconContract.Regions.toContentValues(packageName, mode, region));
    }

    /**
     * Creates and binds the service, then sends MSG_REGISTER_CLIENT with this package's name in a
     * Bundle as obj and the client Messenger as replyTo, which is where replies go; idle(0) runs
     * the queued registration before the test goes on.
     */
    private void registerClient() throws Exception {
        service = Robolectric.buildService(IBeaconService.class).create();
        Message register = Message.obtain(null, ServiceUtils.MSG_REGISTER_CLIENT);
        Bundle bundle = new Bundle();
        bundle.putString(ServiceUtils.EXTRA_PACKAGE_NAME, app.getPackageName());
        register.obj = bundle;
        register.replyTo = client;
        new Messenger(service.get().onBind(new Intent(app, IBeaconService.class))).send(register);
        host.idle(0);
    }

    private void advertise(int minor) {
        // Always the same address, signal -60, major 1 and measured power -59; only the minor
        // varies.
        host.advertise("00:11:22:33:44:55", -60, AndroidHost.iBeaconRecord(UUID, 1, minor, -59));
    }

    private Message message(int what) {
        // Returns the first recorded message of the given type, or null when none has arrived.
        for (Message message : messages) {
            if (message.what == what) {
                return message;
            }
        }
        return null;
    }

    /**
     * Queries one row by its item id and fails the test if it is missing; the cursor comes back
     * positioned on that row.
     */
    private Cursor row(String id) {
        Cursor cursor = app.getContentResolver().query(
                Uri.withAppendedPath(IBeaconContract.Regions.CONTENT_URI, id), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void registeredClientGetsTheBeaconsOfItsRangedRegions() throws Exception {
        // The region fixes major 1 and leaves the minor open, so an advertisement with minor 7
        // falls inside it.
        addRegion(app.getPackageName(), IBeaconContract.Regions.MODE_RANGE, new Region("r", UUID, 1, null));
        registerClient();
        advertise(7);
        // A second device sends a record that the parser must drop, as the count of one beacon
        // below shows.
        host.advertise("00:11:22:33:44:66", -60, new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE});

        assertTrue(host.waitUntil(() -> message(ServiceUtils.MSG_ON_RANGE_BEACONS) != null, 5000));
        Bundle data = message(ServiceUtils.MSG_ON_RANGE_BEACONS).getData();
        // The Bundle needs this class loader to unparcel the app's own Region and IBeacon types.
        data.setClassLoader(Region.class.getClassLoader());
        assertEquals(new Region("r", UUID, 1, null), data.getParcelable(ServiceUtils.EXTRA_REGION));
        ArrayList<IBeacon> beacons = data.getParcelableArrayList(ServiceUtils.EXTRA_IBEACONS);
        assertEquals(1, beacons.size());
        assertEquals(7, beacons.get(0).getMinor());
        // With a client bound, no background alarm is set.
        assertFalse(AlarmBroadcastReceiver.isAlarmSet(app));
    }

    @Test
    public void withoutClientResultsAreBroadcastAndTheBackgroundAlarmIsSet() {
        // Both periods are stored as strings in the default preferences, which is the form
        // IBeaconSettings reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(IBeaconSettings.KEY_BACKGROUND_SCAN_PERIOD, "400")
                .putString(IBeaconSettings.KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, "7000").commit();
        addRegion(app.getPackageName(), IBeaconContract.Regions.MODE_RANGE, new Region("r", UUID, null, null));
        // Clears any pending alarm, so the one checked at the end must have been set after the
        // scan.
        AlarmBroadcastReceiver.stopAlarmManager(app);
        final List<Intent> broadcasts = new ArrayList<Intent>();
        // The broadcast action is the package name with .ibeacons appended.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(app.getPackageName() + ".ibeacons"));

        // Started, not bound, so there is no client and results must go out as a broadcast.
        service = Robolectric.buildService(IBeaconService.class).create().startCommand(0, 1);
        advertise(3);

        assertTrue(host.waitUntil(() -> !broadcasts.isEmpty(), 3000));
        ArrayList<IBeacon> beacons = broadcasts.get(0).getParcelableArrayListExtra(ServiceUtils.EXTRA_IBEACONS);
        assertEquals(3, beacons.get(0).getMinor());
        // After broadcasting, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // With a 7000 ms between-scan period the alarm must fall at most 7000 ms ahead; the lower
        // bound of 6000 leaves room for time spent since it was set.
        long wait = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue("alarm in " + wait, wait > 6000 && wait <= 7000);
    }

    @Test
    public void monitoredRegionsGetEnterStateAndExitAfterTenSecondsUnseen() throws Exception {
        // The unique id m under this package gives the row id package name plus .m, as built on
        // the next line.
        addRegion(app.getPackageName(), IBeaconContract.Regions.MODE_MONITOR, new Region("m", UUID, 1, 7));
        String id = app.getPackageName() + ".m";
        registerClient();
        advertise(7);

        assertTrue(host.waitUntil(() -> message(ServiceUtils.MSG_ON_ENTER) != null, 5000));
        // The state message follows the enter message, so it is the last one recorded.
        Message state = messages.get(messages.size() - 1);
        assertEquals(ServiceUtils.MSG_ON_STATE_DETERMINED, state.what);
        assertEquals(1, state.getData().getInt(ServiceUtils.EXTRA_REGION_STATE));
        Cursor cursor = row(id);
        assertEquals(1, cursor.getInt(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_IS_INSIDE)));
        // The last-seen time is written together with the inside flag.
        assertTrue(cursor.getLong(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME)) > 0);
        assertNull(message(ServiceUtils.MSG_ON_EXIT));

        ContentValues lastSeen = new ContentValues();
        // Moving last-seen 11 seconds into the past puts the row beyond the ten seconds a region
        // may go unseen, so MSG_ON_EXIT must follow and is_inside must go back to 0.
        lastSeen.put(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME, System.currentTimeMillis() - 11000);
        app.getContentResolver().update(IBeaconContract.Regions.CONTENT_URI, lastSeen, "_id = ?", new String[]{id});

        assertTrue(host.waitUntil(() -> message(ServiceUtils.MSG_ON_EXIT) != null, 5000));
        cursor = row(id);
        assertEquals(0, cursor.getInt(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_IS_INSIDE)));
    }

    @Test
    public void alarmStartsTheServiceOrWaitsForBluetoothThroughTheChangeReceiver() {
        ComponentName changeReceiver = new ComponentName(app, BluetoothChangeReceiver.class);
        PackageManager pm = app.getPackageManager();
        // With Bluetooth on, the alarm receiver starts IBeaconService directly.
        new AlarmBroadcastReceiver().onReceive(app, new Intent());
        assertEquals(IBeaconService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        host.bluetooth(false);
        // With Bluetooth off nothing starts; instead BluetoothChangeReceiver is enabled to wait
        // for the adapter.
        new AlarmBroadcastReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(changeReceiver));

        host.bluetooth(true);
        // The state-on broadcast starts the service and disables the change receiver again.
        new BluetoothChangeReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(IBeaconService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(changeReceiver));
    }

    @Test
    public void uninstallThatRemovesDataDeletesThatPackagesRegionsOnly() {
        addRegion("com.other.app", IBeaconContract.Regions.MODE_RANGE, new Region("a", UUID, null, null));
        addRegion(app.getPackageName(), IBeaconContract.Regions.MODE_RANGE, new Region("b", UUID, null, null));
        // Data removed is set, but the first call also marks the removal as a replacement.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app"))
                .putExtra(Intent.EXTRA_DATA_REMOVED, true);

        // A replacing update keeps both rows.
        new AppBroadcastReceiver().onReceive(app, new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(2, app.getContentResolver().query(IBeaconContract.Regions.CONTENT_URI, null, null, null, null).getCount());

        // A real removal deletes only the named package's rows, leaving this app's row.
        new AppBroadcastReceiver().onReceive(app, removed);
        Cursor left = app.getContentResolver().query(IBeaconContract.Regions.CONTENT_URI, null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(app.getPackageName(), left.getString(left.getColumnIndex(IBeaconContract.Regions.COLUMN_PACKAGE_NAME)));
    }

    @Test
    public void settingsReadTheBackgroundPeriodsOrTheirDefaults() {
        // With nothing stored the defaults are 1100 ms to scan and 5000 ms between scans; a stored
        // string then overrides the scan period.
        assertEquals(1100, IBeaconSettings.getBackgroundScanPeriod(app));
        assertEquals(5000, IBeaconSettings.getBackgroundBetweenScanPeriod(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(IBeaconSettings.KEY_BACKGROUND_SCAN_PERIOD, "2000").commit();
        assertEquals(2000, IBeaconSettings.getBackgroundScanPeriod(app));
    }
}
