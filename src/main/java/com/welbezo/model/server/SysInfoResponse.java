package com.welbezo.model.server;

/**
 * POJO response for System Info
 * 
 */
public class SysInfoResponse {
	/**
	 * Fields are public and unannotated, so their names are the JSON keys.
	 */
	public boolean result;
	public String msg;
}
