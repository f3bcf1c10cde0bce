/*
 * Robolectric tests of the gamepad path. Key and motion events sent to the activity must end up as
 * integer and float key states in NativeFunctions. Players must be given out and kept by device
 * descriptor, and device reports must arrive only while resumed. The legacy poller and the
 * deadzone helpers are checked at their edges. Each test starts from cleared key states and a
 * fresh activity.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allatia.input.InputController;
import com.allatia.input.LegacyInputController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {

	ActivityController<JNexusInterface> controller;
	JNexusInterface nexus;

	@Before
	public void start() {
		// Key states are static, so they are cleared before the activity is built to drop writes
		// from earlier tests.
		NativeFunctions.reset();
		controller = Robolectric.buildActivity(JNexusInterface.class).setup();
		nexus = controller.get();
	}

	/** The player that the device's button A press was written for, or -1. */
	private int playerOf(int deviceId) {
		// Cleared first so only this press's writes are searched. Player p's button A slot is 800
		// + 64 * p + 26, for example 890 for player 1, and only players 0 to 3 are tried.
		NativeFunctions.reset();
		nexus.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, deviceId));
		for (int player = 0; player < 4; ++player) {
			if (NativeFunctions.keystatesI.containsKey(800 + 64 * player + 26)) {
				return player;
			}
		}
		return -1;
	}

	@Test
	public void buttonsWriteKeyStates() {
		// Pad 5 is player 0, so button A's slot is 800 + 26 = 826; down writes 3 and up writes 0.
		Host.addDevice(Host.gamepad(5, "pad-a"));
		assertTrue(nexus.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5)));
		assertEquals(Integer.valueOf(3), NativeFunctions.keystatesI.get(826));
		assertTrue(nexus.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, Host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 5)));
		assertEquals(Integer.valueOf(0), NativeFunctions.keystatesI.get(826));

		NativeFunctions.reset();
		// Back is consumed without writing a state. Button C and a press from device id -1 are not
		// consumed, and none of the three writes anything.
		assertTrue(nexus.onKeyDown(KeyEvent.KEYCODE_BACK, Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 5)));
		assertFalse(nexus.onKeyDown(KeyEvent.KEYCODE_BUTTON_C, Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C, 5)));
		assertFalse(nexus.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, Host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, -1)));
		assertTrue(NativeFunctions.keystatesI.isEmpty());
	}

	@Test
	public void stickTriggerAndHatMotionWritesKeyStates() {
		Host.addDevice(Host.gamepad(5, "pad-a"));
		// X at 0.6 gives 0.5 in float slot 804 and the left trigger at 1 gives 0.8 in 801. Z and
		// RZ at 0.1 and the right trigger at 0.05 all give 0.
		assertTrue(nexus.onGenericMotionEvent(Host.motion(5, InputDevice.SOURCE_JOYSTICK,
				MotionEvent.AXIS_X, 0.6f, MotionEvent.AXIS_Z, 0.1f, MotionEvent.AXIS_RZ, 0.1f,
				MotionEvent.AXIS_LTRIGGER, 1f, MotionEvent.AXIS_RTRIGGER, 0.05f,
				MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f)));

		assertEquals(0.5f, NativeFunctions.keystatesF.get(804), 1e-5f);
		assertEquals(0f, NativeFunctions.keystatesF.get(805), 1e-5f);
		assertEquals(0f, NativeFunctions.keystatesF.get(806), 0f);
		assertEquals(0f, NativeFunctions.keystatesF.get(807), 0f);
		assertEquals(0.8f, NativeFunctions.keystatesF.get(801), 1e-5f);
		assertEquals(0f, NativeFunctions.keystatesF.get(802), 0f);
		// Pairs of slot and expected integer state, read two entries at a time. The hat at -1 and
		// at 1 each sets one slot of its pair and clears the other.
		int[] digital = { 801, 1, 802, 0, 812, 1, 813, 0, 810, 0, 811, 1, 804, 1, 805, 0, 806, 0, 807, 0 };
		for (int i = 0; i < digital.length; i += 2) {
			assertEquals("slot " + digital[i], Integer.valueOf(digital[i + 1]), NativeFunctions.keystatesI.get(digital[i]));
		}

		NativeFunctions.reset();
		// A touchscreen source is not consumed and writes no float state, even with the same axis
		// value.
		assertFalse(nexus.onGenericMotionEvent(Host.motion(5, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.AXIS_X, 0.6f)));
		assertTrue(NativeFunctions.keystatesF.isEmpty());
	}

	@Test
	public void gamepadsGetPlayersAndKeepThemByDescriptor() {
		// Pads are added without system reports, so each gets its player on its first press: 5
		// takes 0 and 6 takes 1.
		for (int id = 5; id <= 9; ++id) {
			Host.addDevice(Host.gamepad(id, "pad-" + id));
		}
		assertEquals(0, playerOf(5));
		assertEquals(1, playerOf(6));

		// Pad 5 is unplugged and comes back under a new device id.
		Host.removeDevice(5);
		Host.systemReports(Host.DEVICE_REMOVED, 5);
		// The same descriptor "pad-5" under new id 15 gets player 0 back rather than a fresh one.
		Host.addDevice(Host.gamepad(15, "pad-5"));
		Host.systemReports(Host.DEVICE_ADDED, 15);
		assertEquals(0, playerOf(15));

		// Pad 6 is unplugged for good: a new pad takes its id, the lowest free one.
		Host.removeDevice(6);
		Host.systemReports(Host.DEVICE_REMOVED, 6);
		// A new descriptor, so pad 16 takes the lowest free player, 1, left by pad 6.
		Host.addDevice(Host.gamepad(16, "pad-16"));
		assertEquals(1, playerOf(16));

		assertEquals(2, playerOf(7));
		assertEquals(3, playerOf(8));
		// Pad 9's press also lands in player 3's slot, since playerOf would answer -1 for any
		// player past 3.
		assertEquals(3, playerOf(9));
	}

	@Test
	public void onUpdateActivatesEachGamepadOnce() {
		Host.addDevice(Host.gamepad(5, "pad-a"));
		// The first update writes 1 into slot 800 for the new pad; the second writes nothing
		// there.
		nexus.CallExtension(null, "OnUpdate", "");
		assertEquals(Integer.valueOf(1), NativeFunctions.keystatesI.get(800));
		NativeFunctions.reset();
		nexus.CallExtension(null, "OnUpdate", "");
		assertFalse(NativeFunctions.keystatesI.containsKey(800));
	}

	@Test
	public void deviceEventsReachDefaultControllerWhileResumed() {
		Host.addDevice(Host.gamepad(5, "pad-a"));
		Host.addDevice(Host.gamepad(6, "pad-b"));
		controller.pause();
		// Sent while paused, this report is lost, so pad 5 only gets a player on its first press
		// below.
		Host.systemReports(Host.DEVICE_ADDED, 5);
		controller.resume();
		Host.systemReports(Host.DEVICE_ADDED, 6);
		// Only the report after resume created a player: pad 6 took player 0.
		assertEquals(1, playerOf(5));

		// A changed device drops its player, which frees its id for the next new pad.
		Host.systemReports(Host.DEVICE_CHANGED, 6);
		Host.addDevice(Host.gamepad(7, "pad-c"));
		assertEquals(0, playerOf(7));
	}

	@Test
	public void legacyPollingReportsDevicesThatAppearAndVanish() {
		final List<String> events = new ArrayList<String>();
		// Built before pad 5 exists, so pad 5 is not among the ids known from the start.
		LegacyInputController legacy = new LegacyInputController();
		legacy.registerListener(new InputController.InputListener() {
			public void onDeviceAdded(int id) {
				events.add("added " + id);
			}

			public void onDeviceRemoved(int id) {
				events.add("removed " + id);
			}

			public void onDeviceChanged(int id) {
				events.add("changed " + id);
			}
		});
		legacy.start();
		Host.addDevice(Host.gamepad(5, "pad-a"));
		// One poll interval per step: the first poll finds pad 5 added, and the next finds it
		// gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.removeDevice(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After stop no poll runs, so pad 6 is not reported even after two more seconds.
		legacy.stop();
		Host.addDevice(Host.gamepad(6, "pad-b"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[added 5, removed 5]", events.toString());
	}

	@Test
	public void deadzonesAndMergeAtTheirEdges() {
		DefaultController pad = new DefaultController();
		// A value under the deadzone gives 0; full deflection 1 gives 0.8, and 0.5 gives 0.175.
		assertEquals(0f, pad.applyDeadzone(0.09f, 0.1f), 0f);
		assertEquals(0.8f, pad.applyDeadzone(1f, 0.1f), 1e-6f);
		assertEquals(0.175f, pad.applyDeadzone(0.5f, 0.1f), 1e-6f);

		// (0.1, 0.1) has length about 0.141, inside 0.2, so both become 0. (0.6, -0.8) has length
		// 1 and comes back unchanged.
		float[] inside = { 0.1f, 0.1f };
		pad.applyRadialDeadzone(inside, 0.2f);
		assertEquals(0f, inside[0], 0f);
		assertEquals(0f, inside[1], 0f);
		float[] full = { 0.6f, -0.8f };
		pad.applyRadialDeadzone(full, 0.2f);
		assertEquals(0.6f, full[0], 1e-6f);
		assertEquals(-0.8f, full[1], 1e-6f);

		// 0.3 and 0.7 merge to 0.7, and 0 and -0.7 merge to -0.7. Opposite directions such as 0.3
		// and -0.7 merge to 0.
		assertEquals(0.7f, pad.mergeAxes(0.3f, 0.7f), 0f);
		assertEquals(-0.7f, pad.mergeAxes(0f, -0.7f), 0f);
		assertEquals(0f, pad.mergeAxes(0.3f, -0.7f), 0f);
	}
}
