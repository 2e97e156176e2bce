/*
 * Holds one trigger rule that links a coupon to what sets it off, such as a WelbeZo beacon or a
 * tag, along with numeric and text codes for the entity and trigger type and a trigger value. It
 * is a plain bean, read and written only through its getters and setters.
 */
package com.welbezo.model.web;

/**
 * model to hold definition of the triggers that cause a coupon to be delivered
 * 
 */
public class Trigger {

	private int id;
	/**
	 * Boxed, so it stays null when no coupon id is set, unlike the int fields, which default to 0.
	 */
	private Long couponId;
	private String triggerEntityText;
	private int triggerEntity;
	private int triggerType;
	private String triggerTypeText;
	private WelbeZo beacon;
	private String tag;
	private int tagId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getCouponId() {
		return couponId;
	}

	public void setCouponId(Long couponId) {
		this.couponId = couponId;
	}

	public String getTriggerEntityText() {
		return triggerEntityText;
	}

	public void setTriggerEntityText(String triggerEntityText) {
		this.triggerEntityText = triggerEntityText;
	}

	public int getTriggerEntity() {
		return triggerEntity;
	}

	public void setTriggerEntity(int triggerEntity) {
		this.triggerEntity = triggerEntity;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerTypeText() {
		return triggerTypeText;
	}

	public void setTriggerTypeText(String triggerTypeText) {
		this.triggerTypeText = triggerTypeText;
	}

	public WelbeZo getBeacon() {
		return beacon;
	}

	public void setBeacon(WelbeZo beacon) {
		this.beacon = beacon;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	/**
	 * Declared after the accessors above but otherwise an ordinary property like the rest,
	 * defaulting to 0.
	 */
	private int triggerValue;

	public int getTriggerValue() {
		return triggerValue;
	}

	public void setTriggerValue(int triggerValue) {
		this.triggerValue = triggerValue;
	}
}
