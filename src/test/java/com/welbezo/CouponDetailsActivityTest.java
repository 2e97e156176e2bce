/*
 * Opens CouponDetailsActivity with a coupon that Gson builds from JSON and checks what the screen
 * shows. An image coupon shows its image and switches to its page on a tap, a web coupon shows its
 * page, and a missing coupon closes the screen. The activity is reached the way the app launches
 * it, through WelbeZoApplication.startCouponDetailActivity from another activity.
 */
package com.welbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.welbezo.model.web.Coupon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class CouponDetailsActivityTest extends SdkHarness {

    private Activity show(String couponJson) {
        // A null string stands for no coupon at all.
        Coupon coupon = couponJson == null ? null : new Gson().fromJson(couponJson, Coupon.class);
        Activity appScreen = Robolectric.buildActivity(Activity.class).setup().get();
        WelbeZoApplication.startCouponDetailActivity(appScreen, coupon);
        // The intent built by startCouponDetailActivity is captured and reused to build the
        // details activity, so its extras arrive as the app sends them.
        Intent intent = shadowOf(appScreen).getNextStartedActivity();
        return Robolectric.buildActivity(CouponDetailsActivity.class, intent).setup().get();
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the coupon's own view, whether image or web
        // page.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void imageCouponShowsItsImageAndATapOpensItsPage() {
        // Type 1, with content holding the image URL and url holding the page address.
        Activity activity = show("{\"id\":101,\"name\":\"Welcome coffee\",\"type\":1,"
                + "\"content\":\"http://127.0.0.1/coffee.png\",\"url\":\"http://127.0.0.1/coffee.html\"}");
        NetworkImageView image = (NetworkImageView) content(activity);
        assertEquals("http://127.0.0.1/coffee.png", image.getImageURL());
        assertEquals("Welcome coffee", activity.getActionBar().getTitle());

        // Tapping the image must replace it with a WebView loading the coupon's url.
        image.performClick();
        assertEquals("http://127.0.0.1/coffee.html", shadowOf((WebView) content(activity)).getLastLoadedUrl());

        // The home item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webCouponShowsItsPageAndNoCouponCloses() {
        // Type 2 has no content; its url goes straight into a WebView.
        Activity activity = show("{\"id\":102,\"name\":\"Ten percent off\",\"type\":2,\"url\":\"http://127.0.0.1/discount.html\"}");
        assertEquals("http://127.0.0.1/discount.html", shadowOf((WebView) content(activity)).getLastLoadedUrl());

        assertTrue(show(null).isFinishing());
    }

    @Test
    public void loadImageAsyncSetsTheImageUrl() {
        NetworkImageView view = new NetworkImageView(app);
        // The call must set the URL on the view before it returns.
        WelbeZoApplication.loadImageAsync("http://127.0.0.1/thumb.png", view);
        assertEquals("http://127.0.0.1/thumb.png", view.getImageURL());
    }
}
