/*
 * Static entry points for the SDK and its sample app: shared Intent extra keys, coupon event-type
 * strings and negative error codes, plus helpers that return the manager, load a remote image into
 * a NetworkImageView through the web service singleton, and launch CouponDetailsActivity for a
 * coupon. The class is abstract and has only static members, so it is used through those static
 * methods alone.
 */
package com.welbezo;

import android.content.Context;
import android.content.Intent;

import com.android.volley.toolbox.NetworkImageView;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.WelbeZoManagerImpl;
import com.welbezo.service.api.WelbeZoWebService;

/**
 * Abstract class for getting SDK instance and some important field
 * needed by the SDK and its sample application
 */
public abstract class WelbeZoApplication
{
	public static final String EXTRA_COUPONS = "extra_coupons";
	public static final String EXTRA_BEACONS = "extra_ibeacons";
	public static final String EXTRA_CONTENT = "extra_content";
	public static final String PROFILE_INFO = "profile_info";
	public static final String LOGS_FILE_PATH = "logs_file_path";
	public static final String LOGS_FILE_NAME = "logs_file_name";
	public static final String LOGS_SENDER_NAME = "logs_sender_name";
	public static final String COUPON_ID = "coupon_id";
	public static final String COUPON_EVENT_NAME = "coupon_event_name";
	
	/**
	 * Error codes run from -1 to -6 and are all negative and distinct, so any zero or positive
	 * value can be told apart from them.
	 */
	public static final int BLE_NOT_AVAILABLE = -1;
	public static final int BLE_NOT_ENABLED = -2;
	public static final int BLE_SERVICE_NOT_INSTALLED = -3;
	public static final int INIT_NETWORK_UNREACHABLE = -4;
	public static final int NETWORK_IO = -5;
	public static final int ONYX_SERVER_ERROR = -6;
	public static final String COUPON_EVENT_TYPE_OPENED = "coupon_event_type_opened";
	public static final String COUPON_EVENT_TYPE_TAPPED = "coupon_event_type_tapped";
	public static final String COUPON_EVENT_TYPE_DELIVERED = "coupon_event_type_sent";
	
	/**
	 * Every caller gets whatever WelbeZoManagerImpl.getInstance returns for the given Context.
	 */
	public static WelbeZoManager getWelbeZoManager( Context ctx )
	{
		return WelbeZoManagerImpl.getInstance(ctx);
	}
	
	public static void loadImageAsync(String url, NetworkImageView imageView)
	{
		// The web service singleton is looked up from the image view's own Context, so callers
		// need not pass one.
		WelbeZoWebService.getInstance(imageView.getContext()).loadImage(url, imageView);
	}

	public static void startCouponDetailActivity(Context ctx, Coupon c)
	{
		Intent i = new Intent(ctx, CouponDetailsActivity.class);
		// Stored under the key that CouponDetailsActivity.onCreate reads back; that activity
		// finishes at once if the coupon stored here is null.
		i.putExtra(CouponDetailsActivity.COUPON_OBJECT, c);
		ctx.startActivity(i);
	}
}
