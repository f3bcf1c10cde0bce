/*
 * Collects purchases and SKU details keyed by SKU, as filled by BillingHelper's inventory query.
 */
package com.allatia.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store listings and the owned purchases that a query found.
 */
public class Inventory {

	/**
	 * Keyed by SKU in insertion order. A second entry for the same SKU replaces the first but
	 * keeps its place.
	 */
	private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getSkuDetailsList() {
		// A new list on each call, so callers cannot change the map through it.
		return new ArrayList<SkuDetails>(skuDetails.values());
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/**
	 * Removing an absent SKU does nothing.
	 */
	public void erasePurchase(String sku) {
		purchases.remove(sku);
	}
}
