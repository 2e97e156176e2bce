package com.welbezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.syvibex.client.IBeaconApplication;
import com.syvibex.service.IBeaconService;
import com.welbezo.service.LogManager;
import com.welbezo.service.SyviBex;
import com.welbezo.service.WelbeZoManagerImpl;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.bluetooth.BleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the parts of the Android host that Robolectric leaves to its caller:
 * <ul>
 * <li>a new app process: the SDK's singletons and running flags start empty (Robolectric keeps
 * static fields from one test to the next);</li>
 * <li>the app's manifest meta-data, as an app that embeds the SDK declares it;</li>
 * <li>started services: created on their first start, handed every started intent, destroyed
 * once they stop themselves (bound services are created, bound and destroyed by Robolectric
 * itself, with robolectric.bindRealServices set in surefire's argLine);</li>
 * <li>a Bluetooth LE device and the advertisements it hears, time passing and alarms firing.</li>
 * </ul>
 */
public class AndroidHost {

    public final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
    private int mStartId = 0;

    /**
     * @param baseUrl the server the SDK talks to, or null for the SDK's own URLs
     */
    public AndroidHost(String clientId, String secret, String baseUrl) {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("clientid", clientId);
        info.metaData.putString("secret", secret);
        info.metaData.putString("baseurl", baseUrl);
    }

    private static void newProcess() {
        WelbeZoWebService webService = (WelbeZoWebService) getStatic(WelbeZoWebService.class, "sInstance");
        if (webService != null) {
            webService.getRequestQueue().stop();
        }
        setStatic(WelbeZoWebService.class, "sInstance", null);
        setStatic(WelbeZoManagerImpl.class, "sInstance", null);
        setStatic(IBeaconApplication.class, "sIBeaconManager", null);
        setStatic(BleManager.class, "sInstance", null);
        setStatic(SyviBex.class, "sIsRunning", false);
        setStatic(IBeaconService.class, "sIsServiceRunning", false);
        LogManager.setLogger(null);
    }

    /**
     * A device with Bluetooth LE, its adapter on or off.
     */
    public void bluetooth(boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(on);
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Hands an advertisement to every LE scan running now, as the Bluetooth stack does.
     *
     * @return how many scans heard it
     */
    public int advertise(String address, int rssi, byte[] scanRecord) {
        BluetoothAdapter adapter = adapter();
        int heard = 0;
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, scanRecord);
            heard++;
        }
        return heard;
    }

    /**
     * The advertisement of an iBeacon: a flags structure, then the manufacturer data.
     */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int measuredPower) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
        return record.array();
    }

    /**
     * Creates each started service on its first start and hands it the intent; destroys the
     * services that stopped themselves. A start for IBeaconService while a bind keeps it running
     * goes to that bound instance, which is scanning already.
     */
    @SuppressWarnings("unchecked")
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                if (cls == IBeaconService.class && IBeaconService.isServiceRunning()) {
                    continue;
                }
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
        for (Class<?> cls : new ArrayList<Class<?>>(mServices.keySet())) {
            if (shadowOf(mServices.get(cls).get()).isStoppedBySelf()) {
                mServices.remove(cls).destroy();
            }
        }
    }

    /**
     * @return the running instance that the host started, or null
     */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /**
     * Fires the next alarm that is set, then runs what it started.
     *
     * @return false when no alarm was set
     */
    public boolean fireNextAlarm() {
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.peekNextScheduledAlarm();
        if (alarm == null) {
            return false;
        }
        alarmManager.fireAlarm(alarm);
        idle(0);
        return true;
    }

    /**
     * Lets the main thread run and time pass until the condition holds or the time is up.
     */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    public void idle(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the app process: its started services are destroyed and its requests stopped.
     */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        mServices.clear();
        newProcess();
    }

    private static Object getStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
