/*
 * Forwards the system InputManager's device added, removed and changed callbacks to the registered
 * listeners. start registers with the system and stop unregisters, so listeners hear nothing
 * outside that window. Device lookups go straight to InputManager.
 */
package com.allatia.input;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Watches input devices through the system InputManager (API 16 and up).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ContextInputController extends BaseInputController implements InputManager.InputDeviceListener {

	private final InputManager inputManager;

	public ContextInputController(Context context) {
		inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
	}

	@Override
	public void start() {
		// With a null Handler, the system calls back on the looper of the thread that calls start.
		inputManager.registerInputDeviceListener(this, null);
	}

	@Override
	public void stop() {
		inputManager.unregisterInputDeviceListener(this);
	}

	@Override
	public int[] getDeviceIds() {
		// Asked of the system on each call, so the list reflects the current devices.
		return inputManager.getInputDeviceIds();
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
		notifyListeners(ADDED, deviceId);
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		notifyListeners(REMOVED, deviceId);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		notifyListeners(CHANGED, deviceId);
	}
}
