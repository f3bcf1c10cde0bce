/*
 * Builds its parts in onCreate, loads settings from an asset, then forwards every life-cycle step,
 * input event and engine command to those parts. Handlers always come before listeners, and within
 * each list the order of addition holds. So DefaultController sees each command and input first,
 * then GoogleIAPManager, then AdManager. Commands and input stop at the first part that claims
 * them.
 */
package com.allatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allatia.adproviders.AdUnity;
import com.allatia.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The engine's activity: it starts the Java parts, hands them the life cycle and the input events,
 * and routes the engine's commands to them through CallExtension.
 */
public class JNexusInterface extends Activity {

	/**
	 * Copied from Config.enabled once, when the class is initialized.
	 */
	public static boolean debugEnabled = Config.enabled;

	static final String SETTINGS_FILE = "settings.properties";

	private final Properties settings = new Properties();
	/**
	 * Both lists are filled once in onCreate, and their order is the order in which parts are
	 * asked.
	 */
	private final List<ExtensionHandler> handlers = new ArrayList<ExtensionHandler>();
	private final List<DeviceListener> listeners = new ArrayList<DeviceListener>();

	public static void log(String msg) {
		Log.d("JNexus", msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unreadable settings file is only logged. settings then stays empty, and
		// getSetting answers "" for every key.
		try (InputStream in = getAssets().open(SETTINGS_FILE)) {
			settings.load(in);
		} catch (IOException e) {
			log("No settings: " + e.getMessage());
		}

		handlers.add(new DefaultController());
		listeners.add(new GoogleIAPManager());
		listeners.add(new AdManager(new AdUnity()));

		// Handlers start before listeners initialize, and postStart runs only after every listener
		// is initialized, so a handler's postStart can rely on the listeners being set up.
		for (ExtensionHandler handler : handlers) {
			handler.start(this);
		}
		for (DeviceListener listener : listeners) {
			listener.initialize(this);
		}
		for (ExtensionHandler handler : handlers) {
			handler.postStart(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only listeners get onStart; handlers have no matching call.
		for (DeviceListener listener : listeners) {
			listener.onStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On resume the parts run after super. On pause, stop and destroy they run before super,
		// so parts start after the activity and stop before it.
		for (ExtensionHandler handler : handlers) {
			handler.resume(this);
		}
		for (DeviceListener listener : listeners) {
			listener.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		for (ExtensionHandler handler : handlers) {
			handler.pause(this);
		}
		for (DeviceListener listener : listeners) {
			listener.onPause(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		for (ExtensionHandler handler : handlers) {
			handler.stop(this);
		}
		for (DeviceListener listener : listeners) {
			listener.onStop(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		for (ExtensionHandler handler : handlers) {
			handler.destroy(this);
		}
		for (DeviceListener listener : listeners) {
			listener.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first handler that returns true consumes the key; otherwise the activity's default
		// handling runs.
		for (ExtensionHandler handler : handlers) {
			if (handler.handleKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		for (ExtensionHandler handler : handlers) {
			if (handler.handleKeyUp(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		for (ExtensionHandler handler : handlers) {
			if (handler.handleMotion(event)) {
				return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (ExtensionHandler handler : handlers) {
			if (handler.handleTouch(event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result becomes an "onActivityResult" command with the Intent as from. For example,
		// request 1001 with RESULT_OK (-1) gives params "1001,-1". Whatever the parts answer is
		// dropped.
		CallExtension(data, "onActivityResult", requestCode + "," + resultCode);
	}

	/**
	 * Asks each part in turn; the first answer other than "NOTPROCESSED" wins.
	 */
	public String CallExtension(Object from, String command, String params) {
		for (ExtensionHandler handler : handlers) {
			String answer = handler.CallExtension(from, command, params);
			if (!"NOTPROCESSED".equals(answer)) {
				return answer;
			}
		}
		for (DeviceListener listener : listeners) {
			String answer = listener.CallExtension(from, command, params);
			if (!"NOTPROCESSED".equals(answer)) {
				return answer;
			}
		}
		return "NOTPROCESSED";
	}

	/**
	 * Keys missing from the settings give "", never null.
	 */
	public String getSetting(String key) {
		return settings.getProperty(key, "");
	}

	/**
	 * Same lookup as getSetting.
	 */
	public String getProperty(String key) {
		return getSetting(key);
	}
}
