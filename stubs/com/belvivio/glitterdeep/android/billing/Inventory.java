package com.belvivio.glitterdeep.android.billing;

import com.belvivio.store.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play billing service, which cannot be had here: the details of the
 * products asked for and the purchases the player owns, of which there are none here.
 */
public class Inventory {
	final Map<String, Product> details = new HashMap<String, Product>();

	/** The product of that sku, whose name is its price in the store; null when it was not asked for. */
	public Product getSkuDetails(String sku) {
		return details.get(sku);
	}

	public Iterable<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
