package com.welbezo.model.server;

/**
 * POJO response envelope for the event logs
 * 
 */
public class EventLogResponse {
	public EventLogContent eventLog;
}
