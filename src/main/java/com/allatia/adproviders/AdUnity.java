/*
 * Adapts the Unity Ads SDK to the AdProvider contract. init reads the app id property and queues
 * SDK initialization on the UI thread, with this object as the SDK listener. The SDK callbacks
 * then report readiness and closing to adManager and keep the showing state current. isAdReady and
 * showAd act only once both the SDK and the local initialized flag report ready, and onDestroy
 * clears that flag.
 */
package com.allatia.adproviders;

import com.allatia.AdProvider;
import com.allatia.JNexusInterface;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class AdUnity extends AdProvider implements IUnityAdsListener {

	JNexusInterface nexus;
	AdProvider provider;
	UnityAds unityAds;
	/**
	 * Set only after the UI-thread task calls initialize; onDestroy resets it, so isAdReady and
	 * showAd stay inactive until init runs again.
	 */
	boolean initialized = false;

	public AdUnity() {
		super();
		adType = 4;
		setShowing(false);
		providerName = "Unity";
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void init(JNexusInterface nexus) {
		log("Init");
		provider = this;
		setShowing(false);
		this.nexus = nexus;
		// Read on the calling thread and captured as final so the UI-thread task can use it.
		final String appId = nexus.getProperty("adproviders.unityads.appid");

		Runnable initTask = new Runnable() {
			public void run() {
				synchronized (adManager) {
					// When unsupported, initialized stays false, so isAdReady returns false and
					// showAd does nothing.
					if (unityAds.isSupported()) {
						unityAds.initialize(nexus, appId, (IUnityAdsListener) provider, false);
						initialized = true;
					}

				}
			}
		};

		nexus.runOnUiThread(initTask);

	}

	@Override
	public void onStart(JNexusInterface nexus) {
	}

	@Override
	public void onResume(JNexusInterface nexus) {
		log("onResume");
	}

	@Override
	public void onPause(JNexusInterface nexus) {
		log("onPause");
	}

	@Override
	public void onStop(JNexusInterface nexus) {
	}

	@Override
	public void onDestroy(JNexusInterface nexus) {
		initialized = false;
	}

	@Override
	public String CallExtension(final Object context, final String id, final String data) {
		// Fixed marker meaning this provider handles no extension calls.
		return "NOTPROCESSED";
	}

	@Override
	public void onUnityAdsError(final UnityAds.UnityAdsError ex, final String paramString) {
		// Errors are reported as a close, the same as onUnityAdsFinish, so the manager leaves the
		// showing state either way.
		setShowing(false);
		adManager.onAdClosed(provider);
		log("error");
	}

	@Override
	public void onUnityAdsFinish(final String paramString, final UnityAds.FinishState state) {
		setShowing(false);
		adManager.onAdClosed(provider);
		log("finish");
	}

	@Override
	public void onUnityAdsReady(final String paramString) {
		adManager.onAdReady(provider);
		log("ready");
	}

	@Override
	public void onUnityAdsStart(final String paramString) {
		setShowing(true);
		log("start");
	}

	volatile boolean playing = false;

	@Override
	public void loadAd() {
	}

	@Override
	public boolean isAdReady() {
		boolean ret = false;
		// If either check fails, this returns false without logging.
		if (unityAds.isInitialized() && initialized) {
			if (unityAds.isReady()) {
				ret = true;
				log("ready");
			} else {
				log("not ready");
			}
		}
		return ret;
	}

	@Override
	public void showAd() {
		if (unityAds.isInitialized() && initialized) {
			synchronized (provider) {
				log("show");
				// Marked as showing before the SDK call; onUnityAdsStart sets it again once
				// playback begins.
				setShowing(true);
				unityAds.show(nexus);
			}

		}
	}

	@Override
	public void hideAd() {
		log("hideAd");
	}

	@Override
	public void update() {

	}
}
