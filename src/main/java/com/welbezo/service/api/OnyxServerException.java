package com.welbezo.service.api;

/**
 * An error answered by the server; the message is the response body.
 */
public class OnyxServerException extends Exception {

	public OnyxServerException(String body) {
		super(body);
	}
}
