/*
 * JNexusInterface calls start before any DeviceListener is initialized and calls postStart after
 * all of them are. Each handle method returns true to consume its event, which stops later
 * handlers and the activity's own handling.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A part that JNexusInterface starts first and that sees the activity's input events before the
 * activity itself.
 */
public interface ExtensionHandler {

	void start(JNexusInterface activity);

	void stop(JNexusInterface activity);

	void pause(JNexusInterface activity);

	void resume(JNexusInterface activity);

	void destroy(JNexusInterface activity);

	void postStart(JNexusInterface activity);

	String CallExtension(Object from, String command, String params);

	boolean handleMotion(MotionEvent event);

	boolean handleTouch(MotionEvent event);

	boolean handleKeyUp(int keyCode, KeyEvent event);

	boolean handleKeyDown(int keyCode, KeyEvent event);

}
