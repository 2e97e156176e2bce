/*
 * Describes one coupon event, meaning delivered, opened or tapped, together with the beacon that
 * prompted it. The event is stored as a string constant, and numeric codes map onto it both ways.
 * The first and third constructors stamp the current date. The first two build a WelbeZo from
 * major, minor and uuid.
 */
package com.welbezo.model.analytics;

import com.welbezo.model.web.WelbeZo;

import java.util.Date;

public class CouponMetrics {
	
	public static final String COUPON_OPENED = "opened";
	public static final String COUPON_TAPPED = "tapped";
	public static final String COUPON_DELIVERED = "sent";
	
	private long dbid;
	private long couponid;
	private String couponaction;
	private Date date;
	/**
	 * -1 stands for no trigger until setTriggerid is called.
	 */
	private int triggerid = -1;
	private WelbeZo beacon;
	
	//1 - Send, 2 - Open, 3 - Tap
	public CouponMetrics(long couponid, String couponaction, int major, int minor, String uuid){
		this.couponid = couponid;
		this.couponaction = couponaction;
		
		// The beacon object exists only to carry major, minor and uuid.
		beacon = new WelbeZo();
		getBeacon().setMajor(major);
		getBeacon().setMinor(minor);
		getBeacon().setUuid(uuid);
		this.setDate(new Date());
	}
	
	public CouponMetrics(long couponid, int couponactionId, int major, int minor, String uuid){
		this.couponid = couponid;
		
		// Any code other than 1, 2 or 3 falls back to delivered; for example, 7 is stored as
		// "sent".
		if(couponactionId == 1){
			this.couponaction = COUPON_DELIVERED; 
		}else if(couponactionId == 2){
			this.couponaction = COUPON_OPENED;
		}else if(couponactionId == 3){
			this.couponaction = COUPON_TAPPED;
		}else{
			this.couponaction = COUPON_DELIVERED;
		}

		beacon = new WelbeZo();
		getBeacon().setMajor(major);
		getBeacon().setMinor(minor);
		getBeacon().setUuid(uuid);
	}
	
	/**
	 * Leaves beacon null, so getBeacon returns null for events built this way.
	 */
	public CouponMetrics(long couponid, String couponaction){
		this.couponid = couponid;
		this.couponaction = couponaction;
		this.setDate(new Date());
	}

	public long getCouponId() {
		return couponid;
	}

	public void setCouponId(long couponid) {
		this.couponid = couponid;
	}

	public String getCouponAction() {
		return couponaction;
	}

	public void setCouponAction(String couponaction) {
		this.couponaction = couponaction;
	}
	
	/**
	 * Reverse of the numeric mapping; a null action or any other string gives -1.
	 */
	public int getCouponActionId(){
		if(couponaction != null){
			if(couponaction.equals(CouponMetrics.COUPON_OPENED)){
				return 2;
			}else if(couponaction.equals(CouponMetrics.COUPON_TAPPED)){
				return 3;
			}else if(couponaction.equals(CouponMetrics.COUPON_DELIVERED)){
				return 1;
			}else{
				return -1;
			}
			
		}else{
			return -1;
		}
	}

	public int getTriggerid() {
		return triggerid;
	}

	public void setTriggerid(int triggerid) {
		this.triggerid = triggerid;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public WelbeZo getBeacon() {
		return beacon;
	}

	public long getDbid() {
		return dbid;
	}

	public void setDbid(long dbid) {
		this.dbid = dbid;
	}
	
}
