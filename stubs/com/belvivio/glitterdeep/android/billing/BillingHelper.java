package com.belvivio.glitterdeep.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belvivio.store.Product;

import java.util.List;

/**
 * Stand-in for the Google Play billing service, which cannot be had here. It sets up at once,
 * knows every product asked for, with no price, and answers every purchase unpaid, so the player
 * owns nothing to consume. Listeners are answered on the calling thread.
 */
public class BillingHelper {

	public interface OnSetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface OnPurchaseListener {
		void onPurchaseResult(BillingResult result, Purchase purchase);
	}

	public interface OnInventoryListener {
		void onInventoryResult(BillingResult result, Inventory inventory);
	}

	public interface OnConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/** A null key means no signature check here; the game server checks each purchase. */
	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnSetupListener listener) {
		listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseListener listener) {
		listener.onPurchaseResult(new BillingResult(BillingResult.USER_CANCELED, "Not paid: " + sku), null);
	}

	/** No store activity is started here, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, OnInventoryListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				inventory.details.put(sku, new Product(sku, "-", sku, 0));
			}
		}
		listener.onInventoryResult(new BillingResult(BillingResult.OK, "Inventory refreshed."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeListener listener) {
		listener.onConsumeFinished(purchase, new BillingResult(BillingResult.ITEM_NOT_OWNED, "Item not owned."));
	}

	public void dispose() {
	}
}
