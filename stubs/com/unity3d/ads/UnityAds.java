package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Unity Ads SDK, which is not part of this project: no network and no ad content.
 * An empty game id fails to initialize; otherwise an ad is ready at once, and showing it starts and
 * completes it and readies the next. The listener is called on the main thread.
 */
public final class UnityAds {

	public enum UnityAdsError {
		INVALID_ARGUMENT, SHOW_ERROR
	}

	public enum FinishState {
		/**
		 * Only COMPLETED exists here; the SDK's FinishState also has ERROR and SKIPPED.
		 */
		COMPLETED
	}

	static final String PLACEMENT = "defaultVideoAndPictureZone";

	private static IUnityAdsListener listener;
	private static boolean initialized;
	private static boolean ready;

	private UnityAds() {
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static boolean isSupported() {
		return true;
	}

	public static void initialize(Activity activity, final String gameId, final IUnityAdsListener adsListener,
			boolean testMode) {
		listener = adsListener;
		initialized = gameId != null && !gameId.isEmpty();
		ready = false;
		post(new Runnable() {
			public void run() {
				if (!initialized) {
					adsListener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Invalid game id: " + gameId);
				} else {
					ready = true;
					adsListener.onUnityAdsReady(PLACEMENT);
				}
			}
		});
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isReady() {
		return initialized && ready;
	}

	public static void show(Activity activity) {
		final IUnityAdsListener target = listener;
		final boolean canShow = isReady();
		ready = false;
		post(new Runnable() {
			public void run() {
				if (!canShow) {
					target.onUnityAdsError(UnityAdsError.SHOW_ERROR, "No ad is ready");
					return;
				}
				target.onUnityAdsStart(PLACEMENT);
				target.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
				ready = true;
				target.onUnityAdsReady(PLACEMENT);
			}
		});
	}
}
