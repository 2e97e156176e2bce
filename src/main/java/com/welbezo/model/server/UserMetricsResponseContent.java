package com.welbezo.model.server;

/**
 * POJO response for the metrics
 * 
 */
public class UserMetricsResponseContent {
	/**
	 * Fields are public and unannotated, so their names are the JSON keys.
	 */
	public boolean result;
	public String msg;
}
