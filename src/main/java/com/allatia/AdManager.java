/*
 * Fans the activity's life cycle and the engine's ad commands out to a fixed, ordered list of ad
 * providers. initialize must run first, because it gives each provider its back-reference to this
 * manager. After that, the ad commands are answered from the providers' own ready and showing
 * flags. Any other command goes to the providers one by one until one of them answers.
 */
package com.allatia;

import java.util.Arrays;
import java.util.List;

/**
 * Answers the engine's ad commands from its providers and passes the life cycle on to them.
 */
public class AdManager implements DeviceListener {

	/**
	 * List order is priority: the first provider that reports ready is the one asked to show.
	 */
	private final List<AdProvider> providers;

	public AdManager(AdProvider... providers) {
		this.providers = Arrays.asList(providers);
	}

	@Override
	public void initialize(JNexusInterface nexus) {
		// Every provider gets the back-reference, but only supported ones are initialized. The
		// life-cycle calls, update and commands below still reach unsupported providers, so each
		// one must cope with them without init.
		for (AdProvider provider : providers) {
			provider.adManager = this;
			if (provider.isSupported()) {
				provider.init(nexus);
			}
		}
	}

	@Override
	public void onStart(JNexusInterface nexus) {
		for (AdProvider provider : providers) {
			provider.onStart(nexus);
		}
	}

	@Override
	public void onResume(JNexusInterface nexus) {
		for (AdProvider provider : providers) {
			provider.onResume(nexus);
		}
	}

	@Override
	public void onPause(JNexusInterface nexus) {
		for (AdProvider provider : providers) {
			provider.onPause(nexus);
		}
	}

	@Override
	public void onStop(JNexusInterface nexus) {
		for (AdProvider provider : providers) {
			provider.onStop(nexus);
		}
	}

	@Override
	public void onDestroy(JNexusInterface nexus) {
		for (AdProvider provider : providers) {
			provider.onDestroy(nexus);
		}
	}

	/**
	 * Gives null when no provider is ready.
	 */
	private AdProvider readyProvider() {
		for (AdProvider provider : providers) {
			if (provider.isAdReady()) {
				return provider;
			}
		}
		return null;
	}

	@Override
	public String CallExtension(Object from, String command, String params) {
		// OnUpdate is answered with "NOTPROCESSED" even after the providers update, so
		// JNexusInterface's loop carries on to any part after this one.
		if (command.equals("OnUpdate")) {
			for (AdProvider provider : providers) {
				provider.update();
			}
			// Every part needs OnUpdate.
			return "NOTPROCESSED";
		} else if (command.equals("AD_IsReady")) {
			return readyProvider() != null ? "YES" : "NO";
		} else if (command.equals("AD_Show")) {
			AdProvider provider = readyProvider();
			if (provider == null) {
				return "NO";
			}
			provider.showAd();
			return "YES";
		} else if (command.equals("AD_IsShowing")) {
			for (AdProvider provider : providers) {
				if (provider.isShowing()) {
					return "YES";
				}
			}
			return "NO";
		}
		// Any other command goes to the providers in list order, and the first answer other than
		// "NOTPROCESSED" is returned.
		for (AdProvider provider : providers) {
			String answer = provider.CallExtension(from, command, params);
			if (!"NOTPROCESSED".equals(answer)) {
				return answer;
			}
		}
		return "NOTPROCESSED";
	}

	/**
	 * Providers call these through their adManager field; here they only log.
	 */
	public void onAdReady(AdProvider provider) {
		JNexusInterface.log("AdManager: ad ready from " + provider.providerName);
	}

	public void onAdClosed(AdProvider provider) {
		JNexusInterface.log("AdManager: ad closed from " + provider.providerName);
	}
}
