package com.welbezo;

/**
 * Interface for receiving the SDK errors
 */
public interface WelbeZoErrorListener
{
	/**
	 * Callback when an error occurred
	 * @param errorType negative error code
	 * @param exception the cause of the error
	 */
	void onError( int errorType, Exception exception );
}
