/*
 * Plain holder pairing a numeric tag id with a name.
 */
package com.welbezo.model;

public class Tag {
	public int id;
	public String name;

}
