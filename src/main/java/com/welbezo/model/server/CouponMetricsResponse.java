package com.welbezo.model.server;

/**
 * POJO response envelope for the coupons metrics
 * 
 */
public class CouponMetricsResponse {
	public CouponMetricsContent couponMetrics;
}
