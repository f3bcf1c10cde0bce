/*
 * Parses the store's item details JSON in the constructor into string fields; nothing is converted
 * to a number.
 */
package com.allatia.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store listing, read from the details that the store returns.
 */
public class SkuDetails {

	private final String sku;
	private final String price;
	/**
	 * Kept in the JSON's string form, not parsed.
	 */
	private final String priceAmountMicros;
	private final String priceCurrencyCode;
	private final String title;
	private final String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		// Only productId is required and throws JSONException when missing. Every other field
		// becomes "" when absent, so callers must treat "" as unknown.
		sku = data.getString("productId");
		price = data.optString("price");
		priceAmountMicros = data.optString("price_amount_micros");
		priceCurrencyCode = data.optString("price_currency_code");
		title = data.optString("title");
		description = data.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
