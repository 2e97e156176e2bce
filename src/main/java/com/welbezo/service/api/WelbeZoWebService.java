/*
 * Builds and queues the authenticated HTTP calls this SDK makes to its backend, all through one
 * Volley RequestQueue, and loads network images through a Volley ImageLoader on that same queue.
 * getInstance lazily creates the single instance; its constructor reads clientid, secret and
 * baseurl from the app manifest's meta-data and hands them, with the queue, to an OAuthManager.
 * Requests come in pairs: a public method wraps its matching execute method in a Callable and
 * gives it to the OAuthManager together with the caller's tokenExpired flag. Each execute method
 * reads the current AccessToken, builds the URL with composeUrl, and enqueues a Gson-based request
 * that carries the caller's listeners and whose getHeaders adds a Bearer Authorization header.
 */
package com.welbezo.service.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.model.server.CouponMetricsResponse;
import com.welbezo.model.server.EventLogResponse;
import com.welbezo.model.server.LogsResponse;
import com.welbezo.model.server.SysInfoResponse;
import com.welbezo.model.server.TimingsResponse;
import com.welbezo.model.server.UserMetricsResponse;
import com.welbezo.model.web.ContentResponse;
import com.welbezo.model.web.TagsResponse;
import com.welbezo.model.web.Uuids;
import com.welbezo.service.LogManager;
import com.welbezo.service.api.oauth.OAuthManager;
import com.syvibex.IBeacon;
import com.syvibex.utils.LogUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Web service layer.
 * 
 */
public class WelbeZoWebService {

	/**
	 * Sent only to OAuthManager at construction; the URL path uses API_VERSION instead.
	 */
	public static final String SDK_VERSION = "2.1.2"; // sdk version
	/**
	 * Becomes the "/api/v2.1.2/" path segment that composeUrl puts before every resource.
	 */
	public static final String API_VERSION = "2.1.2";
	// Volley constants
	public static final String GET_UUIDS = "getUuids";
	/**
	 * Used only when the baseurl meta-data is absent and composeUrl is asked for production;
	 * IS_PRODUCTION is passed by every caller here.
	 */
	public static final String BASE_URL = "https://connect.welbezo.com";
	// Constants Staging Urls
	public static final String BASE_STAGING_URL = "https://staging.welbezo.com";
	/**
	 * Resource names are appended after "/api/v" + API_VERSION + "/" by composeUrl, so they carry
	 * no leading slash.
	 */
	public static final String UUIDS_RESOURCE = "uuids";
	/**
	 * executeCouponsForBeaconsRequest appends a beacons query string to this resource's URL.
	 */
	public static final String COUPONS_FOR_BEACONS_RESOURCE = "beacons/contents";
	/**
	 * POST_BEACON_METRICS, POST_USER_PROFILE and POST_COUPON_METRICS all resolve to "metrics".
	 */
	public static final String POST_BEACON_METRICS = "metrics";
	public static final String POST_USER_PROFILE = "metrics";
	public static final String TAGS_RESOURCE = "tags";
	public static final String POST_REALTIME_DATA = "realtime";
	public static final String POST_LOGS = "logs";
	/**
	 * executeSysInfoRequest extends this into "beacons/<sysId>/info".
	 */
	public static final String POST_SYS_INFO = "beacons";
	public static final String POST_COUPON_METRICS = "metrics";

	/**
	 * Flag for server selection. For staging, switch IS_PRODUCTION to false;
	 */
	public static final boolean IS_PRODUCTION = true;
	/**
	 * Default on-disk cache directory.
	 */
	public static final String WELBEZO_CACHE = "onyx_cache"; 
	/**
	 * Thread pool size for {@link RequestQueue}.
	 */
	public static final int THREAD_POOL_SIZE = 4;

	/**
	 * Created on the first getInstance call and kept for the life of the process; every later
	 * caller shares it.
	 */
	private static WelbeZoWebService sInstance;

	/**
	 * The app's package name; it goes into the "identifier" field of newJsonObjectBody and to
	 * OAuthManager.
	 */
	private String mIdentifier;

	/**
	 * Read from manifest meta-data in the constructor, so either may be null when the key is
	 * missing; both go only to OAuthManager.
	 */
	private String clientid;
	private String secret;
	/**
	 * The "baseurl" meta-data: when set, it replaces BASE_URL and BASE_STAGING_URL, and the token
	 * URL's base too.
	 */
	private String baseUrl;

	/**
	 * Serializes the TimingsMetrics and RealtimeData bodies each time Volley asks for a request
	 * body.
	 */
	private Gson gson = new Gson();

	/**
	 * Gets instance of this {@link WelbeZoWebService}.
	 * 
	 */
	public static WelbeZoWebService getInstance(Context context) {
		// Only the first call's context is used; later calls return the existing instance and
		// ignore their argument.
		if (sInstance == null) {
			
			sInstance = new WelbeZoWebService(context);
		}
		return sInstance;
	}

	/**
	 * One single instance of application {@link Context}.
	 */
	private Context mApplicationContext;
	/**
	 * Singleton instance of {@link RequestQueue}.
	 */
	private RequestQueue mRequestQueue;

	/**
	 * One and only one instance of {@link OAuthManager}.
	 */
	private OAuthManager mOAuthManager;

	/**
	 * Declare the constructor.
	 */
	private WelbeZoWebService(Context applicationContext) {
		LogManager.log("Webservice initialized");
		// The application context is kept instead of the caller's, so the singleton does not hold
		// on to an Activity.
		this.mApplicationContext = applicationContext.getApplicationContext();
		// The queue must exist before the ImageLoader and OAuthManager are built, since both are
		// given it.
		this.mRequestQueue = newRequestQueue(mApplicationContext);
		this.mIdentifier = mApplicationContext.getPackageName();
		// The memory cache for decoded images; the ImageLoader checks it before queueing an image
		// fetch.
		mCache = new BitmapLruCache();
		mImageLoader = new ImageLoader(mRequestQueue, mCache);

		// get client id and secret
		clientid = getAppMetaData(applicationContext, "clientid");
		secret = getAppMetaData(applicationContext, "secret");
		// May be null; composeUrl then falls back to BASE_URL or BASE_STAGING_URL.
		baseUrl = getAppMetaData(applicationContext, "baseurl");

		// OAuthManager shares this queue, so token calls and API calls run on the same four
		// network threads.
		this.mOAuthManager = new OAuthManager(clientid, secret, SDK_VERSION,
				mIdentifier, mApplicationContext, mRequestQueue, baseUrl);
	}

	/**
	 * Loads meta-data from applications manifest
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	private String getAppMetaData(Context context, String key) {
		try {
			// Asks the PackageManager for this app's own ApplicationInfo with GET_META_DATA so the
			// manifest's meta-data Bundle is filled in.
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// Returns null when the key is not in the Bundle, or when the value stored under it is
			// not a string.
			return bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("error",
					"Failed to load meta-data, NameNotFound: " + e.getMessage());
			return null;
		} catch (NullPointerException e) {
			Log.e("error",
					"Failed to load meta-data, NullPointer: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Creates a new {@link RequestQueue} with specified disk cache folder. With
	 * some additional custom settings (number of threads, etc.)
	 * 
	 * @param context
	 *            Context.
	 * @return A new {@link RequestQueue}.
	 */
	static RequestQueue newRequestQueue(Context context) {
		// Responses are cached in the "onyx_cache" folder under the app's cache directory, the
		// folder the platform may clear when storage runs low.
		File cacheDir = new File(context.getCacheDir(), WELBEZO_CACHE);

		HttpStack stack = new HurlStack();
		// HurlStack sends over HttpURLConnection; BasicNetwork adds Volley's retry and response
		// handling on top of it.
		Network network = new BasicNetwork(stack);

		// THREAD_POOL_SIZE sets how many network dispatcher threads run, so at most four requests
		// are on the wire at once.
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
				network, THREAD_POOL_SIZE);

		// Without start() no dispatcher threads run and every added request would stay queued.
		queue.start();
		return queue;
	}

	/**
	 * Get internal request queue.
	 * 
	 * @return RequestQueue object.
	 */
	public RequestQueue getRequestQueue() {
		return this.mRequestQueue;
	}

	/**
	 * Gets new {@link JsonObject} instance with commonly used body parameters.
	 * 
	 * @param function
	 *            String which corresponds with {@code function} key in json
	 *            object request.
	 * @return A new {@link JsonObject} instance with commonly used parameters
	 *         like function, identifier.
	 */
	private JsonObject newJsonObjectBody(String function) {
		// For function "SYS_INFO" and package "a.b" the result is
		// {"parameters":{"identifier":"a.b"},"function":"SYS_INFO"}.
		JsonObject jsonObject = new JsonObject();
		JsonObject jsonParams = new JsonObject();

		// Add identifier as parameter value
		jsonObject.add("parameters", jsonParams);
		// Filling jsonParams after it was added still shows in jsonObject, because add stores the
		// same object rather than a copy.
		jsonParams.addProperty("identifier", mIdentifier);

		// Add function
		jsonObject.addProperty("function", function);
		return jsonObject;
	}

	/**
	 * The Callable passes no data back; its call simply runs executeBeaconUuidsRequest with the
	 * caller's listeners when the OAuthManager invokes it.
	 */
	public void getBeaconUuids(
			final Listener<Uuids> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		LogManager.log("Get beacon uuids");

		// tokenExpired is passed straight through; whether and when call() runs is up to
		// checkTokenAndExecuteRequest.
		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executeBeaconUuidsRequest(listener, errorListener);
				// The returned 1 is a placeholder that Callable<Integer> requires; none of the
				// callers here use it.
				return 1;
			}
		}, tokenExpired, true);

	}

	public void executeBeaconUuidsRequest(
			final Listener<Uuids> listener,
			final ErrorListener errorListener) {

		LogManager.log("Execute beacon UUIds");
		// The token object is read once, here; the header closures below capture it and read its
		// string only when Volley asks for headers on a network thread.
		final AccessToken accessToken = mOAuthManager.getAccessToken(true);
		System.out.println("UUID new access token received");
		GsonBaseRequestGet<Uuids> beaconUuidsRequest = new GsonBaseRequestGet<Uuids>(
				composeUrl(UUIDS_RESOURCE, IS_PRODUCTION), Uuids.class,
				listener, errorListener) {

			@Override
			protected Response<Uuids> parseNetworkResponse(
					NetworkResponse response) {

				// Extract cache data
				Cache.Entry cacheEntry = parseCacheHeaders(response, CACHE_MAX_AGE);
				mRequestQueue.getCache().put(GET_UUIDS, cacheEntry);
				// Parsing of the body into Uuids and delivery to the listener are left to
				// GsonBaseRequestGet.
				return super.parseNetworkResponse(response);
			}

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				// A fresh map on each call, holding only the Bearer header; no Content-Type is set
				// for these GETs.
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();
				headers.put("Authorization", auth);

				return headers;
			}
		};
		// The request is sent without logRequest, unlike the other execute methods.
		mRequestQueue.add(beaconUuidsRequest);
	}


    /**
     * Same wrap-and-defer pattern as getBeaconUuids, running executeTagsRequest.
     */
    public void getTags(final Listener<TagsResponse> listener,
                                               final ErrorListener errorListener,
                                               boolean tokenExpired) {

        mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                executeTagsRequest(listener, errorListener);
                return 1;
            }
        }, tokenExpired, true);

    }

    /**
     * Unlike the UUID request, the tags response is not copied into the cache under a fixed key.
     */
    public void executeTagsRequest(final Listener<TagsResponse> listener,
                                                   final ErrorListener errorListener) {

        LogUtils.LOG("Get uuid request");

        final AccessToken accessToken = mOAuthManager
                .getAccessToken(true);

        GsonBaseRequestGet<TagsResponse> tagsRequest = new GsonBaseRequestGet<TagsResponse>(
                composeUrl(TAGS_RESOURCE, IS_PRODUCTION), TagsResponse.class,
                listener, errorListener) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders()
                    throws com.android.volley.AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                String auth = "Bearer " + accessToken.getAccessToken();
                headers.put("Authorization", auth);

                return headers;
            }
        };
        // Logs the final URL through LogManager before the request is queued.
        logRequest(tagsRequest);
        mRequestQueue.add(tagsRequest);
    }

	/**
	 * Gets UUIDs array from cache.
	 * 
	 * @return UUIDs array or {@code null} if there is no such record in cache.
	 */
	public Uuids getCacheUuids() {
		// Reads the entry that the UUID request's parseNetworkResponse stored; until that request
		// has once succeeded there is nothing under GET_UUIDS and null is returned.
		Cache.Entry entry = mRequestQueue.getCache().get(GET_UUIDS);
		if (entry == null || entry.data == null) {
			return null;
		} else {
			// No expiry check is made here, so a stored entry is returned however old it is. The
			// bytes are decoded with the platform default charset and parsed with
			// GsonBaseRequest's shared Gson.
			return GsonBaseRequest.mGson.fromJson(new String(entry.data),
					Uuids.class);
		}
	}

	/**
	 * beacons is captured by the Callable, so the list is read only when call() runs, not when
	 * this method is invoked.
	 */
	public void getCouponsForBeacons(
			final List<IBeacon> beacons,
			final Listener<ContentResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executeCouponsForBeaconsRequest(
						beacons, listener, errorListener);
				return 1;
			}
		}, tokenExpired, true);

	}

	public void executeCouponsForBeaconsRequest(
			final List<IBeacon> beacons,
			final Listener<ContentResponse> listener,
			final ErrorListener errorListener) {

		LogUtils.LOG("Get coupons for beacons request");

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		// With two beacons the string becomes
		// "?beacons[0][uuid]=U0&beacons[0][major]=M0&beacons[0][minor]=N0&beacons[1][uuid]=U1&...";
		// an empty list leaves it "", so the URL has no query at all.
		String beaconQueryString = "";

		// compose the query string
		for (int i = 0; i < beacons.size(); i++) {
			// Only the first beacon opens the query with "?"; every later one is joined with "&".
			if (i == 0) {
				beaconQueryString = beaconQueryString + "?beacons[" + i
						+ "][uuid]=" + beacons.get(i).getProximityUuid()
						+ "&beacons[" + i + "][major]="
						+ beacons.get(i).getMajor() + "&beacons[" + i
						+ "][minor]=" + beacons.get(i).getMinor();
			} else {
				beaconQueryString = beaconQueryString + "&beacons[" + i
						+ "][uuid]=" + beacons.get(i).getProximityUuid()
						+ "&beacons[" + i + "][major]="
						+ beacons.get(i).getMajor() + "&beacons[" + i
						+ "][minor]=" + beacons.get(i).getMinor();
			}
		}

		// A TypeToken type is passed rather than ContentResponse.class; the empty anonymous
		// subclass is what lets Gson read the type.
		Type respType = new TypeToken<ContentResponse>() {
		}.getType();

		// The query string is appended after composeUrl has already printed the URL, so that
		// printout lacks the beacon parameters.
		GsonBaseRequestGet<ContentResponse> couponsForBeaconsRequest = new GsonBaseRequestGet<ContentResponse>(
				composeUrl(COUPONS_FOR_BEACONS_RESOURCE, IS_PRODUCTION)
						+ beaconQueryString, respType, listener, errorListener) {
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();
				headers.put("Authorization", auth);

				return headers;
			}
		};
		logRequest(couponsForBeaconsRequest);
		mRequestQueue.add(couponsForBeaconsRequest);
	}

	/**
	 * userProfile is a ready-made JSON string; it is captured and sent as-is by the execute step.
	 */
	public void postGenericUserProfile(
			final String userProfile,
			final Listener<UserMetricsResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		System.out.println("FCB Check auth and make request");
		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executePostUserProfileRequest(
						userProfile, listener, errorListener);
				return 1;
			}

		}, tokenExpired, true);

	}

	public void executePostUserProfileRequest(
			final String userProfile,
			final Listener<UserMetricsResponse> listener,
			final ErrorListener errorListener) {

		System.out.println("FCB Execute request");
		LogUtils.LOG("Post user profile");

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		// The body actually sent is userProfile, returned by the getBody override below.
		JsonObject jsonBody = newJsonObjectBody("POST_USER_PROFILE");

		Type respType = new TypeToken<UserMetricsResponse>() {
		}.getType();

		GsonBaseRequest<UserMetricsResponse> postGenericUserProfile =

		new GsonBaseRequest<UserMetricsResponse>(
				composeUrl(POST_USER_PROFILE, IS_PRODUCTION), jsonBody,
				respType, listener, errorListener) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();

				headers.put("Authorization", auth);
				// Each of these metrics-style POSTs adds a JSON:API media type header next to the
				// Bearer token.
				headers.put("Content-Type", "application/vnd.api+json");

				return headers;
			}

			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {

				System.out.println("User profile body " + userProfile);
				// getBytes uses the platform default charset; the string is encoded again each
				// time Volley asks for the body.
				return userProfile.getBytes();
			};

		};
		logRequest(postGenericUserProfile);
		mRequestQueue.add(postGenericUserProfile);
	}

	/**
	 * sysId ends up as a path segment of the URL, not in the body.
	 */
	public void postSysInfo(final String sysId, final String sysInfo,
			final Listener<SysInfoResponse> listener,
			final ErrorListener errorListener, boolean tokenExpired) {

		System.out.println("FCB Check auth and make request");
		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executeSysInfoRequest(sysId, sysInfo, listener, errorListener);
				return 1;
			}

		}, tokenExpired, true);

	}

	public void executeSysInfoRequest(final String sysId,
			final String sysInfo, final Listener<SysInfoResponse> listener,
			final ErrorListener errorListener) {

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		JsonObject jsonBody = newJsonObjectBody("SYS_INFO");

		Type respType = new TypeToken<SysInfoResponse>() {
		}.getType();

		// For sysId "42" this gives the composed "beacons" URL followed by "/42/info".
		String url = composeUrl(POST_SYS_INFO, IS_PRODUCTION) + "/" + sysId
				+ "/info";

		GsonBaseRequest<SysInfoResponse> postSysInfo =

		new GsonBaseRequest<SysInfoResponse>(url, jsonBody, respType, listener, errorListener) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();

				headers.put("Authorization", auth);
				headers.put("Content-Type", "application/vnd.api+json");

				return headers;
			}

			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {

				System.out.println("SysInfo body " + sysInfo);
				// Sends the caller's sysInfo string as the body.
				return sysInfo.getBytes();
			};

		};
		logRequest(postSysInfo);
		mRequestQueue.add(postSysInfo);
	}

	/**
	 * couponMetrics is a preformatted JSON string, passed through unchanged to
	 * executePostCouponMetricsRequest.
	 */
	public void postCouponMetrics(
			final String couponMetrics,
			final Listener<CouponMetricsResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executePostCouponMetricsRequest(
						couponMetrics, listener, errorListener);
				return 1;
			}

		}, tokenExpired, true);

	}

	public void executePostCouponMetricsRequest(
			final String couponMetrics,
			final Listener<CouponMetricsResponse> listener,
			final ErrorListener errorListener) {

		LogUtils.LOG("Post coupon metrics");

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		// Tags the body with "POST_COUPON_METRICS", while the bytes sent come from couponMetrics
		// in getBody.
		JsonObject jsonBody = newJsonObjectBody("POST_COUPON_METRICS");

		Type respType = new TypeToken<CouponMetricsResponse>() {
		}.getType();

		GsonBaseRequest<CouponMetricsResponse> postCouponMetrics =

		new GsonBaseRequest<CouponMetricsResponse>(
				composeUrl(POST_COUPON_METRICS, IS_PRODUCTION), jsonBody,
				respType, listener, errorListener) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();

				headers.put("Authorization", auth);
				headers.put("Content-Type", "application/vnd.api+json");

				return headers;
			}

			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {

				System.out.println("Coupon metrics " + couponMetrics);
				return couponMetrics.getBytes();
			};

		};
		logRequest(postCouponMetrics);
		mRequestQueue.add(postCouponMetrics);
	}

	/**
	 * The parameter is named couponMetricsLog here and eventsLog in the execute method; it is the
	 * same string.
	 */
	public void postEventsLog(
			final String couponMetricsLog,
			final Listener<EventLogResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executePostEventsLogRequest(
						couponMetricsLog, listener, errorListener);
				return 1;
			}

		}, tokenExpired, true);

	}

	public void executePostEventsLogRequest(
			final String eventsLog,
			final Listener<EventLogResponse> listener,
			final ErrorListener errorListener) {

		LogUtils.LOG("Post events log");

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		// Uses the "metrics" resource through POST_COUPON_METRICS, so event logs go to the same
		// URL as coupon metrics, user profiles and beacon timings.
		JsonObject jsonBody = newJsonObjectBody("POST_COUPON_METRICS_LOG");

		Type respType = new TypeToken<EventLogResponse>() {
		}.getType();

		GsonBaseRequest<EventLogResponse> postEventsLog =

		new GsonBaseRequest<EventLogResponse>(
				composeUrl(POST_COUPON_METRICS, IS_PRODUCTION), jsonBody,
				respType, listener, errorListener) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();

				headers.put("Authorization", auth);
				headers.put("Content-Type", "application/vnd.api+json");

				return headers;
			}

			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {

				System.out.println("Coupon metrics log" + eventsLog);
				// The caller's eventsLog string becomes the request body.
				return eventsLog.getBytes();
			};

		};
		logRequest(postEventsLog);
		mRequestQueue.add(postEventsLog);
	}

	/**
	 * Works for any request type because only getUrl is read.
	 */
	private void logRequest(Request request) {
		LogManager.log("Request Url=" + request.getUrl());
	}

	/**
	 * Post app logs get response from server
	 * 
	 * @param logAbsolutePath
	 * @param fileName
	 * @param senderName
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
	 */
	public void postLogs(
			final String logAbsolutePath,
			final String fileName,
			final String senderName,
			final Listener<LogsResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		// The three file-related arguments are captured and handed to executePostLogs unchanged.
		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executePostLogs(
						logAbsolutePath, fileName, senderName,
						listener, errorListener);
				return 1;
			}
		}, tokenExpired, true);

	}

	/**
	 * Execute Post app logs get response from server
	 * 
	 * @param logAbsolutePath
	 * @param fileName
	 * @param senderName
	 * @param listener
	 * @param errorListener
	 */
	public void executePostLogs(
			final String logAbsolutePath,
			final String fileName,
			final String senderName,
			final Listener<LogsResponse> listener,
			final ErrorListener errorListener) {

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		Type respType = new TypeToken<LogsResponse>() {
		}.getType();

		// The log file's path and name and the sender name go to GsonBaseRequestMultipart, which
		// builds the request from them.
		GsonBaseRequestMultipart<LogsResponse> postLogsRequest =
				new GsonBaseRequestMultipart<LogsResponse>(
						logAbsolutePath, fileName,
						senderName, composeUrl(POST_LOGS, IS_PRODUCTION),
						respType, listener, errorListener) {
					/**
					 * Passing some request headers
					 * */
					@Override
					public Map<String, String> getHeaders()
							throws com.android.volley.AuthFailureError {
						// Only the Authorization header is set here; unlike the JSON posts, no
						// Content-Type is added.
						HashMap<String, String> headers = new HashMap<String, String>();

						String auth = "Bearer " + accessToken.getAccessToken();

						headers.put("Authorization", auth);

						return headers;
					}
				};

		logRequest(postLogsRequest);
		mRequestQueue.add(postLogsRequest);
	}

	/**
	 * Post beacons timings data.
	 * 
	 * @param timings
	 *            A {@link TimingsMetrics} instance containing timings data for
	 *            a set of beacons.
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
	 */
	public void postBeaconsTimings(
			final TimingsMetrics timings,
			final Listener<TimingsResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		// The Callable runs executePostBeaconsMetricsRequest, despite the method names saying
		// timings and metrics.
		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executePostBeaconsMetricsRequest(
						timings, listener, errorListener);
				return 1;
			}
		}, tokenExpired, true);
	}

	/**
	 * Executes post beacon timings information request.
	 * 
	 * @param timings
	 *            A {@link TimingsMetrics} instance containing timings data for
	 *            a set of beacons (Can't be {@code null}).
	 * @param listener
	 * @param errorListener
	 */
	public void executePostBeaconsMetricsRequest(
			final TimingsMetrics timings,
			final Listener<TimingsResponse> listener,
			final ErrorListener errorListener) {

		LogUtils.LOG("Post beacon timings request");

		// The token is read before the body is built; the body itself is built later, when Volley
		// calls getBody.
		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		// The function name here is "POST_METRICS", unlike the "POST_BEACON_METRICS" constant name
		// used for the URL.
		JsonObject jsonBody = newJsonObjectBody("POST_METRICS");

		Type respType = new TypeToken<TimingsResponse>() {
		}.getType();

		GsonBaseRequest<TimingsResponse> postBeaconsTimings =

		new GsonBaseRequest<TimingsResponse>(
				composeUrl(POST_BEACON_METRICS, IS_PRODUCTION), jsonBody,
				respType, listener, errorListener) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();

				headers.put("Authorization", auth);
				headers.put("Content-Type", "application/vnd.api+json");

				return headers;
			}

			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {

				System.out.println("Timings as json "
						+ gson.toJson(timings));
				// timings is serialized when the request is sent, not when it is queued, so
				// changes made to it in between are sent. A null timings would give the JSON
				// "null".
				return gson.toJson(timings).getBytes();
			};

		};
		logRequest(postBeaconsTimings);
		mRequestQueue.add(postBeaconsTimings);

	}

	/**
	 * Post real-time beacons data.
	 * 
	 * @param realtimeData
	 *            A {@link RealtimeData} instance containing real-time data for
	 *            a set of beacons.
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
	 */
	public void postBeaconRealtimeTimings(
			final RealtimeData realtimeData,
			final Listener<TimingsResponse> listener,
			final ErrorListener errorListener,
			boolean tokenExpired) {

		// Same wrap-and-defer pattern, running executePostBeaconsRealtimeTimingsRequest.
		System.out.println("RLT make realtime request");
		mOAuthManager.checkTokenAndExecuteRequest(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				executePostBeaconsRealtimeTimingsRequest(realtimeData,
						listener, errorListener);
				return 1;
			}
		}, tokenExpired, true);
	}

	/**
	 * Executes post real-time beacon timings request.
	 * 
	 * @param realtimeData
	 * @param listener
	 * @param errorListener
	 */
	public void executePostBeaconsRealtimeTimingsRequest(
			final RealtimeData realtimeData,
			final Listener<TimingsResponse> listener,
			final ErrorListener errorListener) {

		LogUtils.LOG("RLT execute beacon realtime timings request");

		final AccessToken accessToken = mOAuthManager
				.getAccessToken(true);

		// The response is parsed as TimingsResponse, the same type the timings post uses.
		JsonObject jsonBody = newJsonObjectBody("POST_REALTIME_DATA");

		Type respType = new TypeToken<TimingsResponse>() {
		}.getType();

		GsonBaseRequest<TimingsResponse> postBeaconsRealtimeTimings =

		new GsonBaseRequest<TimingsResponse>(
				composeUrl(POST_REALTIME_DATA, IS_PRODUCTION), jsonBody,
				respType, listener, errorListener) {

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders()
					throws com.android.volley.AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();

				String auth = "Bearer " + accessToken.getAccessToken();

				headers.put("Authorization", auth);
				headers.put("Content-Type", "application/vnd.api+json");

				return headers;
			}

			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {

				System.out.println("Realtime timings as json "
						+ gson.toJson(realtimeData));
				// Like the timings body, realtimeData is turned into JSON by the shared gson at
				// send time.
				return gson.toJson(realtimeData).getBytes();
			};

		};
		logRequest(postBeaconsRealtimeTimings);
		mRequestQueue.add(postBeaconsRealtimeTimings);
	}

	/**
	 * Composes the complete URL to make the request.
	 * 
	 * @param resource
	 *            String representing path to resource to access.
	 * @return Complete resource URL string.
	 */
	private String composeUrl(String resource, boolean isProduction) {
		// check for server
		// set the url
		String url = (baseUrl != null ? baseUrl : isProduction ? BASE_URL : BASE_STAGING_URL) + "/api/v"
				+ API_VERSION + "/" + resource;
		// The URL was built above: a non-null baseUrl wins, otherwise isProduction picks BASE_URL
		// or BASE_STAGING_URL. With no baseurl meta-data and resource "tags" the result is
		// BASE_URL + "/api/v2.1.2/tags".
		System.out.println("URL = " + url);
		return url;
	}

	/**
	 * Converts List of {@link IBeacon}'s to {@link JsonArray} object.
	 * 
	 * @param beacons
	 *            A {@link List} of {@link IBeacon}'s.
	 * @return A {@link JsonArray} which represents the array of beacon
	 *         information.
	 */
	private static JsonArray serializeIBeacons(List<? extends IBeacon> beacons) {
		// A null list gives an empty JsonArray instead of throwing.
		JsonArray array = new JsonArray();
		if (beacons == null) {
			return array;
		}

		for (IBeacon beacon : beacons) {
			// Each beacon becomes {"major":…, "minor":…, "uuid":…}, in list order.
			JsonObject object = new JsonObject();
			object.addProperty("major", beacon.getMajor());
			object.addProperty("minor", beacon.getMinor());
			object.addProperty("uuid", beacon.getProximityUuid());
			array.add(object);
		}
		return array;
	}

	/* DETAILED BEACON INFO RELATED WORK */

	private BitmapLruCache mCache;
	/**
	 * Built in the constructor on mRequestQueue and mCache, so images share the API queue's
	 * threads and disk cache.
	 */
	private ImageLoader mImageLoader;

	public void loadImage(final String url, NetworkImageView imageView) {
		// NetworkImageView runs the load itself through the shared ImageLoader. Volley's
		// ImageLoader expects to be called on the main thread.
		imageView.setImageUrl(url, mImageLoader);
	}

}
