package com.welbezo;

/**
 * Interface for receiving coupons; coupons reach the app as the "<package>.coupons" broadcast.
 */
public interface WelbeZoCouponListener
{
}
