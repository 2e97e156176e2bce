package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * POJO response for the beacon UUIDs
 */
public class Uuids {
	public ArrayList<BeaconUUID> uuids;
}
