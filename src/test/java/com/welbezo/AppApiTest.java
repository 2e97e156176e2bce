/*
 * Checks the public manager of the app SDK. Coupon and API settings must persist across a new
 * process, and the logger must receive LogManager output. Foreground changes must start the
 * service, Bluetooth availability follows its rule, and the enable request goes to the system. The
 * alarm receiver must start SyviBex. Service starts are read one at a time from the shadow
 * application's queue.
 */
package com.welbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welbezo.model.ILogger;
import com.welbezo.receivers.AlarmReceiver;
import com.welbezo.service.LogManager;
import com.welbezo.service.SyviBex;
import com.welbezo.service.WelbeZoManagerImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AppApiTest extends SdkHarness {

    /**
     * Takes the next started service off the queue and returns its action, or -1 if nothing was
     * started.
     */
    private int nextAction() {
        Intent started = shadowOf(host.app).getNextStartedService();
        return started == null ? -1 : started.getIntExtra(WelbeZoManagerImpl.EXTRA_ACTION, 0);
    }

    @Test
    public void settingsAreKeptAndForegroundChangesStartTheService() {
        assertFalse(manager.isCouponEnabled());
        assertFalse(manager.isAPIEnabled());
        manager.setCouponEnabled(true);
        manager.setAPIContentEnabled(true);
        final List<String> logged = new ArrayList<String>();
        ILogger logger = logged::add;
        manager.setLogger(logger);
        assertSame(logger, manager.getLogger());
        LogManager.log("hello");
        assertEquals("hello", logged.get(0));

        // Asking for background while already in background starts nothing; only a real change of
        // mode starts SyviBex with the new action, and repeating the current mode starts nothing.
        manager.setForegroundMode(false);
        assertEquals(-1, nextAction());
        manager.setForegroundMode(true);
        assertTrue(manager.isInForeground());
        assertEquals(WelbeZoManagerImpl.IN_FOREGROUND, nextAction());
        manager.setForegroundMode(true);
        assertEquals(-1, nextAction());
        manager.setForegroundMode(false);
        assertEquals(WelbeZoManagerImpl.IN_BACKGROUND, nextAction());

        // A new process reads the coupon and API flags back, but foreground mode starts false
        // again.
        newProcess(server.getBaseUrl());
        assertTrue(manager.isCouponEnabled());
        assertTrue(manager.isAPIEnabled());
        assertFalse(manager.isInForeground());
    }

    @Test
    public void bluetoothIsAvailableOnlyWithLeOnAndEnablingAsksTheSystem() {
        assertTrue(manager.isBluetoothAvailable());
        host.bluetooth(false);
        assertFalse(manager.isBluetoothAvailable());
        // The adapter is enabled but LE is missing, so availability needs both.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(host.adapter()).setEnabled(true);
        assertFalse(manager.isBluetoothAvailable());

        manager.enableBluetooth();
        Intent request = shadowOf(host.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void alarmReceiverStartsTheServiceInInitMode() {
        new AlarmReceiver().onReceive(app, new Intent());
        // Peeked, so the intent stays queued.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(SyviBex.class.getName(), started.getComponent().getClassName());
        assertEquals(WelbeZoManagerImpl.IN_FOREGROUND, started.getIntExtra(AlarmReceiver.EXTRA_ACTION, 0));
        // Starting in foreground mode makes the service ask the test server for /uuids.
        assertTrue(await(() -> !server.received("/uuids").isEmpty()));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
