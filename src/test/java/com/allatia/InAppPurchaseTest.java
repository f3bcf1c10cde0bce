/*
 * Runs the app's billing path end to end: commands go through RecordingNexus to GoogleIAPManager,
 * which talks to PlayStoreStandIn over the bound binder and to PurchaseVerifyServer through the
 * JVM proxy. Results are read back from NativeFunctions and from the recorded commands. Each test
 * resets that static state and starts both the store and the server before the activity is built,
 * so that setup finds them. stop() clears the proxy settings again.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allatia.billing.Purchase;
import com.android.vending.billing.PlayStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import purchaseverify.PurchaseVerifyServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	PlayStoreStandIn store;
	PurchaseVerifyServer verifyServer;
	ActivityController<Host.RecordingNexus> controller;
	Host.RecordingNexus nexus;

	@Before
	public void start() throws Exception {
		NativeFunctions.reset();
		store = Host.bindStore();
		verifyServer = new PurchaseVerifyServer();
		verifyServer.start();
		// Built but not yet created, so each test chooses when the lifecycle runs; the first test
		// issues commands between create and resume.
		controller = Robolectric.buildActivity(Host.RecordingNexus.class);
		nexus = controller.get();
	}

	@After
	public void stop() {
		verifyServer.stop();
	}

	private String call(String command, String params) {
		// Answers synchronously, but store replies and engine callbacks are posted, so idle() runs
		// them before the test reads NativeFunctions.
		String answer = nexus.CallExtension(null, command, params);
		Host.idle();
		return answer;
	}

	private void startWithItemData() {
		controller.setup();
		Host.idle();
		// Engine ids, comma-separated.
		call("IAP_RequestItemData", "COINS_100,FULL_GAME");
	}

	@Test
	public void setupTellsTheEngineAndReplaysAnEarlyRequest() {
		controller.create();
		// Created but not resumed, so billing is not set up yet and both commands answer NO.
		assertEquals("NO", nexus.CallExtension(null, "IAP_IsAvailable", ""));
		assertEquals("NO", nexus.CallExtension(null, "IAP_RequestItemData", "COINS_100"));
		controller.start().resume();
		Host.idle();
		assertEquals(1, NativeFunctions.iapInitialized);
		assertEquals("YES", nexus.CallExtension(null, "IAP_IsAvailable", ""));
		// The item data request refused above still reaches the engine after resume, without being
		// sent again.
		assertEquals("0.99 A bag of coins", NativeFunctions.itemPrices.get("COINS_100"));
	}

	@Test
	public void itemDataReachesTheEngineUnderItsOwnIds() {
		startWithItemData();
		assertEquals("0.99 A bag of coins", NativeFunctions.itemPrices.get("COINS_100"));
		assertEquals("4.99 All levels", NativeFunctions.itemPrices.get("FULL_GAME"));
		// FALSE because nothing has been paid yet.
		assertEquals(Boolean.FALSE, NativeFunctions.itemOwned.get("FULL_GAME"));
	}

	@Test
	public void unpaidPurchaseIsCancelledAndASecondOneIsRefusedMeanwhile() throws Exception {
		startWithItemData();
		assertEquals("YES", call("IAP_PurchaseItem", "COINS_100"));
		// Refused while the first purchase flow is still pending.
		assertEquals("NO", call("IAP_PurchaseItem", "FULL_GAME"));
		// payNextPurchase was not called, so the store answers response 1 and the purchase ends as
		// a user cancel, with no purchase result.
		Host.deliverPurchase(nexus, store);
		assertEquals(Arrays.asList("COINS_100"), NativeFunctions.cancelled);
		assertTrue(NativeFunctions.purchases.isEmpty());
	}

	@Test
	public void paidConsumableIsConsumedReportedAndVerified() throws Exception {
		startWithItemData();
		store.payNextPurchase();
		call("IAP_PurchaseItem", "COINS_100");
		Host.deliverPurchase(nexus, store);
		assertEquals(Arrays.asList("COINS_100 true"), NativeFunctions.purchases);
		call("IAP_RestorePurchases", "");
		// A consumable is consumed after purchase, so restoring reports it as not owned.
		assertEquals(Boolean.FALSE, NativeFunctions.itemOwned.get("COINS_100"));

		// Verification finishes asynchronously, hence the polling.
		assertTrue(Host.waitFor(() -> nexus.commands.contains("LogEvent IAP_VERIFY,com.allatia.coins_100,SUCCESS")));
		assertTrue(Host.waitFor(() -> nexus.commands.contains(
				"INTERNAL_IAP_PURCHASED com.allatia.coins_100,USD,100 coins,A bag of coins,1,0.99,0.693")));
	}

	@Test
	public void paidNonConsumableIsOwnedAndAnOwnedOneReportedPurchased() throws Exception {
		startWithItemData();
		store.payNextPurchase();
		call("IAP_PurchaseItem", "FULL_GAME");
		Host.deliverPurchase(nexus, store);
		assertEquals(Arrays.asList("FULL_GAME true"), NativeFunctions.purchases);
		call("IAP_RestorePurchases", "");
		assertEquals(Boolean.TRUE, NativeFunctions.itemOwned.get("FULL_GAME"));

		// Buying it again: the store answers "already owned" (7).
		assertEquals("YES", call("IAP_PurchaseItem", "FULL_GAME"));
		// The store's already-owned answer is reported to the engine as a second successful
		// purchase.
		assertEquals(Arrays.asList("FULL_GAME true", "FULL_GAME true"), NativeFunctions.purchases);
	}

	@Test
	public void verificationErrorReplyIsLoggedAsFailed() throws Exception {
		controller.setup();
		GoogleIAPManager iap = new GoogleIAPManager();
		iap.initialize(nexus);
		// The empty purchase token makes the server send its error_status reply, whose fields then
		// appear in the FAILED log.
		Purchase noToken = new Purchase("{\"productId\":\"com.allatia.coins_100\",\"purchaseToken\":\"\"}");
		assertFalse(iap.verifyPurchase(noToken));
		assertTrue(nexus.commands.contains("LogEvent IAP_VERIFY,com.allatia.coins_100,FAILED,error_status,ERROR,"
				+ "error_type,ProductVerifyRequestError,"
				+ "error_reason,The ProductVerifyRequest has missing or invalid fields."));
	}
}
