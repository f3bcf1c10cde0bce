/*
 * Base class for one ad network. AdManager sets adManager, calls init only when isSupported is
 * true, then forwards the life-cycle calls, update, commands and the ready and show queries. The
 * showing flag is the one piece of state kept here.
 */
package com.allatia;

/**
 * One ad network, driven by AdManager.
 */
public abstract class AdProvider {

	protected int adType;
	protected String providerName;
	protected AdManager adManager;

	/**
	 * volatile, so a change made on one thread is seen by reads on another.
	 */
	private volatile boolean showing;

	public void setShowing(boolean showing) {
		this.showing = showing;
	}

	public boolean isShowing() {
		return showing;
	}

	protected void log(String msg) {
		JNexusInterface.log(providerName + ": " + msg);
	}

	public abstract boolean isSupported();

	public abstract void init(JNexusInterface nexus);

	public abstract void onStart(JNexusInterface nexus);

	public abstract void onResume(JNexusInterface nexus);

	public abstract void onPause(JNexusInterface nexus);

	public abstract void onStop(JNexusInterface nexus);

	public abstract void onDestroy(JNexusInterface nexus);

	public abstract String CallExtension(Object context, String id, String data);

	public abstract void loadAd();

	public abstract boolean isAdReady();

	public abstract void showAd();

	public abstract void hideAd();

	public abstract void update();
}
