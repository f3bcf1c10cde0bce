/*
 * A shared listener registry for the input controllers. Subclasses detect device changes and call
 * notifyListeners with one of the three event codes and the device id.
 */
package com.allatia.input;

import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the registered listeners and tells them of device events, on their Handler where they gave one.
 */
abstract class BaseInputController implements InputController {

	static final int ADDED = 0;
	static final int REMOVED = 1;
	static final int CHANGED = 2;

	/**
	 * LinkedHashMap keeps registration order; registering a listener again replaces its Handler
	 * but keeps its place.
	 */
	private final Map<InputListener, Handler> listeners = new LinkedHashMap<InputListener, Handler>();

	@Override
	public void registerListener(InputListener listener) {
		registerListener(listener, null);
	}

	@Override
	public void registerListener(InputListener listener, Handler handler) {
		listeners.put(listener, handler);
	}

	/**
	 * A listener without a Handler is called at once on the notifying thread; otherwise the call
	 * is posted to its Handler. Any event code other than ADDED or REMOVED is delivered as a
	 * change.
	 */
	void notifyListeners(final int event, final int id) {
		for (Map.Entry<InputListener, Handler> entry : listeners.entrySet()) {
			final InputListener listener = entry.getKey();
			Runnable call = new Runnable() {
				public void run() {
					if (event == ADDED) {
						listener.onDeviceAdded(id);
					} else if (event == REMOVED) {
						listener.onDeviceRemoved(id);
					} else {
						listener.onDeviceChanged(id);
					}
				}
			};
			if (entry.getValue() == null) {
				call.run();
			} else {
				entry.getValue().post(call);
			}
		}
	}
}
