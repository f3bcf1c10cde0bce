package com.allatia;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine's JNI entry points (the engine itself, its game loop and renderer
 * are outside this project). It only keeps what the engine would receive, so that a run can read it.
 */
public final class NativeFunctions {

	public static final Map<Integer, Integer> keystatesI = new LinkedHashMap<Integer, Integer>();
	public static final Map<Integer, Float> keystatesF = new LinkedHashMap<Integer, Float>();
	public static int iapInitialized;
	public static final Map<String, Boolean> itemOwned = new LinkedHashMap<String, Boolean>();
	public static final Map<String, String> itemPrices = new LinkedHashMap<String, String>();
	/** Each purchase result, as "ITEM true" or "ITEM false". */
	public static final List<String> purchases = new ArrayList<String>();
	public static final List<String> cancelled = new ArrayList<String>();

	private NativeFunctions() {
	}

	public static synchronized void reset() {
		keystatesI.clear();
		keystatesF.clear();
		iapInitialized = 0;
		itemOwned.clear();
		itemPrices.clear();
		purchases.clear();
		cancelled.clear();
	}

	public static synchronized void update_keystate_i(int index, int value) {
		keystatesI.put(index, value);
	}

	public static synchronized void update_keystate_f(int index, float value) {
		keystatesF.put(index, value);
	}

	public static synchronized void iap_setinitialized() {
		++iapInitialized;
	}

	public static synchronized void iap_purchaseitem(String item, boolean success) {
		purchases.add(item + " " + success);
	}

	public static synchronized void iap_usercancel(String item) {
		cancelled.add(item);
	}

	public static synchronized void iap_updateitemstatus(String item, boolean owned, byte[] price) {
		itemOwned.put(item, owned);
		itemPrices.put(item, new String(price, Charset.forName("ISO-8859-15")));
	}
}
