package com.welbezo.model.web;

import com.welbezo.model.Tag;

import java.util.ArrayList;

/**
 * POJO response for the tags
 */
public class TagsResponse {
	public ArrayList<Tag> tags;
}
