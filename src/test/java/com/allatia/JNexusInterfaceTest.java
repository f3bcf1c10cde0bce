/*
 * Starts the real JNexusInterface with one gamepad attached and no store bound, and checks that
 * billing, ads, the update hook and unknown commands each get their answer through CallExtension.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JNexusInterfaceTest {

	@Before
	public void reset() {
		NativeFunctions.reset();
	}

	@Test
	public void startCreatesAndStartsThePartsAndRoutesCommands() {
		// Added before setup, so the pad exists when the activity starts.
		Host.addDevice(Host.gamepad(5, "pad-a"));
		JNexusInterface nexus = Robolectric.buildActivity(JNexusInterface.class).setup().get();
		Host.idle();

		// No Play store here: GoogleIAPManager answers that billing is not available.
		assertEquals("NO", nexus.CallExtension(null, "IAP_IsAvailable", ""));
		assertEquals("YES", nexus.CallExtension(null, "AD_IsReady", ""));
		assertEquals("NOTPROCESSED", nexus.CallExtension(null, "OnUpdate", ""));
		// The OnUpdate call has pushed key state 800 to the engine with the value 1.
		assertEquals(Integer.valueOf(1), NativeFunctions.keystatesI.get(800));
		assertEquals("NOTPROCESSED", nexus.CallExtension(null, "NO_SUCH_COMMAND", ""));
	}
}
