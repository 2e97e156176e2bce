package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * POJO response for the content of the requested beacons
 */
public class ContentResponse {
	public ArrayList<CouponsForBeacon> beacons;
}
