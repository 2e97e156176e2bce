/*
 * A foreground Android service that loads region UUIDs and tags from the web service, ranges
 * beacons in those regions, and turns each ranging result into coupon requests, proximity and tag
 * events, analytics timings and broadcasts. Each start intent carries an action code in
 * EXTRA_ACTION that selects one flow. ACTION_INIT must come first, because only the UUID response
 * binds the beacon manager, adds this service as range listener and starts ranging. Scan results
 * arrive through the RangeListener callback or, after ACTION_GET_BEACONS, through a broadcast
 * receiver; both feed onBeaconsRangedInRegion, which keeps per-beacon state in mBeaconMap. Every
 * Volley request has an error listener that re-issues it once, with its final flag set to true, on
 * an HTTP 401.
 */
package com.welbezo.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Debug;
import android.os.IBinder;
import android.os.Parcelable;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welbezo.WelbeZoApplication;
import com.welbezo.analytics.AnalyticsManager;
import com.welbezo.model.RegionActivity;
import com.welbezo.model.Tag;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.server.LogsResponse;
import com.welbezo.model.server.TimingsResponse;
import com.welbezo.model.server.UserMetricsResponse;
import com.welbezo.model.web.BeaconUUID;
import com.welbezo.model.web.ContentResponse;
import com.welbezo.model.web.Coupon;
import com.welbezo.model.web.CouponsForBeacon;
import com.welbezo.model.web.TagsResponse;
import com.welbezo.model.web.Uuids;
import com.welbezo.service.api.GsonBaseRequest;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.api.OnyxServerException;
import com.welbezo.service.bluetooth.BleManager;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.BleNotAvailableException;
import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.IBeaconServiceNotAvailableException;
import com.syvibex.client.RangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * The main class of process WelbeZo service
 *
 */
public class SyviBex extends Service implements RangeListener, Response.ErrorListener{

    // Broadcast extra actions
    public static final String EXTRA_ACTION                = "extra_action";     // param
    /**
     * Intent extra keys. EXTRA_IBEACONS is read from start intents and from the ranging broadcast,
     * and it is written on the content.ibeacons broadcast.
     */
    public static final String EXTRA_REGION                = "extra_region";
    public static final String EXTRA_IBEACONS              = "extra_ibeacons";   // result
    public static final String EXTRA_COUPON_ID             = "coupon_id";
    public static final String EXTRA_COUPON_EVENT          = "coupon_event_name";

    //Broadcast extra file types
    public static final String EXTRA_LOG_PATH             = "logs_file_path";
    public static final String EXTRA_LOG_NAME             = "logs_file_name";
    public static final String EXTRA_SENDER_NAME          = "logs_sender_name";

    //Broadcast extra user profile
    public static final String EXTRA_USER_PROFILE_INFO    = "profile_info";     // param


    /**
     * Action codes read from EXTRA_ACTION. ACTION_IGNORE is the default handed to getIntExtra; it
     * falls into the default branch and does nothing.
     */
    private static final int ACTION_IGNORE                = 0;
    private static final int ACTION_INIT                  = 1;
    private static final int ACTION_GET_COUPONS           = 2;
    private static final int ACTION_GET_CONTENT           = 3;
    private static final int ACTION_GET_BEACONS           = 4;
    private static final int ACTION_POST_GENERIC_PROFILE  = 5;
    private static final int ACTION_POST_LOGS             = 6;
    private static final int ACTION_COUPON_EVENT          = 7;
    private static final int ACTION_COUPON_DELETE         = 8;

    /**
     * Error codes passed to the content listener's onError together with the exception that caused
     * them.
     */
    private static final int ERROR_TYPE_UNKNOWN            = -1;
    private static final int ERROR_TYPE_BLE_NOT_AVAILABLE  = -2;
    private static final int ERROR_TYPE_INIT               = -4;
    private static final int ERROR_TYPE_EXCEPTION          = -5;


    /**
     * At most one coupon request may be in flight. fetchCoupons sets this flag, and
     * couponsForBeaconsListener or the coupon error listener clears it.
     */
    private boolean mIsCouponRequestGoing        = false;
    /**
     * Set by getProximityUUIDs and cleared once UUIDs are handled or init gives up, so a repeated
     * ACTION_INIT cannot start a second init while one is pending.
     */
    private boolean mIsInitGoing                 = false;

    private IBeaconManager mIBeaconManager;
    private List<BeaconUUID> mProximityUUIDs     = new ArrayList<>();
    /**
     * Per-beacon state, found by IBeacon equality. This class adds an entry on a beacon's first
     * sighting and never removes one.
     */
    private Map<IBeacon, IBeaconInfo> mBeaconMap = new HashMap<>();
    private RegionsMonitor mRegionsMonitor;
    private AnalyticsManager mAnalyticsManager;
    private ContentManager mContentManager;

    /**
     * Replaced as a whole when a tags response carries a non-null list. getTagsList returns this
     * same list object.
     */
    private ArrayList<Tag> mTags = new ArrayList<>();
    private Gson gson = new Gson();

    private BleManager mBleManager;
    private WelbeZoManagerImpl mWelbeZoManager;
    private WelbeZoWebService mWebService;

    /**
     * Refers to this service, so the anonymous listeners in sendLogs can pass it as the Context
     * for their Toasts.
     */
    private SyviBex mSyviBex;


    /**
     * Static, so isServiceRunning can be asked without an instance. It is true from onCreate until
     * onDestroy.
     */
    private static boolean sIsRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.log("SyviBex onCreate");
        // The method trace started here runs until onDestroy stops it.
        Debug.startMethodTracing("service");
        sIsRunning = true;

        // Every manager is built here, before onStartCommand can run, because all the action
        // branches use them.
        mIBeaconManager = IBeaconApplication.getIBeaconManager(getApplicationContext());
        mWebService = WelbeZoWebService.getInstance(this);
        mRegionsMonitor = new RegionsMonitor(regionsListener, this);
        mWelbeZoManager = WelbeZoManagerImpl.getInstance(this);
        mAnalyticsManager = new AnalyticsManager(this);
        mContentManager = new ContentManager(this, mAnalyticsManager, mWebService);

        mBleManager = BleManager.getInstance(this, mWebService);
        mSyviBex = this;

        // The notification shown while the service runs in the foreground.
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
            .setContentTitle(getString(R.string.foreground_mode_title))
            .setContentText(getString(R.string.foreground_mode_text))
            .setSmallIcon(R.drawable.beacon_32x32).setAutoCancel(true)
            .setLights(Color.BLACK, 500, 500);
        // startForeground needs a nonzero notification id. Foreground status keeps the service and
        // its scanning running while the app is in the background.
        startForeground(1307, builder.build());
    }

    /**
     * Returns true only when it has stopped the service, and the caller must then skip binding and
     * ranging. If the Bluetooth check throws, the error is reported and stopSelf is requested, and
     * the method then still goes on to the beacon-service check below.
     */
    private boolean checkBleAndCloseIfNeeded() {
        try {
            if(!mIBeaconManager.isBluetoothAvailable()) {
                onError(ERROR_TYPE_BLE_NOT_AVAILABLE, new BleNotAvailableException("Bluetooth is turned off."));
                stopSelf();
                mWelbeZoManager.setForegroundMode(false);
                return true;
            }
        }
        catch(Exception e) {
            onError(ERROR_TYPE_UNKNOWN, e);
            stopSelf();
            mWelbeZoManager.setForegroundMode(false);
        }

        // The beacon scanning service must be present. If it is not, the client is told with
        // ERROR_TYPE_UNKNOWN and the service stops.
        if(!mIBeaconManager.isIBeaconServiceAvailable()) {
            onError(ERROR_TYPE_UNKNOWN, new IBeaconServiceNotAvailableException("IBeaconService application is not available. It must be installed in order to receive iBeacon scans."));
            stopSelf();
            mWelbeZoManager.setForegroundMode(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Teardown: detach from the beacon manager, stop region monitoring and drop queued API
     * requests, so callbacks no longer reach this destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.stopMethodTracing();
        System.out.println("Destroy OnyxService");
        LogManager.log("SyviBex onDestroy");
        sIsRunning = false;
        mIBeaconManager.removeRangeListener(this);
        mIBeaconManager.unBind(this);
        mRegionsMonitor.cancel();
        cancelAllRequests();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, hence the flag check.
        if(isReceiverRegistered) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.log("SyviBex onStartCommand " + intent.getExtras());
        // Intents without EXTRA_ACTION are only logged.
        if(intent.hasExtra(EXTRA_ACTION)) {
            int action = intent.getIntExtra(EXTRA_ACTION, ACTION_IGNORE);
            // May be null when the intent has no beacon list. fetchCoupons returns early on null,
            // while fetchContent passes it on to the web service unchanged.
            ArrayList<IBeacon> iBeacons = intent.getParcelableArrayListExtra(EXTRA_IBEACONS);
            switch(action) {
                // init
                case ACTION_INIT:
                    // Init runs three independent requests. Only getProximityUUIDs sets
                    // mIsInitGoing, and ranging starts when its response arrives.
                    if(!mIsInitGoing) {
                        getTags();
                        getProximityUUIDs();
                        mContentManager.checkForCouponMetrics();
                    }
                    break;
                // get coupons
                case ACTION_GET_COUPONS: {
                    fetchCoupons(iBeacons);
                }
                break;
                case ACTION_GET_CONTENT:
                    fetchContent(iBeacons);
                    break;
                // Switches the scan source: the beacon manager is unbound and scans come instead
                // as broadcasts named package name plus ".ibeacons". The next successful UUID
                // response binds again and unregisters this receiver.
                case ACTION_GET_BEACONS: {
                    mContentManager.checkForCouponMetrics();
                    mIBeaconManager.unBind(this);
                    isReceiverRegistered = true;
                    String addr = getApplicationContext().getPackageName() + ".ibeacons";
                    registerReceiver(receiver, new IntentFilter(addr));
                } break;

                case ACTION_POST_GENERIC_PROFILE: {
                    String genericProfileInfo = intent.getStringExtra(EXTRA_USER_PROFILE_INFO);
                    sendGenericUserProfile(genericProfileInfo);
                }
                break;

                case ACTION_POST_LOGS: {
                    String logsFilePath = intent.getStringExtra(EXTRA_LOG_PATH);
                    String logsFileName = intent.getStringExtra(EXTRA_LOG_NAME);
                    String senderName   = intent.getStringExtra(EXTRA_SENDER_NAME);
                    System.out.println("LGS ONXService Log path " + logsFilePath + " filename " + logsFileName);
                    sendLogs(logsFilePath, logsFileName, senderName);
                }
                break;

                case ACTION_COUPON_EVENT: {
                    // The id travels as a long and is narrowed to int here. When the extra is
                    // absent, the value stays -1.
                    int couponId = (int) intent.getLongExtra(EXTRA_COUPON_ID, -1);
                    String couponEvent = intent.getStringExtra(EXTRA_COUPON_EVENT);
                    // The event is attributed to the beacon chosen by findNearbyBeacon. With no
                    // ranged beacons, both the beacon and its info are null.
                    IBeacon iBeacon = findNearbyBeacon();
                    IBeaconInfo iBeaconInfo = (iBeacon == null) ? null :mBeaconMap.get(iBeacon);
                    mContentManager.processCouponEvent(couponId, couponEvent, -1, iBeacon, iBeaconInfo);
                }
                break;

                case ACTION_COUPON_DELETE:
                    // Unlike the coupon event branch, the id is kept as a long here.
                    long couponId = intent.getLongExtra(EXTRA_COUPON_ID,-1);
                    mContentManager.deleteCoupon(couponId);
                    break;

                default:
                    break;
            }
        }

        // START_REDELIVER_INTENT makes the system restart the service with the last intent if the
        // process is killed before the intent is handled.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on region exit. It posts the region's collected timings and deletes the stored ".visit"
     * file named after the metrics id, but only when the server reports result true.
     */
    private void sendVisitData(final Region region) {
        final TimingsMetrics timingsMetrics = mAnalyticsManager.getTimingsForRegion(region);
        final Response.Listener<TimingsResponse> visitListener = new Response.Listener<TimingsResponse>() {
            @Override
            public void onResponse(TimingsResponse timingsResponse) {
                if(timingsResponse.timings.result) {
                    mAnalyticsManager.deleteVisitFile(timingsMetrics.getId() + ".visit");
                    LogManager.log("SUCCESS, Visit timings sent");
                } else {
                    LogManager.log("FAILED, Visit timings not sent");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the first 401 triggers the retry. Any other error, or a 401 on the retry,
                // ends the attempt without telling the client, and the .visit file is kept.
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.postBeaconsTimings(timingsMetrics, visitListener, this, true);
                }
            }
        };
        mWebService.postBeaconsTimings(timingsMetrics, visitListener, errorListener, false);
        // Region timings are reset as soon as the request is queued, not on success. The listeners
        // keep the metrics object fetched at the start of the method.
        mAnalyticsManager.resetBeaconsTimingsForRegion(region);
    }

    /**
     * Same post-and-delete flow for metrics supplied by the caller. Unlike sendVisitData, it does
     * not reset any region timings.
     */
    public void sendStoredVisitData(final TimingsMetrics timingsMetrics) {
        final Response.Listener<TimingsResponse> visitListener = new Response.Listener<TimingsResponse>() {
            @Override
            public void onResponse(TimingsResponse timingsResponse) {
                if(timingsResponse.timings.result) {
                    mAnalyticsManager.deleteVisitFile(timingsMetrics.getId() + ".visit");
                    LogManager.log("SUCCESS, Visit timings sent");
                } else {
                    LogManager.log("FAILED, Visit timings not sent");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.postBeaconsTimings(timingsMetrics, visitListener, this, true);
                }
            }
        };
        mWebService.postBeaconsTimings(timingsMetrics, visitListener, errorListener, false);
    }

    private void getTags() {
        LogManager.log("Get tags");
        final Response.Listener<TagsResponse> listener = new Response.Listener<TagsResponse>() {
            @Override
            public void onResponse(TagsResponse tagsResponse) {
                // A null tag list leaves the tags held earlier unchanged.
                if(tagsResponse.tags != null) {
                    mTags.clear();
                    mTags.addAll(tagsResponse.tags);
                    LogManager.log("SUCCESS, Tags received " + gson.toJson(tagsResponse.tags));
                } else {
                    LogManager.log("FAILED, Tags not received " + gson.toJson(tagsResponse.tags));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.getTags(listener, this, true);
                }
                // The error goes to onErrorResponse even when a retry was just queued, so the
                // client is also told about the first 401.
                SyviBex.this.onErrorResponse(error);
            }
        };
        mWebService.getTags(listener, errorListener, false);
    }

    public void sendRealtimeData(final RealtimeData realtimeData) {
        final Response.Listener<TimingsResponse> postRealtimeTimingsListener = new Response.Listener<TimingsResponse>() {
            @Override
            public void onResponse(TimingsResponse response) {
                if(response.timings.result) {
                    LogManager.log("SUCCESS, Realtime timings sent");
                } else {
                    LogManager.log("FAILED, Realtime timings not sent, msg=" + response.timings.msg);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                // Apart from the one 401 retry, failures of realtime posts are not forwarded to
                // onErrorResponse.
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.postBeaconRealtimeTimings(realtimeData, postRealtimeTimingsListener, this, true);
                }
            }
        };
        mWebService.postBeaconRealtimeTimings(realtimeData, postRealtimeTimingsListener, errorListener, false);
    }

    private void sendGenericUserProfile(final String userProfile) {
        final Response.Listener<UserMetricsResponse> userProfileListener = new Response.Listener<UserMetricsResponse>() {
            @Override
            public void onResponse(UserMetricsResponse response) {
                if(response.userMetrics.result) {
                    LogManager.log("SUCCESS, User profile sent ");
                } else {
                    LogManager.log("FAILED, User profile not sent, msg='" + response.userMetrics.msg + "'");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a first 401 the profile string is re-posted unchanged; every error, including
                // that 401, is also passed on to the client.
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.postGenericUserProfile(userProfile, userProfileListener, this, true);
                }
                SyviBex.this.onErrorResponse(error);
            }
        };
        mWebService.postGenericUserProfile(userProfile, userProfileListener, errorListener, false);
    }

    private void sendLogs(final String logAbsolutePath, final String fileName, final String senderName) {
        System.out.println("LGS sendLogs make request");
        final Response.Listener<LogsResponse> listener = new Response.Listener<LogsResponse>() {
            @Override
            public void onResponse(LogsResponse response) {
                // On success the log file is emptied, so a later send starts from an empty file. A
                // false result leaves the file as it is.
                if(response.result){
                    Toast.makeText(mSyviBex, "Logs sent successfully!", Toast.LENGTH_LONG).show();
                    clearFileContent(logAbsolutePath, fileName);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure Toast appears only when no retry is issued.
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.postLogs(logAbsolutePath, fileName, senderName, listener, this, true);
                } else {
                    Toast.makeText(mSyviBex, "Logs not sent. Please try again later.", Toast.LENGTH_LONG).show();
                }
                SyviBex.this.onErrorResponse(error);
            }
        };
        mWebService.postLogs(logAbsolutePath, fileName, senderName, listener, errorListener, false);
    }

    /**
     * True while the receiver is registered. ACTION_GET_BEACONS sets it, and uuidsListener and
     * onDestroy read it.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Unpacks the broadcast's beacon list and region and sends them down the same path as a
     * RangeListener callback.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<IBeacon> iBeacons = intent.getParcelableArrayListExtra(EXTRA_IBEACONS);
            Region region = intent.getParcelableExtra(EXTRA_REGION);
            onBeaconsRangedInRegion(iBeacons, region);
        }
    };


    /**
     * Per-scan processing; beacons must not be null. Analytics and the region monitor get the full
     * list first, then each beacon is classed as a first sighting or a repeat, and coupons are
     * requested for the beacons collected along the way.
     */
    public void onBeaconsRangedInRegion(List<IBeacon> beacons, Region region) {
        mAnalyticsManager.updateBeaconsTimingsForRegion(region, beacons);
        mRegionsMonitor.updateRegionActivity(region, beacons);

        Iterator<IBeacon> it = beacons.iterator();
        ArrayList<IBeacon> parcelableIBeacons = new ArrayList<IBeacon>();

        // One timestamp covers every beacon in this scan, so the delay checks below compare
        // against the same instant.
        long currentTime = new Date().getTime();


        while(it.hasNext()) {
            IBeacon iBeacon = it.next();

            IBeaconInfo iBeaconInfo = getBeaconMap().get(iBeacon);
            // First sighting: a clone is queued for a coupon request, and the new beacon counts as
            // a proximity change.
            if(iBeaconInfo ==null) {
                iBeaconInfo = new IBeaconInfo(region, currentTime);
                iBeaconInfo.setCurrentProximity(iBeacon.getProximity());
                iBeaconInfo.setBeacon(iBeacon);
                getBeaconMap().put(iBeacon, iBeaconInfo);


                // Request content on the first scan
                parcelableIBeacons.add((IBeacon) iBeacon.clone());

                mContentManager.onBeaconChangedProximity(iBeacon, iBeaconInfo);

                LogManager.log("Beacon " + iBeacon.getMajor() + "/" + iBeacon.getMinor());

            } else {
                // The stored current proximity moves into last before the new reading is stored,
                // so the comparison below sees the change between consecutive scans.
                iBeaconInfo.setLastProximity(iBeaconInfo.getCurrentProximity());
                iBeaconInfo.setCurrentProximity(iBeacon.getProximity());

                // The delay is in seconds and lastSeenTime in milliseconds. With delay 30, last
                // seen at 10,000 ms and now 41,000 ms, the gap is 31,000 ms, which is at least
                // 30,000, so coupons are requested again and lastSeenTime becomes 41,000. A delay
                // of 0 or less never re-requests after the first sighting.
                int delay = iBeaconInfo.getDelay();

                // Add coupons request of the beacons for which the delay exceeded
                if(delay > 0 && (currentTime - iBeaconInfo.getLastSeenTime() >= iBeaconInfo.getDelay() * 1000)) {
                    parcelableIBeacons.add((IBeacon) iBeacon.clone());
                    iBeaconInfo.setLastSeenTime(currentTime);
                }

                // Compare Last Proximity and Current Proximity values
                if(iBeaconInfo.getLastProximity() != iBeaconInfo.getCurrentProximity()) {

                    mContentManager.onBeaconChangedProximity(iBeacon, iBeaconInfo);

                    if(iBeaconInfo.isRealtime()) {
                        mAnalyticsManager.sendRealTimeDataForBeacon(iBeacon, region);
                    }
                }

                // Called on every repeat sighting but not on the first one.
                mContentManager.onBeaconDetected(iBeacon, iBeaconInfo);
            }
        }


        System.out.println("BCN Request content " + mWelbeZoManager.isCouponEnabled() + " beacons = " + gson.toJson(parcelableIBeacons));
        // If a coupon request is already in flight, fetchCoupons drops this whole batch. The
        // lastSeenTime of those beacons was already moved on, so they wait a full delay before
        // being requested again.
        if(mWelbeZoManager.isCouponEnabled()) {
            fetchCoupons(parcelableIBeacons);
        }

        System.out.println("BCN Found " + gson.toJson(beacons));
        System.out.println("BCN Is BCN Retrieval Enabled = " + mWelbeZoManager.isAPIEnabled() + " sent to " + getPackageName() + ".content.ibeacons");
        if(mWelbeZoManager.isAPIEnabled()) {
            Intent intent = new Intent(getPackageName() + ".content.ibeacons");
            // The cast requires callers to pass an ArrayList; any other List type throws
            // ClassCastException here.
            intent.putParcelableArrayListExtra(SyviBex.EXTRA_IBEACONS, (ArrayList<IBeacon>) beacons);
            sendBroadcast(intent);
            if(mWelbeZoManager.getContentListener() != null) {
                mWelbeZoManager.getContentListener().didRangeBeaconsInRegion(beacons);
            }
        }
    }

    /**
     * Uses the same endpoint as fetchCoupons, but the results go to sendContentResult. No beacon
     * info is updated and there is no in-flight guard.
     */
    private void fetchContent(final ArrayList<IBeacon> iBeacons) {
        final Response.Listener<ContentResponse> contentListener = new Response.Listener<ContentResponse>() {
            @Override
            public void onResponse(ContentResponse contentResponse) {
                ArrayList<Coupon> content = new ArrayList<>();
                // Content from every beacon entry is merged into one flat list.
                for(CouponsForBeacon contentForBeacon : contentResponse.beacons) {
                    content.addAll(contentForBeacon.content);
                }
                sendContentResult(content);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.getCouponsForBeacons(iBeacons, contentListener, this, true);
                }
                SyviBex.this.onErrorResponse(error);
            }
        };
        mWebService.getCouponsForBeacons(iBeacons, contentListener, errorListener, false);
    }

    private void fetchCoupons(final ArrayList<IBeacon> parcelableIBeacons) {
        // A call made while a request is pending is dropped, not queued.
        if(mIsCouponRequestGoing)
            return;

        if(parcelableIBeacons == null || parcelableIBeacons.size() == 0) {
            return;
        }

        mIsCouponRequestGoing = true;

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    // The retry reuses the shared couponsForBeaconsListener, which also clears the
                    // in-flight flag.
                    mWebService.getCouponsForBeacons(parcelableIBeacons, couponsForBeaconsListener, this, true);
                }
                // Cleared on every error, including the 401 that just queued a retry. A new fetch
                // can therefore start while that retry is still pending.
                mIsCouponRequestGoing = false;
                SyviBex.this.onErrorResponse(error);
            }
        };
        mWebService.getCouponsForBeacons(parcelableIBeacons, couponsForBeaconsListener, errorListener, false);
    }

    /**
     * Opening with append set to false truncates the file, so it is empty once the writer is
     * closed. A missing directory means nothing is done, and an IOException is only printed.
     */
    private void clearFileContent(String logAbsolutePath, String fileName) {
        try {
            File directory = new File(logAbsolutePath);
            if(directory.exists()) {
                File file = new File(directory,fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.write("");
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {
            System.out.println("IOException");
        }
    }

    //
    //
    // Listeners
    //
    //

    private Response.Listener<Uuids> uuidsListener = new Response.Listener<Uuids>() {
        // Handles the UUID list from the server and also the cached copy replayed by
        // getProximityUUIDs. It registers regions to monitor, stores the UUIDs and starts ranging.
        @Override
        public void onResponse(Uuids uuidsResponse) {
            LogManager.log("Uuids received " + gson.toJson(uuidsResponse));
            ArrayList<RegionActivity> regionActivityList = new ArrayList<RegionActivity> ();

            for(BeaconUUID uuid:uuidsResponse.uuids) {
                // Built with the same Region arguments as in registerProximityUUIDs, so monitored
                // and ranged regions match.
                regionActivityList.add(new RegionActivity(new Region(uuid.getUuid(), uuid.getUuid(),null, null)));
            }

            mRegionsMonitor.registerRegions(regionActivityList);

            // The list must be replaced before registerProximityUUIDs runs, because that method
            // ranges exactly what this list holds.
            mProximityUUIDs.clear();
            mProximityUUIDs.addAll(uuidsResponse.uuids);

            // Binding and ranging happen only if Bluetooth and the beacon service are available.
            // Once bound, the ACTION_GET_BEACONS receiver is dropped, so scans come from one
            // source only.
            if(!checkBleAndCloseIfNeeded()) {
                mIBeaconManager.bind(SyviBex.this);
                mIBeaconManager.addRangeListener(SyviBex.this);
                registerProximityUUIDs();
                if(isReceiverRegistered) {
                    isReceiverRegistered = false;
                    unregisterReceiver(receiver);
                }
            }
            // Init counts as finished even when the checks stopped the service.
            mIsInitGoing = false;
        }
    };

    private void getProximityUUIDs() {
        LogManager.log("Get UUIDS ");
        mIsInitGoing = true;
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if(!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    mWebService.getBeaconUuids(uuidsListener, this, true);

                } else {
                    mIsInitGoing = false;
                    // For any error other than a first 401, the cached GET_UUIDS response is used
                    // if Volley has one. Only when nothing is cached does init fail and the
                    // service stop.
                    Cache.Entry entry = mWebService.getRequestQueue().getCache().get(WelbeZoWebService.GET_UUIDS);
                    if(entry == null) {
                        // Init failed and nothing is cached, so stop itself
                        onError(ERROR_TYPE_INIT, new InitException());
                        stopSelf();
                        mWelbeZoManager.setForegroundMode(false);
                    } else {
                        uuidsListener.onResponse(mWebService.getCacheUuids());
                    }
                }
            }
        };
        mWebService.getBeaconUuids(uuidsListener, errorListener, false);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<IBeacon, IBeaconInfo> getBeaconMap() {
        return mBeaconMap;
    }

    /**
     * Matches on major and minor only, ignoring the UUID. If several keys match, the last one the
     * HashMap iterates wins, and that order is unspecified. Returns null when there is no match.
     */
    private IBeaconInfo getBeaconInfo(int major, int minor) {
        IBeacon detectedBeacon = null;
        for(IBeacon iBeacon : getBeaconMap().keySet()) {
            if(iBeacon.getMajor() == major && iBeacon.getMinor() == minor) {
                detectedBeacon = iBeacon;
            }
        }
        if(detectedBeacon != null) {
            return getBeaconMap().get(detectedBeacon);
        }
        return null;
    }

    /**
     * Starts from the first entry in map order. A later beacon replaces the current pick only if
     * its proximity value is lower and its lastSeenTime is strictly later. Example: the pick has
     * proximity 2, seen at 1000; a candidate with proximity 1 seen at 2000 replaces it, while one
     * seen at 500 does not. Returns null for an empty map, and the result can depend on iteration
     * order.
     */
    public IBeacon findNearbyBeacon() {
        IBeacon fallback = null;
        IBeaconInfo iBeaconInfoFallback = null;

        Iterator<Map.Entry<IBeacon, IBeaconInfo>> it = mBeaconMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<IBeacon, IBeaconInfo> entry = it.next();
            IBeacon iBeacon = entry.getKey();
            if(fallback == null) {
                fallback = iBeacon;
                iBeaconInfoFallback = entry.getValue();
                continue;
            }

            IBeaconInfo iBeaconInfo = entry.getValue();

            if(iBeacon.getProximity() < fallback.getProximity()) {
                // If more close, than compare timestamp
                Date current = new Date(iBeaconInfo.getLastSeenTime());
                Date fallbackDate = new Date(iBeaconInfoFallback.getLastSeenTime());
                int comRes = current.compareTo(fallbackDate);

                if(comRes > 0) {
                    fallback = iBeacon;
                    iBeaconInfoFallback = iBeaconInfo;
                }
            }
        }
        return fallback;
    }

    /**
     * Cancels only GsonBaseRequest instances, including subclasses, in the shared queue. Volley
     * does not deliver responses for cancelled requests, so their listeners never run.
     */
    private void cancelAllRequests() {
        // Cancel all the requests currently in the request queue
        mWebService.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Do I have to cancel this?
                if(request instanceof GsonBaseRequest) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isServiceRunning() {
        return sIsRunning;
    }

    /**
     * Stops every region being ranged, then starts one region per stored UUID. An exception is
     * only logged, so a failure partway can leave only some regions ranged.
     */
    public void registerProximityUUIDs() {
        try {
            Collection<Region> regions = mIBeaconManager.getRangedRegions();
            Iterator<Region> iterator = regions.iterator();
            while (iterator.hasNext()) {
                mIBeaconManager.stopRangingBeaconsInRegion(iterator.next());
            }
            Iterator<BeaconUUID> iterator2 = mProximityUUIDs.iterator();
            while (iterator2.hasNext()){
                String uuid = iterator2.next().getUuid();
                Region region = new Region(uuid, uuid, null, null);
                mIBeaconManager.startRangingBeaconsInRegion(region);
            }
        } catch(Exception e) {
            LogManager.log("Exception " + e.getMessage() + " in registerProximityUUIDs");
        }
    }

    /**
     * Stops all ranged regions. Unlike registerProximityUUIDs, exceptions are not caught here.
     */
    public void unregisterProximityUUIDs() {
        Collection<Region> regions = mIBeaconManager.getRangedRegions();
        Iterator<Region> iterator = regions.iterator();
        while (iterator.hasNext()) {
            mIBeaconManager.stopRangingBeaconsInRegion(iterator.next());
        }

    }
    private Response.Listener<ContentResponse> couponsForBeaconsListener = new Response.Listener<ContentResponse>() {
        @Override
        public void onResponse(ContentResponse contentResponse) {
            // Cleared first, so a new coupon fetch can start even if processing below throws.
            mIsCouponRequestGoing = false;
            ArrayList<Coupon> coupons = new ArrayList<>();
            // A null response still sends an empty list to addCoupons.
            if(contentResponse != null) {
                for(CouponsForBeacon contentForBeacon:contentResponse.beacons) {
                    coupons.addAll(contentForBeacon.content);

                    IBeaconInfo iBeaconInfo = getBeaconInfo(contentForBeacon.beacon.getMajor(), contentForBeacon.beacon.getMinor());
                    if(iBeaconInfo == null) {
                        // A beacon never ranged here has no info to update; its coupons are still kept.
                        continue;
                    }
                    // Server settings are copied onto the local info. The delay sets the
                    // re-request interval and the realtime flag controls realtime analytics in
                    // onBeaconsRangedInRegion.
                    iBeaconInfo.setDelay(contentForBeacon.beacon.getDelay());
                    iBeaconInfo.setRange(contentForBeacon.beacon.getRange());
                    iBeaconInfo.setTags(contentForBeacon.beacon.getTags());
                    iBeaconInfo.setRealtime(contentForBeacon.beacon.getRealtime());
                    iBeaconInfo.setMajor(contentForBeacon.beacon.getMajor());
                    iBeaconInfo.setMinor(contentForBeacon.beacon.getMinor());
                    iBeaconInfo.setGetInfo(contentForBeacon.beacon.getGetInfo());

                    // Tags are stored for timings by major, minor and the unique id of the region
                    // the beacon was first ranged in.
                    mAnalyticsManager.setTagsForBeaconTimings(contentForBeacon.beacon.getMajor(),
                            contentForBeacon.beacon.getMinor(), contentForBeacon.beacon.getTags(), iBeaconInfo.getRegion().getUniqueId());

                    mContentManager.addTriggers(contentForBeacon.triggers);

                    System.out.println("CHR Read info for beacon " + iBeaconInfo.getBeacon().getMinor() + " status " + iBeaconInfo.getGetInfo() +
                            " date= " + new Date().toString());
                    // When the server asks for it, BLE characteristics are read again each time
                    // coupons for this beacon arrive.
                    if(iBeaconInfo.getGetInfo()) {
                        mBleManager.readCharacteristicsForDevice(iBeaconInfo.getBeacon(), iBeaconInfo);
                    }
                }

            }

            // Receives every coupon in the response, including those for beacons with no local
            // info.
            mContentManager.addCoupons(coupons);
        }
    };

    /**
     * Broadcasts coupons under the package name plus ".coupons".
     */
    public void sendCouponResult(ArrayList<Coupon> coupons) {
        Intent intent = new Intent(getPackageName() + ".coupons");
        intent.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_COUPONS, coupons);
        sendBroadcast(intent);
    }

    /**
     * In the foreground the content goes only to the listener, and it is dropped if none is set.
     * Otherwise it is broadcast under the package name plus ".content".
     */
    private void sendContentResult(ArrayList<? extends Parcelable> contentList) {
        if(mWelbeZoManager.isInForeground()) {
            // Send to listener
            if(mWelbeZoManager.getContentListener() != null) {
                mWelbeZoManager.getContentListener().onContentReceived(contentList);
            }
        } else {
            // Send to broadcast receiver
            Intent intent = new Intent(getPackageName()+".content");
            intent.putParcelableArrayListExtra(WelbeZoApplication.EXTRA_CONTENT, contentList);
            sendBroadcast(intent);
        }
    }


    //
    //
    // Listener
    //
    private RegionsListener regionsListener = new RegionsListener() {
        @Override
        public void onExitRegion(Region region) {
            System.out.println("Exit region" + region.getUniqueId());
            LogManager.log("Exit region " + region.getUniqueId());
            sendVisitData(region);
        }

        @Override
        public void onEnterRegion(Region region) {
            LogManager.log("Enter region " + region.getUniqueId());
        }

        @Override
        public void onEnterTag(int tagId) {
            LogManager.log("Enter tag zone " + tagId);
            mContentManager.entryTriggerForTag(tagId);
        }

        @Override
        public void onExitTag(int tagId) {
            LogManager.log("Exit tag zone " + tagId);
            mContentManager.exitTriggerForTag(tagId);
        }
    };


    /**
     * The error reaches the client only when there is an exception and a content listener is set.
     * Otherwise it is dropped.
     */
    private void onError(int errorType, Exception exception) {
        // Notify SDK client about the error
        if(exception != null && mWelbeZoManager.getContentListener() != null) {
            mWelbeZoManager.getContentListener().onError(errorType, exception);
        }
    }

    public ArrayList<Tag> getTagsList() {
        return mTags;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
        Exception exception = volleyError;
        // When the server sent a body, the client gets it as text, decoded with the platform
        // default charset, inside OnyxServerException. Otherwise it gets the VolleyError itself.
        // Both are reported as ERROR_TYPE_EXCEPTION.
        if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            exception = new OnyxServerException(new String(volleyError.networkResponse.data));
        }
        onError(ERROR_TYPE_EXCEPTION, exception);
    }
}
