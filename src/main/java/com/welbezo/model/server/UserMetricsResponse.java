package com.welbezo.model.server;

/**
 * POJO response envelope for the metrics
 * 
 */
public class UserMetricsResponse {
	public UserMetricsResponseContent userMetrics;
}
