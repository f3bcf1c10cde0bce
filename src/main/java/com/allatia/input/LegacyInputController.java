/*
 * Keeps a set of known device ids. From start to stop, it compares that set once a second with the
 * system's list, on the main looper.
 */
package com.allatia.input;

import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches input devices below API 16, where the system has no device callbacks: while started it
 * polls the device ids and reports those that appeared or vanished.
 */
public class LegacyInputController extends BaseInputController {

	static final long POLL_INTERVAL_MS = 1000;

	/**
	 * Seeded in the constructor, so devices present then are never reported as added.
	 */
	private final Set<Integer> knownIds = new HashSet<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable poll = new Runnable() {
		public void run() {
			Set<Integer> current = new HashSet<Integer>();
			// For example, known {1, 5} and current {1, 7}: 7 is reported added, then 5 is
			// reported removed. A device that comes and goes within one interval is not reported.
			for (int id : InputDevice.getDeviceIds()) {
				current.add(id);
				if (knownIds.add(id)) {
					notifyListeners(ADDED, id);
				}
			}
			// Iterates a copy because ids are removed from knownIds inside the loop.
			for (Integer id : new HashSet<Integer>(knownIds)) {
				if (!current.contains(id)) {
					knownIds.remove(id);
					notifyListeners(REMOVED, id);
				}
			}
			handler.postDelayed(this, POLL_INTERVAL_MS);
		}
	};

	public LegacyInputController() {
		for (int id : InputDevice.getDeviceIds()) {
			knownIds.add(id);
		}
	}

	@Override
	public void start() {
		// Removing first keeps a repeated start from running two polling loops.
		handler.removeCallbacks(poll);
		handler.post(poll);
	}

	@Override
	public void stop() {
		handler.removeCallbacks(poll);
	}

	@Override
	public int[] getDeviceIds() {
		return InputDevice.getDeviceIds();
	}

	@Override
	public void handleMotionEvent(MotionEvent event) {
		// A motion from an unknown device is reported at once; the next poll then sees it as known
		// and does not report it again.
		if (knownIds.add(event.getDeviceId())) {
			notifyListeners(ADDED, event.getDeviceId());
		}
	}

	@Override
	public InputDevice getInputDevice(int id) {
		return InputDevice.getDevice(id);
	}
}
