package com.syvibex.service;

import static com.syvibex.utils.LogUtils.LOG;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.dto.RegionDTO;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.receivers.AlarmBroadcastReceiver;
import com.syvibex.utils.ServiceUtils;
import com.radiusnetworks.bluetooth.BluetoothCrashResolver;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IBeaconService extends Service {

    /**
     * Suffix appended to the client package name for broadcast intents
     */
    private static final String BROADCAST_SUFFIX = ".ibeacons";

    private static final long DEFAULT_SCAN_PERIOD = 1100L;
    private static final long DEFAULT_BETWEEN_SCAN_PERIOD = 0L;

    /**
     * Service already running
     */
    private static boolean sIsServiceRunning = false;

    private Handler mRunnableHandler;

    /**
     * Bluetooth hooks
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothCrashResolver mCrashResolver;
    private CopyOnWriteArrayList<IBeacon> mScannedBeacons = new CopyOnWriteArrayList<IBeacon>();

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            IBeacon iBeacon = IBeaconFactory.fromScanData(scanRecord, rssi, device);
            if (iBeacon != null) {
                mScannedBeacons.addIfAbsent(iBeacon);
            }

            mCrashResolver.notifyScannedDevice(device, this);
        }
    };

    /**
     * Bluetooth scan related data
     */
    private long mScanPeriod = DEFAULT_SCAN_PERIOD;
    private long mBetweenScanPeriod = DEFAULT_BETWEEN_SCAN_PERIOD;

    private Map<String, Messenger> mClients = new HashMap<String, Messenger>();
    //Used to check if at least one client is bound to this service.
    private int mBindCount = 0;

    // This handler receives messages from other processes.
    class IncomingHandler extends Handler {

        public IncomingHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = (Bundle) msg.obj;
            bundle.setClassLoader(Region.class.getClassLoader());

            String packageName = bundle.getString(ServiceUtils.EXTRA_PACKAGE_NAME);

            switch (msg.what) {
                case ServiceUtils.MSG_REGISTER_CLIENT:
                    LOG("New client registered : " + msg.replyTo);
                    mClients.put(packageName, msg.replyTo);
                    LOG("Bounded client count : " + mClients.size());
                    //Foreground clients get the default scan periods
                    setScanPeriods(DEFAULT_SCAN_PERIOD, DEFAULT_BETWEEN_SCAN_PERIOD);
                    if (isDoingNothing()) {
                        //Start the looper if its not already running
                        startScanCycle();
                    }
                    break;
                case ServiceUtils.MSG_UNREGISTER_CLIENT:
                    LOG("Unregistering client : " + msg.replyTo);
                    mClients.remove(packageName);
                    LOG("Remaining bounded client count : " + mClients.size());
                    //check if any other client is bounded. If not, switch to background alarm scan mode.
                    if (isInBackground()) {
                        setupBackgroundAlarmScan();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // Messenger handed to clients so they can send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Mode specifying if scanning is currently being done or paused.
     */
    private boolean mIsScanningGoing = false;
    private boolean mIsScanningPaused = false;

    /**
     * Timestamps used for scheduling and monitoring the scan cycle.
     */
    private long lastScanStartTime = 0;
    private long lastScanEndTime = 0;
    private long nextScanStartTime = 0;
    private long scanStopTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        LOG("IBeaconService onCreate library");

        sIsServiceRunning = true;

        mRunnableHandler = new Handler();

        //initialize bluetooth hooks
        final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mCrashResolver = new BluetoothCrashResolver(this);
        mCrashResolver.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG("onStartCommand called. Intent : " + intent);
        //If nothing is happening, only then service is started using start service.
        if (isDoingNothing()) {
            setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(this), IBeaconSettings.getBackgroundBetweenScanPeriod(this));
            startScanCycle();
        }

        //No need to retry the scanning if the system kills the process
        return START_NOT_STICKY;
    }

    private void stopScanning() {
        if (mIsScanningGoing) {
            mIsScanningGoing = false;
            mIsScanningPaused = true;
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            lastScanEndTime = new Date().getTime();
        }
    }

    /**
     * Schedules the stop of the scan.
     * Does scheduling recursively, with an interval of maximum 1000 milisecs.
     */
    private void scheduleScanStop() {
        long millisecondsUntilStop = scanStopTime - new Date().getTime();
        if (millisecondsUntilStop > 0) {
            LOG("Waiting to stop scan for another " + millisecondsUntilStop + " milliseconds");
            mRunnableHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scheduleScanStop();
                }
            }, millisecondsUntilStop > 1000 ? 1000 : millisecondsUntilStop);
        } else {
            finishScanCycle();
        }
    }

    /**
     * Schedules the start of the next scan.
     * Does scheduling recursively, with an interval of maximum 1000 milisecs.
     */
    private void scheduleScanStart() {
        long millisecondsUntilStart = nextScanStartTime - new Date().getTime();
        if (millisecondsUntilStart > 0) {
            LOG("Waiting to start next bluetooth scan for another " + millisecondsUntilStart + " milliseconds");
            mRunnableHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scheduleScanStart();
                }
            }, millisecondsUntilStart > 1000 ? 1000 : millisecondsUntilStart);
        } else {
            startScanCycle();
        }
    }

    private void finishScanCycle() {
        LOG("Finishing current scan cycle");
        stopScanning();
        processIBeacons();
        if (!isInBackground()) {
            nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
            scheduleScanStart();
        } else {
            setupBackgroundAlarmScan();
            stopSelf();
        }
    }

    private void startScanning() {
        if (!mIsScanningGoing) {
            mIsScanningGoing = true;
            mIsScanningPaused = false;
            mScannedBeacons.clear();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            lastScanStartTime = new Date().getTime();
        }
    }

    private void startScanCycle() {
        LOG("Starting new scan cycle");
        startScanning();
        // We want to stop scanning at the time mScanPeriod milliseconds from now.
        this.scanStopTime = new Date().getTime() + mScanPeriod;
        scheduleScanStop();
    }

    protected void setScanPeriods(long scanPeriod, long betweenScanPeriod) {
        LOG("Setting new scan periods : " + scanPeriod + "," + betweenScanPeriod);
        mScanPeriod = scanPeriod;
        mBetweenScanPeriod = betweenScanPeriod;

        long now = new Date().getTime();
        if (this.nextScanStartTime > now) {
            //Shorten the pending wait if the new between-scan period ends earlier.
            long proposedNextScanStartTime = lastScanEndTime + betweenScanPeriod;
            if (proposedNextScanStartTime < nextScanStartTime) {
                nextScanStartTime = proposedNextScanStartTime;
                LOG("Adjusted nextScanStartTime to be " + new Date(nextScanStartTime));
            }
        }
        if (this.scanStopTime > now) {
            long proposedScanStopTime = lastScanStartTime + scanPeriod;
            if (proposedScanStopTime < scanStopTime) {
                scanStopTime = proposedScanStopTime;
                LOG("Adjusted scanStopTime to be " + new Date(scanStopTime));
            }
        }
    }

    protected void processIBeacons() {
        try {
            LOG("Processing iBeacons found : " + mScannedBeacons);

            processExpiredMonitorRegions();
            processMonitorRegions();
            processRangeRegions();
        } catch (ConcurrentModificationException e) {
            System.out.println("Concurrent exception");
        }

    }

    /**
     * Range process for regions.
     */
    private void processRangeRegions() {
        //First get ranged regions from database.
        List<RegionDTO> regionDTOs = getRegionsFromCursor(getRegions(IBeaconContract.Regions.MODE_RANGE));
        LOG("Ranged regions : " + regionDTOs);
        Map<RegionDTO, ArrayList<IBeacon>> matchedRegionMap = new HashMap<RegionDTO, ArrayList<IBeacon>>();
        for (RegionDTO dto : regionDTOs) {
            ArrayList<IBeacon> iBeacons = new ArrayList<IBeacon>();
            for (IBeacon beacon : mScannedBeacons) {
                if (dto.region.matchesIBeacon(beacon)) {
                    iBeacons.add(beacon);
                }
            }
            //Need to notify even if current iBeacons array is empty.
            matchedRegionMap.put(dto, iBeacons);
        }
        for (RegionDTO regionDTO : matchedRegionMap.keySet()) {
            ArrayList<IBeacon> iBeacons = matchedRegionMap.get(regionDTO);
            Bundle rangedBundle = new Bundle();
            //Send IBeacons data to the registered messenger or broadcast receiver
            rangedBundle.putParcelable(ServiceUtils.EXTRA_REGION, regionDTO.region);
            rangedBundle.putParcelableArrayList(ServiceUtils.EXTRA_IBEACONS, iBeacons);
            rangedBundle.putInt(ServiceUtils.EXTRA_ACTION, ServiceUtils.MSG_ON_RANGE_BEACONS);
            Message message = Message.obtain(null, ServiceUtils.MSG_ON_RANGE_BEACONS);
            message.setData(rangedBundle);

            Messenger messenger = mClients.get(regionDTO.packageName);
            if (messenger != null) {
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Intent i = new Intent(regionDTO.packageName + BROADCAST_SUFFIX);
                i.putExtras(rangedBundle);
                sendBroadcast(i);
            }
        }

    }

    /**
     * Monitor process for regions.
     * Finds the monitored regions matched in this cycle, marks them inside and stores
     * the inside status to the database, then notifies the monitor state of every region.
     */
    private void processMonitorRegions() {
        //First get monitored regions from database.
        List<RegionDTO> regionDTOs = getRegionsFromCursor(getRegions(IBeaconContract.Regions.MODE_MONITOR));
        LOG("Monitor regions : " + regionDTOs);
        List<RegionDTO> matchedRegions = new ArrayList<RegionDTO>();
        for (RegionDTO dto : regionDTOs) {
            for (IBeacon beacon : mScannedBeacons) {
                if (dto.region.matchesIBeacon(beacon)) {
                    matchedRegions.add(dto);
                    //break to prevent duplicates
                    break;
                }
            }
        }

        //First send IBeacon_ENTER events
        LOG(matchedRegions + "");
        for (RegionDTO regionDTO : matchedRegions) {
            if (regionDTO.monitorState != null) {
                if (regionDTO.monitorState.markInside()) {
                    sendMonitorUpdate(ServiceUtils.MSG_ON_ENTER, regionDTO);
                }
                //New state is inside, update to the database.
                ContentValues values = new ContentValues();
                values.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, regionDTO.monitorState.isInside());
                values.put(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME, regionDTO.monitorState.getLastSeenTime());
                getContentResolver().update(IBeaconContract.Regions.CONTENT_URI, values, IBeaconContract.Regions._ID + " = ?", new String[]{regionDTO.id});
            }
        }

        //Notify the current monitor state of every region.
        for (RegionDTO regionDTO : regionDTOs) {
            sendMonitorUpdate(ServiceUtils.MSG_ON_STATE_DETERMINED, regionDTO);
        }
    }

    /**
     * Markes regions as OUTSIDE which has been decided to be exit. Calls Monitor region update.
     */
    private void processExpiredMonitorRegions() {
        //First get monitored regions from database.
        List<RegionDTO> regionDTOs = getRegionsFromCursor(getRegions(IBeaconContract.Regions.MODE_MONITOR));

        ContentValues values = new ContentValues();
        values.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, 0);

        for (RegionDTO regionDTO : regionDTOs) {
            if (regionDTO.monitorState != null) {
                if (regionDTO.monitorState.isNewlyOutside()) {
                    getContentResolver().update(IBeaconContract.Regions.CONTENT_URI, values, IBeaconContract.Regions._ID + " = ?", new String[]{regionDTO.id});

                    sendMonitorUpdate(ServiceUtils.MSG_ON_EXIT, regionDTO);
                }
            }
        }
    }

    private void sendMonitorUpdate(int what, RegionDTO regionDTO) {
        Bundle rangedBundle = new Bundle();
        rangedBundle.putParcelable(ServiceUtils.EXTRA_REGION, regionDTO.region);
        if (what == ServiceUtils.MSG_ON_STATE_DETERMINED) {
            // 1 = inside, 0 = outside
            rangedBundle.putInt(ServiceUtils.EXTRA_REGION_STATE, regionDTO.monitorState == null ? 0 : (regionDTO.monitorState.isInside() ? 1 : 0));
        }

        //Now call the callback with results
        Message message = Message.obtain(null, what);
        message.setData(rangedBundle);

        Messenger messenger = mClients.get(regionDTO.packageName);
        if (messenger != null) {
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            //Fall back to a simple broadcast method if client not found
            Intent i = new Intent(regionDTO.packageName + BROADCAST_SUFFIX);
            rangedBundle.putInt(ServiceUtils.EXTRA_ACTION, what);
            i.putExtras(rangedBundle);
            sendBroadcast(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG("IBeaconService onDestroy");

        sIsServiceRunning = false;

        mRunnableHandler.removeCallbacksAndMessages(null);

        //Ensure we stop bluetooth crash detection.
        mCrashResolver.stop();

        //stop the computation
        if (mIsScanningGoing) {
            stopScanning();
        }

        mIsScanningPaused = false;
        mBluetoothAdapter = null;
        mClients.clear();
    }

    private void setupBackgroundAlarmScan() {//Stop the looper and schedule the alarm

        LOG("IBeaconService has no foreground clients.");
        boolean isAlarmSet = AlarmBroadcastReceiver.isAlarmSet(this);
        if (!isAlarmSet) {
            Cursor cursor = getContentResolver().query(IBeaconContract.Regions.CONTENT_URI, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                LOG("Scheduling new background alarm...");
                AlarmBroadcastReceiver.scheduleBackgroundAlarm(this);
            } else {
                LOG("No regions to process. Disabling IBeaconService until a region job is provided by a client.");
            }
        }
    }

    private boolean isInBackground() {
        return mClients.size() == 0 || mBindCount == 0;
    }

    private boolean isDoingNothing() {
        return !mIsScanningGoing && !mIsScanningPaused;
    }

    /**
     * Read all regions having given mode (1 = monitor, 2 = range).
     *
     * @param mode - monitor or range
     * @return cursor over the regions of the requested mode
     */
    private Cursor getRegions(int mode) {
        String selection = IBeaconContract.Regions.COLUMN_MODE + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(mode)};

        return getContentResolver().query(IBeaconContract.Regions.CONTENT_URI, null, selection, selectionArgs, null);
    }

    private ArrayList<RegionDTO> getRegionsFromCursor(Cursor cursor) {
        ArrayList<RegionDTO> regions = new ArrayList<RegionDTO>();
        if (cursor.moveToFirst()) {
            do {
                regions.add(new RegionDTO(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
            return regions;
        }

        return regions;
    }

    /**
     *
     * @return boolean true if the IBeaconService is running else false
     */
    public static boolean isServiceRunning() {
        return sIsServiceRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBindCount++;
        AlarmBroadcastReceiver.stopAlarmManager(IBeaconService.this);
        LOG("On bind called. BindCount : " + mBindCount);
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBindCount--;
        LOG("On Unbind called. BindCount : " + mBindCount);
        return super.onUnbind(intent);
    }

}
