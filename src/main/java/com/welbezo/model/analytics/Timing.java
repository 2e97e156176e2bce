/*
 * Serializable pair of a proximity value and the Date it took effect, set only by the constructor,
 * with no setters.
 */
package com.welbezo.model.analytics;

import java.io.Serializable;
import java.util.Date;

/**
 * A beacon's proximity from a given time on
 */
public class Timing implements Serializable {

	private static final long serialVersionUID = 42L;

	private int proximity;
	private Date date;

	public Timing(int pProximity, Date pDate){
		this.proximity = pProximity;
		this.date = pDate;
	}

	public int getProximity() {
		return proximity;
	}

	public Date getDate() {
		return date;
	}
}
