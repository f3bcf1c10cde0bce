package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service, which is not part of this project. The host adds the
 * products and binds it for the app. It answers unpaid: nothing is owned and a purchase flow ends
 * cancelled, unless payNextPurchase() was called; a paid item is owned until it is consumed.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	/** Purchase data of the owned items, by SKU. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private boolean payNext;
	private String pendingSku;
	private String pendingPackage;
	private String pendingPayload;

	public PlayStoreStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String price, long priceMicros, String currency, String title,
			String description) {
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		details.put("productId", sku);
		details.put("type", "inapp");
		details.put("price", price);
		details.put("price_amount_micros", priceMicros);
		details.put("price_currency_code", currency);
		details.put("title", title);
		details.put("description", description);
		products.put(sku, new JSONObject(details).toString());
	}

	/** Makes the next purchase flow end paid. */
	public void payNextPurchase() {
		payNext = true;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// The subs type gets 3 here, while Google Play's billing v3 also supports subscriptions.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle reply = response(0);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) {
			return response(4);
		}
		if (owned.containsKey(sku)) {
			return response(7);
		}
		pendingSku = sku;
		pendingPackage = packageName;
		pendingPayload = developerPayload;
		Bundle reply = response(0);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
		reply.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return reply;
	}

	/**
	 * Ends the pending purchase flow: the data that the purchase screen returns to the app.
	 */
	public Intent finishPurchase() throws JSONException {
		Intent data = new Intent();
		if (pendingSku == null || !payNext) {
			data.putExtra("RESPONSE_CODE", 1);
		} else {
			JSONObject purchase = new JSONObject();
			purchase.put("packageName", pendingPackage);
			purchase.put("productId", pendingSku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", pendingPayload);
			purchase.put("purchaseToken", UUID.randomUUID().toString());
			owned.put(pendingSku, purchase);
			data.putExtra("RESPONSE_CODE", 0);
			// No INAPP_DATA_SIGNATURE extra is added, unlike Google Play, which signs the purchase
			// data.
			data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		}
		pendingSku = null;
		payNext = false;
		return data;
	}

	/** The result code that goes with finishPurchase's data. */
	public static int resultCode(Intent data) {
		return data.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			data.add(purchase.toString());
		}
		Bundle reply = response(0);
		// Only the data list is filled and type and continuation token are ignored, unlike Google
		// Play, which also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return reply;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
			if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(entry.getKey());
				return 0;
			}
		}
		return 8;
	}
}
