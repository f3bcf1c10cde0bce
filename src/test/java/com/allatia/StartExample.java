/*
 * Prints rather than asserts. It starts the app's activity with a store and a gamepad, sends the
 * engine's calls and a player's key and stick input, then takes a purchase through to its end and
 * shows an ad. After each step it prints what NativeFunctions recorded.
 */
package com.allatia;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's activity under Robolectric as its host, drives it as the engine and a player
 * would, and prints what the engine received. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private static void show(String line) {
		System.out.println(line);
	}

	@Test
	public void run() throws Exception {
		NativeFunctions.reset();
		// The store and the pad are in place before setup, so the activity finds both when it
		// starts.
		PlayStoreStandIn store = Host.bindStore();
		Host.addDevice(Host.gamepad(5, "gamepad-1"));
		JNexusInterface nexus = Robolectric.buildActivity(JNexusInterface.class).setup().get();
		Host.idle();

		nexus.CallExtension(null, "OnUpdate", "");
		// Device 5 is the pad added above, so the event is read as its input.
		nexus.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5));
		show("key states after pressing A: " + NativeFunctions.keystatesI);
		nexus.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, Host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 5));
		// Left stick at X 0.6, Y -0.8, passed as axis and value pairs.
		nexus.onGenericMotionEvent(Host.motion(5, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X, 0.6f, MotionEvent.AXIS_Y, -0.8f));
		show("key states after releasing A and moving the left stick: " + NativeFunctions.keystatesI);
		show("float key states: " + NativeFunctions.keystatesF);

		show("IAP_IsAvailable -> " + nexus.CallExtension(null, "IAP_IsAvailable", ""));
		show("IAP_RequestItemData -> " + nexus.CallExtension(null, "IAP_RequestItemData", "COINS_100,FULL_GAME"));
		// Lets the posted item data reach NativeFunctions before the purchase starts.
		Host.idle();
		show("IAP_PurchaseItem COINS_100 -> " + nexus.CallExtension(null, "IAP_PurchaseItem", "COINS_100"));
		// No payNextPurchase here, so the flow ends cancelled: the engine gets a cancel for
		// COINS_100 and no purchase.
		Host.deliverPurchase(nexus, store);
		show("IAP initialized: " + (NativeFunctions.iapInitialized > 0));
		show("item prices: " + NativeFunctions.itemPrices);
		show("items owned: " + NativeFunctions.itemOwned);
		show("purchased: " + NativeFunctions.purchases + ", cancelled: " + NativeFunctions.cancelled);

		show("AD_IsReady -> " + nexus.CallExtension(null, "AD_IsReady", ""));
		show("AD_Show -> " + nexus.CallExtension(null, "AD_Show", ""));
		show("AD_IsShowing -> " + nexus.CallExtension(null, "AD_IsShowing", ""));
		// The ad's start and finish callbacks are posted to the main looper, so they have only run
		// after this idle(); the AD_IsShowing above is read before them.
		Host.idle();
		show("AD_IsShowing after the ad finished -> " + nexus.CallExtension(null, "AD_IsShowing", ""));
	}
}
