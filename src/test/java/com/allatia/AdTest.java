/*
 * Robolectric tests that send ad commands through the activity's CallExtension. They check the
 * YES/NO answers while an ad is shown, after it finishes and after destroy, and with an empty app
 * id setting.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	@After
	public void reset() {
		// The settings map is static, so it is cleared after each test to keep one test's values
		// out of the next.
		Host.RecordingNexus.settings.clear();
	}

	@Test
	public void adIsShownUntilItFinishes() {
		ActivityController<JNexusInterface> controller = Robolectric.buildActivity(JNexusInterface.class).setup();
		JNexusInterface nexus = controller.get();
		Host.idle();
		assertEquals("YES", nexus.CallExtension(null, "AD_IsReady", ""));
		// Showing takes the one ready ad, so AD_IsShowing turns YES and a second show fails.
		assertEquals("YES", nexus.CallExtension(null, "AD_Show", ""));
		assertEquals("YES", nexus.CallExtension(null, "AD_IsShowing", ""));
		// Until the SDK readies the next ad, none can be shown.
		assertEquals("NO", nexus.CallExtension(null, "AD_Show", ""));
		Host.idle();
		assertEquals("NO", nexus.CallExtension(null, "AD_IsShowing", ""));
		assertEquals("YES", nexus.CallExtension(null, "AD_IsReady", ""));

		// After destroy the provider reports no ad ready.
		controller.pause().stop().destroy();
		assertEquals("NO", nexus.CallExtension(null, "AD_IsReady", ""));
	}

	@Test
	public void emptyAppIdLeavesAdsUnavailable() {
		Host.RecordingNexus.settings.put("adproviders.unityads.appid", "");
		JNexusInterface nexus = Robolectric.buildActivity(Host.RecordingNexus.class).setup().get();
		Host.idle();
		assertEquals("NO", nexus.CallExtension(null, "AD_IsReady", ""));
		assertEquals("NO", nexus.CallExtension(null, "AD_Show", ""));
	}
}
