/*
 * Drives the Android side of the app from tests. It gives the app a PlayStoreStandIn binder for
 * the billing bind intent, adds and removes devices on the shadow InputManager, makes
 * InputManagerGlobal call its device listeners, builds key and motion events, and runs queued
 * main-looper work. bindStore and addDevice must run before the activity is set up, so that its
 * start finds the store and the pads. deliverPurchase and systemReports end with idle(), so the
 * callbacks they cause have run when they return.
 */
package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.PlayStoreStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric: the Play store, the input devices and the main looper.
 */
class Host {

	/**
	 * The store's SKUs: the engine asks for COINS_100 and FULL_GAME, and the app reaches the store
	 * under these names, as the verification log "IAP_VERIFY,com.allatia.coins_100,..." in the
	 * purchase tests shows.
	 */
	static final String COINS = "com.allatia.coins_100";
	static final String FULL_GAME = "com.allatia.full_game";

	/** JNexusInterface that keeps each command it routes; settings can be replaced before onCreate. */
	static class RecordingNexus extends JNexusInterface {
		/**
		 * Static, so a value put here applies to every RecordingNexus and to later tests in the
		 * same JVM until it is removed; it only takes effect if it is put before onCreate reads
		 * the setting.
		 */
		static final Map<String, String> settings = new HashMap<String, String>();
		/**
		 * Synchronized, because tests poll it with waitFor while commands may be added from other
		 * threads.
		 */
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public String CallExtension(Object from, String command, String params) {
			// Records before delegating, so a command is kept even if the real routing throws; an
			// entry reads "command params", e.g. "LogEvent
			// IAP_VERIFY,com.allatia.coins_100,SUCCESS".
			commands.add(command + " " + params);
			return super.CallExtension(from, command, params);
		}

		@Override
		public String getSetting(String key) {
			// containsKey rather than a null check on get, so a key mapped to null overrides the
			// real setting with null instead of falling back to it.
			return settings.containsKey(key) ? settings.get(key) : super.getSetting(key);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes the stand-in Play store bindable, with the two products of the shipped item list. */
	static PlayStoreStandIn bindStore() {
		PlayStoreStandIn store = new PlayStoreStandIn(app());
		// Prices are in micros: 990000 / 1,000,000 = 0.99, which reaches the engine as "0.99 A bag
		// of coins".
		store.addProduct(COINS, "$0.99", 990000, "USD", "100 coins", "A bag of coins");
		store.addProduct(FULL_GAME, "$4.99", 4990000, "USD", "Full game", "All levels");
		Intent bind = new Intent(PlayStoreStandIn.BIND_ACTION).setPackage(PlayStoreStandIn.PACKAGE);
		// Robolectric hands this binder to a bindService call whose intent equals bind, so the
		// app's intent must carry exactly this action and package.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PlayStoreStandIn.PACKAGE, "InAppBillingService"), store);
		return store;
	}

	/** Delivers the store's purchase result to the activity that started the purchase screen. */
	static void deliverPurchase(Activity activity, PlayStoreStandIn store) throws Exception {
		Intent data = store.finishPurchase();
		// Reuses the request code the app passed when it started the purchase screen, so the app
		// matches the result to its own flow.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// resultCode gives RESULT_OK only for response 0; an unpaid flow (response 1) arrives as
		// RESULT_CANCELED.
		shadowOf(activity).callOnActivityResult(requestCode, PlayStoreStandIn.resultCode(data), data);
		idle();
	}

	static InputDevice gamepad(int id, String descriptor) {
		// Both gamepad and joystick sources, so the device counts as a controller for both key and
		// stick input.
		return new InputDevice.Builder().setId(id).setName("Gamepad " + id).setDescriptor(descriptor)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
	}

	static void addDevice(InputDevice device) {
		shadowOf(app().getSystemService(InputManager.class)).addInputDevice(device);
	}

	static void removeDevice(int id) {
		shadowOf(app().getSystemService(InputManager.class)).removeInputDevice(id);
	}

	/**
	 * Event codes that systemReports passes as the message type of the listener dispatch.
	 */
	static final int DEVICE_ADDED = 1;
	static final int DEVICE_REMOVED = 2;
	static final int DEVICE_CHANGED = 3;

	/** The system tells its registered device listeners of a device event. */
	static void systemReports(int event, int deviceId) {
		// Called by reflection because the method is not public; it posts to each listener's
		// handler, which is why idle() follows.
		ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
				ClassParameter.from(int.class, event), ClassParameter.from(int.class, deviceId));
		idle();
	}

	static KeyEvent key(int action, int keyCode, int deviceId) {
		// Down and event time 0, no repeat, no meta state, scan code or flags; only action, key
		// code and device vary.
		return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	/** A move event with the given axis values, as axis, value pairs. */
	static MotionEvent motion(int deviceId, int source, float... axisValues) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		for (int i = 0; i < axisValues.length; i += 2) {
			coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
		}
		// One pointer with no meta or button state, precision 1 on both axes, and no edge flags or
		// event flags.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, deviceId, 0, source, 0);
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of 20 ms give the five seconds, not counting idle time; a condition already
		// true returns at once, without idling.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(20);
			idle();
		}
		// Checks once more, so a condition met by the last idle() still counts.
		return condition.getAsBoolean();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
