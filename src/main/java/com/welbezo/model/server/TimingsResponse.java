package com.welbezo.model.server;

/**
 * POJO response envelope for timings
 * 
 */
public class TimingsResponse {
	public TimingsResponseContent timings;
}
