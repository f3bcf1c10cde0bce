/*
 * JNexusInterface initializes each listener once in onCreate, after the handlers start, then
 * passes on each life-cycle step. CallExtension returns "NOTPROCESSED" to let later parts answer.
 */
package com.allatia;

/**
 * A part that follows the activity's life cycle and answers engine commands.
 */
public interface DeviceListener {

	void initialize(JNexusInterface nexus);

	void onStart(JNexusInterface nexus);

	void onResume(JNexusInterface nexus);

	void onPause(JNexusInterface nexus);

	void onStop(JNexusInterface nexus);

	void onDestroy(JNexusInterface nexus);

	String CallExtension(Object from, String command, String params);

}
