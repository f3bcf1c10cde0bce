/*
 * Wraps the Play billing service's AIDL interface in a callback API. startSetup binds the service
 * and stores its interface once connected. The query, purchase and consume calls then use that
 * stored interface, and each reports "Billing is not set up" (response 6) while it is null. A
 * purchase spans two calls: launchPurchaseFlow remembers the request code and listener, and the
 * activity's result must be passed to handleActivityResult to finish it. dispose unbinds and
 * clears all of this.
 */
package com.allatia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3). Listeners are called on the main
 * thread.
 */
public class BillingHelper {

	public interface OnSetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onInventoryLoaded(BillingResult result, Inventory inventory);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/**
	 * The billing API version sent with every service call.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	/** Kept as given: no signature check is made with it. */
	private final String base64PublicKey;
	/**
	 * Posting to the main looper defers the async work and runs the listener callbacks on the main
	 * thread; the service calls inside them run there too.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Together with purchaseListener this is the one pending purchase; a new launch overwrites the
	 * earlier one.
	 */
	private int purchaseRequestCode;
	private OnPurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void log(String msg) {
		if (debugLogging) {
			Log.d("BillingHelper", msg);
		}
	}

	/**
	 * Every caught exception is reported as response 6 with the exception's text.
	 */
	private static BillingResult error(Exception e) {
		return new BillingResult(6, "Billing error: " + e);
	}

	/**
	 * Binds to the billing service and reports whether it supports in-app items.
	 */
	public void startSetup(final OnSetupFinishedListener listener) {
		// service is set only when the system connects after bindService returns, so success or
		// lack of support is reported later; only a failed bind calls the listener before
		// startSetup returns.
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Stays 3 when asInterface gives no interface.
				BillingResult result = new BillingResult(3, "Billing service unavailable");
				if (service != null) {
					try {
						// Response 0 means in-app items are supported; any other code is passed on
						// as is.
						int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
						result = new BillingResult(response, response == 0 ? "Setup successful" : "In-app billing not supported");
					} catch (Exception e) {
						result = error(e);
					}
				}
				log("Setup: " + result);
				listener.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only service is cleared; connection stays so dispose can still unbind.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails, the connection is dropped so dispose will not unbind it, and the
		// listener hears response 3 at once.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device"));
		}
	}

	/**
	 * Reads the owned purchases and, when asked, the given SKUs' details.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> skus,
			final QueryInventoryFinishedListener listener) {
		// Copying keeps later changes by the caller out of the posted query; skus must not be
		// null, because the copy would throw.
		final ArrayList<String> skuList = new ArrayList<String>(skus);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				BillingResult result = queryInventory(inventory, querySkuDetails, skuList);
				// On failure the listener gets a null inventory, never a partial one.
				listener.onInventoryLoaded(result, result.isSuccess() ? inventory : null);
			}
		});
	}

	private BillingResult queryInventory(Inventory inventory, boolean querySkuDetails, ArrayList<String> skus) {
		if (service == null) {
			return new BillingResult(6, "Billing is not set up");
		}
		try {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != 0) {
				return new BillingResult(response, "Error querying owned items");
			}
			// A missing list, or a purchase that fails to parse, throws inside the try and turns
			// the whole query into response 6.
			for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				inventory.addPurchase(new Purchase(data));
			}
			// Details are fetched only when asked and when there is at least one SKU. With an
			// empty list the query still succeeds with purchases alone.
			if (querySkuDetails && !skus.isEmpty()) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
				response = details.getInt("RESPONSE_CODE");
				if (response != 0) {
					return new BillingResult(response, "Error querying item details");
				}
				for (String data : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(new SkuDetails(data));
				}
			}
			return new BillingResult(0, "Inventory refresh successful");
		} catch (Exception e) {
			return error(e);
		}
	}

	/**
	 * Starts the store's purchase screen for result with requestCode; a refusal goes to the listener.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnPurchaseFinishedListener listener, String developerPayload) {
		if (service == null) {
			listener.onPurchaseFinished(new BillingResult(6, "Billing is not set up"), null);
			return;
		}
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0) {
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The code and listener are stored before the screen starts, so handleActivityResult
			// can match the result that comes back.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Clearing the listener keeps a later result with the same request code from reaching
			// it after this failure report.
			purchaseListener = null;
			listener.onPurchaseFinished(error(e), null);
		}
	}

	/**
	 * Hands the purchase screen's result to the purchase listener; false when it is not for it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false so the caller can pass the result elsewhere, both for other request codes
		// and when no purchase is pending.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the callback so each purchase is reported once, even if the listener
		// starts another purchase.
		purchaseListener = null;
		// No Intent counts as an error (6); an Intent without RESPONSE_CODE reads as 0.
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null) {
			try {
				listener.onPurchaseFinished(new BillingResult(0, "Success"), new Purchase(purchaseData));
			} catch (Exception e) {
				listener.onPurchaseFinished(error(e), null);
			}
		} else {
			// A failure that carries no code of its own is mapped from resultCode. For example,
			// the user backing out gives RESULT_CANCELED with no RESPONSE_CODE, so response 0
			// becomes 1. Any other result code gives 6.
			if (response == 0) {
				response = resultCode == Activity.RESULT_CANCELED ? 1 : 6;
			}
			listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed"), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BillingResult result = new BillingResult(6, "Billing is not set up");
				if (service != null) {
					try {
						// The purchase's token names what is consumed; the SKU only goes into the
						// message.
						int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
						result = new BillingResult(response, response == 0 ? "Consumed " + purchase.getSku()
								: "Error consuming " + purchase.getSku());
					} catch (Exception e) {
						result = error(e);
					}
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		// After dispose, every call reports response 6 and handleActivityResult returns false
		// until startSetup runs again.
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}
}
