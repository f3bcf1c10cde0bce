/*
 * Connects the engine's string-command extension interface to Google Play in-app billing.
 * CallExtension takes commands from the engine, maps engine item ids to store SKUs through an XML
 * table, and posts billing calls to the UI thread. Results come back through the BillingHelper
 * listener callbacks, which report item status to native code through NativeFunctions and log
 * events through nexus. initialize must run first: commands that arrive before onSetupFinished
 * succeeds are rejected, except item data requests, which are stored and replayed once setup
 * succeeds. A successful purchase is consumed if the XML marks it consumable, then checked against
 * a remote verification server on a background thread.
 */
package com.allatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.allatia.billing.BillingHelper;
import com.allatia.billing.BillingResult;
import com.allatia.billing.Inventory;
import com.allatia.billing.Purchase;
import com.allatia.billing.SkuDetails;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class GoogleIAPManager implements BillingHelper.OnPurchaseFinishedListener, BillingHelper.OnSetupFinishedListener, BillingHelper.QueryInventoryFinishedListener, DeviceListener
{

	private enum ItemType
	{
		MANAGED, UNMANAGED, SUBSCRIPTION
	}

	/**
	 * Codes that select the text shown by showBillingError; any other value leaves both the title
	 * and the message empty.
	 */
	private static final int CANNOT_CONNECT = 1;
	private static final int NO_BILLING = 2;
	private static final int NO_SUBSCRIPTIONS = 3;

	private JNexusInterface nexus;

	private BillingHelper billingHelper;

	/**
	 * Product details from the last successful inventory query. findSkuDetails iterates this list
	 * without a null check, so an inventory query must finish before getPrice or findSkuDetails
	 * runs.
	 */
	private List<SkuDetails> skuDetails;
	/**
	 * Replaced on each successful inventory query; non-consumable purchases are added to it
	 * directly so hasPurchase sees them without another query.
	 */
	private Inventory inventory;
	/**
	 * Loaded lazily by getItemAttribute; xmlLoaded is set only after a successful load, so a
	 * failed load is tried again on the next lookup.
	 */
	XmlConfig purchaseXml;
	/**
	 * A second config, loaded from the same file the first time isConsumable runs, and kept
	 * separate from purchaseXml.
	 */
	XmlConfig consumableXml;
	boolean xmlLoaded;
	/**
	 * Allows only one purchase at a time: IAP_PurchaseItem sets it, and every branch of
	 * onPurchaseFinished clears it, some only inside the consume callback.
	 */
	boolean purchasePending = false;
	boolean initialized = false;
	/**
	 * Engine id of the purchase in flight. It is used when the callback carries no purchase, or
	 * when the SKU maps back to an empty id.
	 */
	String currentItem = "";

	/**
	 * Only IAP_RequestItemData is stored here when setup is not yet done. A later request
	 * overwrites an earlier one, so only the last is replayed.
	 */
	String pendingCommand = "";
	String pendingParams = "";

	/**
	 * Set by toGoogleId from the first character of the last engine id it converted. toNexusId
	 * uses it to restore the case that store SKUs lose: "GEMS" goes out as "gems" and comes back
	 * as "GEMS".
	 */
	boolean upperCaseIds = true;

	private String logTag = "IAP3";
	private final String defaultPrice = "Check price";

	/**
	 * Command name used to hand the price summary from notifyApsalar back to nexus.
	 */
	private final String internalPurchasedCommand = "INTERNAL_IAP_PURCHASED";

	/**
	 * Store SKUs from the last IAP_RequestItemData, also used for restore and re-query calls;
	 * empty until the first request. The list is changed in place, so the runnables that capture
	 * it read the latest ids.
	 */
	private final ArrayList<String> itemIds = new ArrayList<String>();

	boolean verifySignature(Purchase purchase)
	{
		String payload = purchase.getDeveloperPayload();
		return true;
	}

	/**
	 * Debug output goes through the engine's logger with a prefix, while logError writes straight
	 * to the Android log under logTag.
	 */
	private void logDebug(String message)
	{
		JNexusInterface.log("IAP3: " + message);
	}

	void logError(String message)
	{
		Log.e(logTag, "**** Error: " + message);
	}

	/**
	 * The dialog is posted to the UI thread, so billing callbacks on any thread can call this.
	 */
	void showAlert(final String message)
	{
		Runnable alert = new Runnable()
		{

			@Override
			public void run()
			{
				AlertDialog.Builder bld = new AlertDialog.Builder(nexus);
				bld.setMessage(message);
				bld.setNeutralButton("OK", null);
				Log.d(logTag, "Showing alert dialog: " + message);
				bld.create().show();
			}
		};
		nexus.runOnUiThread(alert);
	}

	@Override
	public void onSetupFinished(BillingResult result)
	{
		logDebug("Setup finished.");
		// On failure initialized stays false, so later purchase and item data commands keep
		// answering "NO".
		if (!result.isSuccess())
		{
			logError("Problem setting up in-app billing: " + result);
			return;
		}
		else
		{
			// Native code is told about initialization only once, even if setup reports success
			// again.
			if (!initialized)
				NativeFunctions.iap_setinitialized();
			initialized = true;
			if (pendingCommand != null && pendingCommand.length() > 0)
			{
				logDebug("Proceeding with pending command.");
				// The pending fields are copied and cleared before the replay, so the command runs
				// exactly once and the replay cannot see its own stored copy.
				String cmd = pendingCommand;
				String params = pendingParams;
				pendingCommand = "";
				pendingParams = "";
				CallExtension(nexus, cmd, params);
			}
		}
	}

	@Override
	public void onPurchaseFinished(BillingResult result, final Purchase purchase)
	{
		Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

		// Response 7 is handled as item already owned. currentItem is reported to native as
		// purchased right away, whether or not a purchase object came back.
		if (result.getResponse() == 7)
		{
			logError("Item already owned: " + result);
			// Attempt to register a purchase to clear the problem.
			showAlert("Item already owned, attempting to restore purchase.");

			nexus.CallExtension(null, "LogEvent", "IAP," + currentItem + ",ItemAlreadyOwned");

			String strPrice = "";
			if (purchase != null)
				strPrice = getPrice(purchase.getSku());
			try
			{
				// The encoded bytes are not kept; only a failure to encode is logged.
				strPrice.getBytes("ISO-8859-15");
			}
			catch (Exception e)
			{
				logDebug("Error in Price: " + currentItem + " " + strPrice);
			}

			NativeFunctions.iap_purchaseitem(currentItem, true);
			if (purchase != null)
			{
				final String itemId = toNexusId(purchase.getSku());
				// The owned consumable is consumed so it can be bought again. The consume callback
				// verifies and reports it under the id mapped from its SKU.
				if (isConsumable(itemId))
				{
					logDebug(itemId + " is consumable, consuming...");
					billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener()
					{
						@Override
						public void onConsumeFinished(Purchase consumedPurchase, BillingResult consumeResult)
						{
							Log.d(logTag, "Purchase successful, item consumed.");

							Runnable verify = new Runnable()
							{
								@Override
								public void run()
								{
									verifyPurchase(purchase);
								}
							};
							// Verification does blocking network I/O, so it runs on its own thread
							// rather than the callback thread.
							Thread t = new Thread(verify);
							t.start();

							nexus.CallExtension(null, "LogEvent", "IAP," + toNexusId(consumedPurchase.getSku()) + ",Purchased");
							NativeFunctions.iap_purchaseitem(toNexusId(consumedPurchase.getSku()), true);
							purchasePending = false;
						}
					});
				}
			}
			// Cleared here as well, because the consume above finishes asynchronously and may not
			// happen at all for non-consumables.
			purchasePending = false;
		}
		else if (purchase == null)
		{
			logError("Error purchasing: " + result);
			purchasePending = false;
			NativeFunctions.iap_usercancel(currentItem);
		}
		else
		{
			String itemId = toNexusId(purchase.getSku());
			// If the SKU maps to an empty id, the engine id that started the flow is used instead.
			if (itemId == null || itemId.isEmpty())
			{
				itemId=currentItem;
			}
			// Response 1 is the user backing out of the purchase flow; this is logged as an abort,
			// not as a failure.
			if (result.getResponse() == 1)
			{
				logError("User cancelled: " + result);
				purchasePending = false;
				nexus.CallExtension(null, "LogEvent", "IAP," + itemId + ",UserAbortedPurchase");
				NativeFunctions.iap_usercancel(itemId);
			}
			else if (result.isFailure())
			{
				logError("Error purchasing: " + result);
				purchasePending = false;
				NativeFunctions.iap_purchaseitem(itemId, false);
				try
				{
					// Inventory is queried again with the last requested SKUs, so native gets
					// fresh owned status after a failed purchase.
					billingHelper.queryInventoryAsync(true, itemIds, this);
				}
				catch (Exception ex)
				{
					logDebug(ex.getMessage());
				}
			}
			else if (!verifySignature(purchase))
			{
				logError("Error purchasing. Authenticity verification failed.");
				purchasePending = false;
				NativeFunctions.iap_purchaseitem(itemId, false);
			}
			else if (isConsumable(itemId))
			{
				logDebug(itemId + " is consumable, consuming...");
				billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener()
				{
					@Override
					public void onConsumeFinished(Purchase consumedPurchase, BillingResult consumeResult)
					{
						Log.d(logTag, "Purchase successful, item consumed.");

						Runnable verify = new Runnable()
						{
							@Override
							public void run()
							{
								verifyPurchase(purchase);
							}
						};
						Thread t = new Thread(verify);
						t.start();

						nexus.CallExtension(null, "LogEvent", "IAP," + toNexusId(consumedPurchase.getSku()) + ",Purchased");
						NativeFunctions.iap_purchaseitem(toNexusId(consumedPurchase.getSku()), true);
						purchasePending = false;
					}
				});
			}
			else
			{
				// Non-consumables are reported at once and added to the cached inventory, since
				// nothing is consumed.
				logDebug(itemId + " is not consumable");
				Log.d(logTag, "Purchase successful.");

				Runnable verify = new Runnable()
				{
					@Override
					public void run()
					{
						verifyPurchase(purchase);
					}
				};
				Thread t = new Thread(verify);
				t.start();

				nexus.CallExtension(null, "LogEvent", "IAP," + itemId + ",Purchased");
				NativeFunctions.iap_purchaseitem(itemId, true);
				inventory.addPurchase(purchase);
				purchasePending = false;
			}
		}
	}

	/**
	 * Caches the inventory and product list, then sends native each product's owned flag and price
	 * as ISO-8859-15 bytes. An owned consumable is first reported as not owned, then consumed,
	 * then reported as purchased.
	 */
	@Override
	public void onInventoryLoaded(BillingResult result, Inventory inv)
	{
		Log.d(logTag, "Query inventory finished.");

		if (result.isFailure())
		{
			logError("Failed to query inventory: " + result);
			return;
		}

		if (inv == null)
		{
			logError("Failed to query inventory, inventory is null.");
			return;
		}

		this.inventory = inv;
		skuDetails = inv.getSkuDetailsList();

		logDebug("Query inventory was successful.");
		for (SkuDetails si : skuDetails)
		{
			logDebug(si.getSku());
		}

		/*
		 * Check for items we own.
		 */
		for (SkuDetails dets : inventory.getSkuDetailsList())
		{
			final String theId = dets.getSku();
			final String nexusId = toNexusId(theId);
			final Purchase purchase = inv.getPurchase(theId);

			String strPrice = getPrice(theId);

			// If encoding fails, native still gets a non-null empty array.
			byte[] pr = new byte[0];

			try
			{
				pr = strPrice.getBytes("ISO-8859-15");
			}
			catch (Exception e)
			{
				logDebug("Error in Price: " + nexusId + " " + strPrice);
			}

			// An owned consumable here was never consumed, for example because the app stopped
			// mid-flow. Consuming it and then reporting it purchased hands the item to the player.
			if (isConsumable(nexusId) && purchase != null)
			{
				NativeFunctions.iap_updateitemstatus(nexusId, false, pr);
				// ok this is consumable and it's stuck, let's consume it away
				// then restore..
				logDebug("found consumable, consuming it..");

				billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener()
				{
					@Override
					public void onConsumeFinished(Purchase purchase, BillingResult result)
					{
						logDebug(String.format("iap_purchaseitem(%s, true)", nexusId));
						NativeFunctions.iap_purchaseitem(nexusId, true);
						// The purchase is removed from the cache, so a later query does not report
						// it as owned again.
						if (inventory.hasPurchase(theId))
							inventory.erasePurchase(theId);
					}
				});
			}
			else
			{
				// For non-consumables, owned simply means the inventory holds a purchase for the
				// SKU.
				NativeFunctions.iap_updateitemstatus(nexusId, purchase != null, pr);
			}
		}
	}

	/**
	 * Reads the license key setting, creates the helper and starts setup, which finishes
	 * asynchronously in onSetupFinished. A thrown exception is only logged and leaves initialized
	 * false.
	 */
	@Override
	public void initialize(JNexusInterface nexus_in)
	{
		nexus = nexus_in;

		String base64EncodedPublicKey = nexus.getSetting("game.licensekey");
		purchaseXml = new XmlConfig(nexus);
		xmlLoaded = false;

		billingHelper = new BillingHelper(nexus, base64EncodedPublicKey);

		billingHelper.enableDebugLogging(JNexusInterface.debugEnabled);

		try
		{
			billingHelper.startSetup(this);
		}
		catch (Exception ex)
		{
			logDebug(ex.getMessage());
		}
	}

	@Override
	public void onStart(JNexusInterface nexus_in)
	{
	}

	@Override
	public void onResume(JNexusInterface nexus_in)
	{
		// Purchases are restored on every resume. Before the first item data request itemIds is
		// empty, so the query covers no explicitly requested SKUs.
		CallExtension(nexus, "IAP_RestorePurchases", "");
	}

	@Override
	public void onPause(JNexusInterface nexus_in)
	{
	}

	@Override
	public void onStop(JNexusInterface nexus_in)
	{
	}

	@Override
	public void onDestroy(JNexusInterface nexus_in)
	{
		Log.d(logTag, "Destroying helper.");
		if (billingHelper != null)
		{
			billingHelper.dispose();
		}
		// The helper is cleared after dispose, so later commands here have no helper to use.
		billingHelper = null;
	}

	boolean isInitialized()
	{
		boolean res = true;

		if (!initialized)
		{
			res = false;
			logDebug("IAP not yet initialized. Cancelling request");
		}

		return res;
	}

	/**
	 * Dispatches engine commands by exact name. It returns "YES" when a request was posted, "NO"
	 * when it was refused, and "NOTPROCESSED" for commands it does not handle.
	 */
	@Override
	public String CallExtension(Object from, String command, String params)
	{
		if (command.compareTo("onActivityResult") == 0)
		{
			try
			{
				// params must be "requestCode,resultCode" and from must be the Intent. Parse or
				// cast exceptions are swallowed, and the branch ends at the final return.
				String[] twoparams = params.split(",");

				int requestCode = Integer.parseInt(twoparams[0]);
				int resultCode = Integer.parseInt(twoparams[1]);

				// TO DO: make sure this is unique..
				if (!billingHelper.handleActivityResult(requestCode, resultCode, (Intent) from))
					return "NOTPROCESSED";
			}
			catch (Exception e)
			{

			}
		}
		else if (command.compareTo("IAP_RequestItemData") == 0)
		{
			JNexusInterface.log("GoogleIAP Manager: " + command + "(" + params + ")");

			// params is a comma list of engine ids, for example "GEMS,NO_ADS", and each is mapped
			// to its store SKU below.
			String[] items = params.split(",");

			if (!isInitialized())
			{
				pendingCommand = command;
				pendingParams = params;
				return "NO";
			}

			for (int i = 0; i < items.length; i++)
			{
				items[i] = toGoogleId(items[i]);
			}
			// The new list replaces the previous request rather than merging with it.
			itemIds.clear();
			itemIds.addAll(Arrays.asList(items));
			final GoogleIAPManager listener = this;

			Runnable queryRequest = new Runnable()
			{
				@Override
				public void run()
				{
					billingHelper.queryInventoryAsync(true, itemIds, listener);
				}
			};
			// "YES" means only that the query was posted; results arrive later in
			// onInventoryLoaded.
			nexus.runOnUiThread(queryRequest);
			return "YES";
		}
		else if (command.compareTo("IAP_IsAvailable") == 0)
		{
			JNexusInterface.log("GoogleIAP Manager: " + command + "(" + params + ")");
			return initialized ? "YES" : "NO";
		}
		else if (command.compareTo("IAP_IsOffersSupported") == 0)
		{
			// not used on android
			JNexusInterface.log("GoogleIAP Manager: " + command + "(" + params + ")");
			return "NO";
		}
		else if (command.compareTo("IAP_OpenOffers") == 0)
		{
			// not used on android
			JNexusInterface.log("GoogleIAP Manager: " + command + "(" + params + ")");
			return "NO";
		}
		else if (command.compareTo("IAP_RestorePurchases") == 0)
		{
			final GoogleIAPManager listener = this;

			JNexusInterface.log("GoogleIAP Manager: " + command + "(" + params + ")");
			try
			{
				Runnable restorePurchases = new Runnable()
				{
					@Override
					public void run()
					{
						billingHelper.queryInventoryAsync(true, itemIds, listener);
					}
				};
				nexus.runOnUiThread(restorePurchases);

			}
			catch (Exception ex)
			{
				logDebug("IAP_RestorePurchases at error " + ex.getMessage());
			}

			return "YES";
		}
		else if (command.compareTo("IAP_PurchaseItem") == 0)
		{
			JNexusInterface.log("GoogleIAP Manager: " + command + "(" + params + ")");
			// Unlike item data requests, a purchase before setup is refused and not stored for
			// replay.
			if (!isInitialized())
				return "NO";
			
			if (purchasePending)
			{
				logDebug("Purchase still pending");
				return "NO";
			}

			nexus.CallExtension(null, "LogEvent", "IAP," + params + ",Initiated");
			// Set before the flow starts, so a second request is refused until onPurchaseFinished
			// clears it.
			purchasePending = true;

			currentItem = params;
			final String currentId = params;
			final GoogleIAPManager listener = this;
			logDebug(String.valueOf(billingHelper) + ".launchPurchaseFlow(" + String.valueOf(nexus) + ", " + params
					+ ", inapp, 101010, " + String.valueOf(this) + ", )");
			try
			{
				final String googleId = toGoogleId(params);

				Runnable purchase = new Runnable()
				{
					@Override
					public void run()
					{
						// The request code passed here must come back through the onActivityResult
						// command so that handleActivityResult routes the result to this listener.
						billingHelper.launchPurchaseFlow(nexus, googleId, "inapp", 101010, listener, "");
					}
				};
				nexus.runOnUiThread(purchase);
			}
			catch (Exception ex)
			{
				// This covers only the id conversion and the posting; an exception inside the
				// runnable is thrown later on the UI thread and is not caught here.
				purchasePending = false;
				NativeFunctions.iap_usercancel(currentId);
				logDebug("IAP_PurchaseItem at error " + ex.getMessage());
			}
			return "YES";
		}

		return "NOTPROCESSED";
	}

	// Shows a dialog explaining a billing problem.
	protected void showBillingError(int code)
	{
		String strTitle = "";
		String strDesc = "";
		switch (code)
		{
		case CANNOT_CONNECT:
			strTitle = "Can't connect to Play Store";
			strDesc = "This app cannot connect to Play Store.\n" + "Your version of Play Store may be out of date.\n"
					+ "You can continue to use this app but you\n" + "won't be able to make purchases.";
			break;
		case NO_BILLING:
			strTitle = "Can't make purchases";
			strDesc = "The Play Store billing\n" + "service is not available at this time. "
					+ " You can continue to use this app but you\n" + "won't be able to make purchases.";
			break;
		case NO_SUBSCRIPTIONS:
			strTitle = "Can't purchase subscriptions";
			strDesc = "The Play Store billing\n" + "service on this device does not support subscriptions at this time.";
			break;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		// Unlike showAlert, this builds and shows the dialog on the calling thread, so it must be
		// called on the UI thread.
		AlertDialog.Builder bld = new AlertDialog.Builder(nexus);
		bld.setPositiveButton("OK", listener);
		bld.setTitle(strTitle);
		bld.setMessage(strDesc);
		bld.create().show();

	}

	/**
	 * Looks up the google_iap attribute of the item node with this id and falls back to the id
	 * itself, then lowercases the result. For example, "NO_ADS" with no attribute gives "no_ads"
	 * and sets upperCaseIds. An empty id throws at codePointAt.
	 */
	String toGoogleId(String nexusId)
	{
		logDebug("GetGoogleID(" + nexusId + ")");

		int ch = nexusId.codePointAt(0);
		if (Character.isUpperCase(ch))
		{
			upperCaseIds = true;
		}
		else
			upperCaseIds = false;

		logDebug("Character.isUpperCase(" + nexusId.codePointAt(0) + ") = " + Character.isUpperCase(nexusId.codePointAt(0)));

		String searchString = "/root/array[@id='ITEMS']/node[@id='" + nexusId + "']/@google_iap";
		String result = getItemAttribute(searchString);

		String returnString = nexusId;

		if (result != null && !result.isEmpty())
		{
			returnString = result;
		}

		logDebug("returning " + returnString.toLowerCase());
		return returnString.toLowerCase();
	}

	/**
	 * Reverse lookup of the item whose google_iap matches the SKU, falling back to the SKU itself.
	 * Case follows the last toGoogleId call, so "no_ads" becomes "NO_ADS" when upperCaseIds is
	 * true.
	 */
	String toNexusId(String googleId)
	{
		logDebug("GetNexusID(" + googleId + ")");

		String searchString = "/root/array[@id='ITEMS']/node[@google_iap='" + googleId + "']/@id";
		String result = getItemAttribute(searchString);

		String returnString = googleId;

		if (result != null && !result.isEmpty())
		{
			returnString = result;
		}
		logDebug("returning " + returnString);

		String strReturn;
		if (upperCaseIds)
			strReturn = returnString.toUpperCase();
		else
			strReturn = returnString.toLowerCase();
		logDebug("returning " + strReturn);
		return strReturn;
	}

	/**
	 * Keeps only digits, commas and periods from the store price and appends the product
	 * description. For example "$1.99" gives "1.99 " plus the description. A null or unknown SKU
	 * gives defaultPrice.
	 */
	String getPrice(String skuId)
	{
		String gPrice = defaultPrice;
		if (skuId == null)
		{
			logDebug("GetPrice returns null, no google_id");
		}
		else
		{
			SkuDetails dets = findSkuDetails(skuId);
			if (dets != null)
			{
				String strPrice = dets.getPrice();
				logDebug("Starting price is " + strPrice);
				gPrice = "";
				int startLoc = 0;
				logDebug("Starting index " + startLoc);
				StringBuilder prSB = new StringBuilder();
				for (int i = startLoc; i < strPrice.length(); i++)
				{
					char theChar = strPrice.charAt(i);
					logDebug("Current char is " + theChar);
					if ("0123456789,.".indexOf(theChar) >= 0)
						prSB.append(theChar);
				}
				gPrice = prSB.toString() + " " + dets.getDescription();
				logDebug("Returning price " + gPrice);
			}
		}
		return gPrice;
	}

	boolean isConsumable(String key)
	{
		if (consumableXml == null)
		{
			consumableXml = new XmlConfig(nexus);
			consumableXml.load("in-app-purchases/in-app-purchases.xml");
		}

		final String searchString = "/root/array[@id='ITEMS']/node[@id='" + key + "']/@type";
		String strResult = consumableXml.getString(searchString);

		// key must be the engine id, and the type attribute must be exactly "CONSUMABLE", case
		// included.
		return "CONSUMABLE".compareTo(strResult) == 0;
	}

	SkuDetails findSkuDetails(String sku)
	{
		// Linear scan for an exact SKU match; returns null when none matches.
		for (SkuDetails s : skuDetails)
		{
			if (s.getSku().compareTo(sku) == 0)
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Sends a GET with the package name, SKU and purchase token, and parses the reply as a flat
	 * brace-wrapped list of key:value pairs. It logs an IAP_VERIFY event and returns true only
	 * when the reply has no error_status and the price report step does not throw.
	 */
	boolean verifyPurchase(Purchase purchase)
	{
		if (purchase == null)
		{
			return false;
		}

		logDebug("VerifyAndLog(" + purchase + ")");

		String packageName = nexus.getPackageName();
		String sku = purchase.getSku();
		String token = purchase.getToken();

		String url_string = String.format("http://purchase-verify.example/?packageName=%s&productId=%s&purchaseToken=%s", packageName, sku, token);
		logDebug(" url_string = " + url_string);
		String reply = null;
		boolean caughtException = false;
		String strException = "";

		try
		{
			URL url = new URL(url_string);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try
			{
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// The "\\A" delimiter makes the whole stream one token; an empty body gives "".
				Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
				reply = s.hasNext() ? s.next() : "";
			}
			finally
			{
				urlConnection.disconnect();
			}
		}
		catch (Exception e)
		{
			try
			{
				e.printStackTrace();
				strException = e.getMessage();
			}
			catch (Exception ex)
			{
				logDebug("Exception1 " + ex.getMessage());
				strException = ex.getMessage();
			}
		}

		// reply stays null only when the request threw, and that is logged as an EXCEPTION event
		// below.
		if (reply == null)
			caughtException = true;
		else
		{
			try
			{
				logDebug("VerifyAndLog " + reply);

				// Something happened, different things can be returned
				// {'error_status': 'ERROR',
				// 'error_reason': 'The ProductVerifyRequest has missing or
				// invalid fields.',
				// 'error_type': 'ProductVerifyRequestError'
				if (reply.startsWith("{") && reply.endsWith("}"))
				{
					String s = reply.substring(1);
					s = s.substring(0, reply.length() - 2);
					// Pairs are split on commas and then on colons, so keys keep their quoting.
					// "u'purchaseState': 0" gives key "u'purchaseState'" and value "0", which is
					// why the lookups below use the quoted forms.
					String[] pairs = s.split(",");

					HashMap<String, String> values = new HashMap<String, String>();

					for (String pair : pairs)
					{
						String[] kv = pair.split(":");
						values.put(kv[0].trim(), kv[1].trim());
					}

					if (values.containsKey("error_status"))
					{
						try
						{
							logDebug("verifying failed, not logging");

							logDebug("  error_status " + values.get("error_status"));
							logDebug("  error_type " + values.get("error_type"));
							logDebug("  error_reason " + values.get("error_reason"));

							nexus.CallExtension(null, "LogEvent", "IAP_VERIFY," + sku + ",FAILED" 
									+ ",error_status," + values.get("error_status")
									+ ",error_type," + values.get("error_type")
									+ ",error_reason," + values.get("error_reason"));
						}
						catch (Exception e)
						{
							strException = e.getMessage();
							caughtException = true;
						}
					}
					else
					{
						// A missing consumptionState counts as false and a missing purchaseState
						// as true; both are only logged.
						boolean consumption = values.containsKey("u'consumptionState'")
								? values.get("u'consumptionState'").compareTo("1") == 0 : false;
						boolean purchaseState = values.containsKey("u'purchaseState'")
								? values.get("u'purchaseState'").compareTo("1") == 0 : true;
						String kind = values.containsKey("u'kind'") ? values.get("u'kind'") : "";
						// The quote marks are stripped before parsing. A missing purchaseTime
						// parses "" and throws NumberFormatException, which the outer catch logs
						// as an EXCEPTION event.
						long pur_time = Long.parseLong(
								(values.containsKey("u'purchaseTime'") ? values.get("u'purchaseTime'") : "").replace("u'", "").replace("'", ""));

						logDebug("Verification successful");

						logDebug("  consumption " + (consumption ? "true" : "false"));
						logDebug("  purchaseState " + (purchaseState ? "true" : "false"));
						logDebug("  kind " + kind);
						logDebug("  pur_time " + pur_time);

						nexus.CallExtension(null, "LogEvent", "IAP_VERIFY," + sku + ",SUCCESS");
						// Apsalar
						try
						{
							notifyApsalar(purchase);
							return true;
						}
						catch (Exception e)
						{
							logDebug(e.getMessage());
							return false;
						}
					}
				}
				else
				{
					caughtException = true;
				}
			}
			catch (Exception e)
			{
				caughtException = true;
				logDebug(e.getMessage());
				strException = e.getMessage();
			}
		}
		
		if (caughtException)
		{
			nexus.CallExtension(null, "LogEvent", "IAP_VERIFY," + sku + ",EXCEPTION,error_message," + strException);
		}

		return false;
	}

	/**
	 * Builds a comma-separated message of SKU, currency code, title, description, quantity 1, unit
	 * price and that price times 0.7, then sends it to nexus. Micros are divided by a million, so
	 * 1990000 gives 1.99.
	 */
	void notifyApsalar(Purchase purchase)
	{
		if (purchase == null)
		{
			logDebug("NotifyApsalar: no purchase found");
			nexus.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION,no purchase found");
		}
		else
		{
			try
			{
				SkuDetails sku_details = findSkuDetails(purchase.getSku());
				// The null case is only logged; the next line then throws, and the catch reports
				// it as a LogEvent.
				if (sku_details == null)
					logDebug("error: no SkuDetails found");
				// Integer.parseInt throws on micro amounts above the int range, and the catch
				// below reports that too.
				int price_micros = Integer.parseInt(sku_details.getPriceAmountMicros());
				String productID = sku_details.getSku();
				String priceCurrencyCode = sku_details.getPriceCurrencyCode();
				String title = sku_details.getTitle();
				String description = sku_details.getDescription();
				String message = productID + "," + priceCurrencyCode + "," + title + "," + description + ",1," +
						(price_micros / 1000000.f) + "," + (price_micros / 1000000.f) * 0.7f;
				
				nexus.CallExtension(this, internalPurchasedCommand, message);
			}
			catch (Exception ex)
			{
				logDebug("Error:" + ex.getMessage());
				nexus.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION," + ex.getMessage());
			}
		}
	}

	/**
	 * Returns "" when the XML file cannot be loaded, and the id converters treat that as no
	 * mapping.
	 */
	String getItemAttribute(String key)
	{
		if (xmlLoaded == false)
		{
			boolean ret = purchaseXml.load("in-app-purchases/in-app-purchases.xml");

			if (ret == false)
			{
				logDebug("IAP Setup error: in-app-purchases/in-app-purchases.xml not found");
				return "";
			}
			else
				xmlLoaded = true;
		}

		return purchaseXml.getValue(key);
	}
}
