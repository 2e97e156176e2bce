package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * One beacon with its coupons and the triggers that deliver them
 */
public class CouponsForBeacon {
	public WelbeZo beacon;
	public ArrayList<Coupon> content;
	public ArrayList<Trigger> triggers;
}
