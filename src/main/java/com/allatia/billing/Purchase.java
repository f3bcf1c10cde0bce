/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw text for toString.
 */
package com.allatia.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the purchase data that the store returns.
 */
public class Purchase {

	private final String json;
	private final String sku;
	private final String token;
	private final String developerPayload;

	public Purchase(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		this.json = json;
		// productId and purchaseToken are required and throw JSONException when absent;
		// developerPayload falls back to "" through optString.
		sku = data.getString("productId");
		token = data.getString("purchaseToken");
		developerPayload = data.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
