/*
 * Shows one coupon passed in through the launching Intent, choosing the view by its numeric type:
 * type 1 loads the coupon image into a full-screen NetworkImageView, and type 2 opens the coupon
 * URL in a full-screen WebView with JavaScript on. Tapping the image swaps the content for a
 * WebView on the same URL, so an image coupon leads on to its web page. The action bar shows the
 * coupon name with an up arrow that behaves like the back key.
 */
package com.welbezo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.welbezo.model.web.Coupon;
import com.welbezo.service.LogManager;
import com.welbezo.service.api.WelbeZoWebService;

/** 
 * A simple activity that render the coupon
 * If the type of the loaded coupon is an image it will render it as an image
 * It the type of the loaded coupon is a webpage it will render it in a webkit view
 */
public class CouponDetailsActivity extends Activity implements View.OnClickListener
{
	/**
	 * Values compared against Coupon.type in onCreate; a type matching neither constant sets no
	 * content view, and only the action bar title is applied.
	 */
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_WEB = 2;
	/**
	 * Intent extra key for the Parcelable Coupon; WelbeZoApplication.startCouponDetailActivity
	 * writes the coupon under this same key.
	 */
	public static final String COUPON_OBJECT = "coupon_object";
	
	// WelbeZo SDK	
	private WelbeZoManager mWelbeZoManager;
	private NetworkImageView mCouponImageView;
	private WebView mCouponWebView;
	private Coupon mCoupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Instantiate the manager that controls the SDK
		mWelbeZoManager = WelbeZoApplication.getWelbeZoManager(this);
		
		mCoupon = getIntent().getParcelableExtra(COUPON_OBJECT);
		// Without a coupon there is nothing to show, so the activity closes at once, and the
		// return keeps the rest of onCreate from dereferencing the null coupon.
		if (mCoupon == null)
		{
			finish();
			return;
		}
		LogManager.log("Display coupon. Type id "+ mCoupon.type
				+ ", type as text "+mCoupon.typeText
				+", URL "+mCoupon.couponURL);
		
		if (mCoupon.type == TYPE_IMAGE)
		{
			NetworkImageView networkImageView = new NetworkImageView(this);
			networkImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The activity itself handles the tap, switching to the coupon's web page in onClick.
			networkImageView.setOnClickListener(this);
			mCouponImageView = networkImageView;
			WelbeZoWebService.getInstance(this).loadImage(mCoupon.image, mCouponImageView);
			setContentView(networkImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else if (mCoupon.type == TYPE_WEB)
		{
			WebView webView = new WebView(this);
			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// URLs off to another app.
			webView.setWebViewClient(new WebViewClient());
		    webView.setWebChromeClient(new WebChromeClient());
		    webView.getSettings().setJavaScriptEnabled(true);
		    mCouponWebView = webView;
			setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.loadUrl(mCoupon.couponURL);
		}
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mCoupon.name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			// The up arrow enabled in onCreate reports this id and is treated like the back key;
			// returning false for any other item leaves it to the framework.
			case android.R.id.home:
				onBackPressed();
				return true;			
			default:
				break;
		}
		return false;
	}
	
	@Override
	public void onClick(View v)
	{
		// Builds a WebView configured like the TYPE_WEB branch and makes it the whole content,
		// replacing the image view; for image coupons this is the first time mCouponWebView is
		// set.
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    mCouponWebView = webView;
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(mCoupon.couponURL);
	}
}
