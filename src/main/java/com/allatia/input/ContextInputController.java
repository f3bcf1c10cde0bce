package com.allatia.input;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches input devices through the system InputManager (API 16 and up).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ContextInputController implements InputController, InputManager.InputDeviceListener {

	static final int ADDED = 0;
	static final int REMOVED = 1;
	static final int CHANGED = 2;

	private final InputManager inputManager;
	private final Map<InputListener, Handler> listeners = new LinkedHashMap<InputListener, Handler>();

	public ContextInputController(Context context) {
		inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
	}

	/**
	 * Tells each listener of a device event, on its Handler where it gave one.
	 */
	static void notify(Map<InputListener, Handler> listeners, final int event, final int id) {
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

	@Override
	public void start() {
		inputManager.registerInputDeviceListener(this, null);
	}

	@Override
	public void stop() {
		inputManager.unregisterInputDeviceListener(this);
	}

	@Override
	public int[] getDeviceIds() {
		return inputManager.getInputDeviceIds();
	}

	@Override
	public void registerListener(InputListener listener) {
		registerListener(listener, null);
	}

	@Override
	public void registerListener(InputListener listener, Handler handler) {
		listeners.put(listener, handler);
	}

	@Override
	public void handleMotionEvent(MotionEvent event) {
		// The system reports devices itself.
	}

	@Override
	public InputDevice getInputDevice(int id) {
		return inputManager.getInputDevice(id);
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		notify(listeners, ADDED, deviceId);
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		notify(listeners, REMOVED, deviceId);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		notify(listeners, CHANGED, deviceId);
	}
}
