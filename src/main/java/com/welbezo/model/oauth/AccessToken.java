package com.welbezo.model.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * POJO response for the OAuth token
 */
public class AccessToken {
	@SerializedName("access_token")
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}
}
