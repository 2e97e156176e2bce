package com.welbezo.model.analytics;

/**
 * A beacon's proximity change, posted as it happens
 */
public class RealtimeData {
	/**
	 * The id of the visit's TimingsMetrics.
	 */
	public String id;
	public RealtimeTiming timings;
}
