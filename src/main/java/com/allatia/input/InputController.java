/*
 * Abstracts input-device tracking behind start, stop, device lookup and motion-event handling,
 * with listeners told of devices added, removed or changed by id. The factory chooses the
 * implementation from the running API level.
 */
package com.allatia.input;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

public interface InputController {

	public interface InputListener {

		void onDeviceAdded(int inputId);

		void onDeviceRemoved(int inputId);

		void onDeviceChanged(int inputId);

	}

	public static class InputControllerFactory {

		public static InputController create(Context context) {
			int version = Build.VERSION.SDK_INT;
			// For example, API 16 or higher gets ContextInputController, while API 15 falls back
			// to LegacyInputController.
			if (version >= Build.VERSION_CODES.JELLY_BEAN) {
				return new ContextInputController(context);
			}
			return new LegacyInputController();
		}

	}

	void start();

	void stop();

	int[] getDeviceIds();
	
	void registerListener(InputListener listener);

	void registerListener(InputListener listener, Handler handler);

	void handleMotionEvent(MotionEvent event);

	InputDevice getInputDevice(int id);

}
