/*
 * Connects the game's purchase store to a billing helper on Android. Setup starts in the
 * constructor, and its result gates the store entry points through checkSetup. Helper calls run on
 * the Android UI thread via runOnUiThread. Listener results are posted back to the game thread
 * with Gdx.app.postRunnable before products, purchases or failures reach the store. Purchases are
 * cached by purchase token until a successful consume removes them, and pendingSkus maps a bought
 * sku back to the store sku it is reported under.
 */
package com.belvivio.glitterdeep.android.billing;

import android.content.Intent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidEventListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.store.Product;
import com.belvivio.store.PurchaseStore;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.async.Deferred;

import java.util.ArrayList;

public class GooglePlayBilling extends PurchaseStore implements AndroidEventListener
{	
	private BillingHelper helper;
	private ObjectMap<String, Purchase> purchases;	
	private BillingResult setupResult;
	private AndroidApplication androidApp;
	/**
	 * Keyed by the sku actually bought, valued by the store sku; an entry is removed when its
	 * purchase succeeds or fails.
	 */
	private ObjectMap<String, String> pendingSkus;

	public GooglePlayBilling(AndroidApplication androidApp)
	{
		this.androidApp = androidApp;
		pendingSkus = new ObjectMap<String, String>();
		helper = new BillingHelper(androidApp, null);
		// Null means setup has not finished yet, which checkSetup reports as still loading.
		setupResult = null;
		// Registered so activity results reach the helper through onActivityResult.
		androidApp.addAndroidEventListener(this);
		this.purchases = new ObjectMap<String, Purchase>();
		helper.startSetup(new BillingHelper.OnSetupListener() {		
			@Override
			public void onSetupFinished(BillingResult result) {
				setupResult = result;
			}
		});
	}

	/**
	 * Registers details for each requested sku found in the inventory, then reports every owned
	 * purchase to the store; with null skus (a restore) only purchases are reported.
	 */
	private void processInventory(Array<String> skus, Inventory inventory)
	{
		// Add the necessary products to the store
		if (skus != null)
		{
			for (String sku : skus)
			{
				Product product = inventory.getSkuDetails(sku);
				if (product != null) {
					registerProduct(product);
				} else {
					Log.warning("Could not find details for sku {0}.", sku);
				}
			}
		}
		
		// Tell the store about any outstanding purchases
		for (Purchase purchase : inventory.getAllPurchases()) {
			processPurchase(purchase.getSku(), purchase);
		}
	}

	private void processPurchase(String sku, Purchase purchase)
	{
		// The purchase token serves as the vendor id, keying the purchases cache and passed to the
		// store.
		String vendorId = purchase.getPurchaseToken();

		// Check for pending purchase.
		if (pendingSkus.containsKey(sku)) {
			// Example: purchaseSku("gems", "gems_sale") stored gems_sale -> gems, so a gems_sale
			// purchase is reported as gems.
			sku = pendingSkus.remove(sku);
		} else {
			// An admin purchase of an unknown sku is not handled separately.
			if (isAdmin() && getProduct(sku) == null) {
			}
		}
		// This item was purchased
		purchases.put(vendorId, purchase);
		onVendorComplete("google_play", sku, vendorId, purchase.getOriginalJson(), purchase.getSignature());
	}

	private boolean isAdmin()
	{
		// Are we running an admin game?
		Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
		// Admin status is read from the first Player the deserializer finds; no player means not
		// admin.
		return player != null && player.admin;
	}

	private void checkSetup()
	{
		// Throws to the caller before any helper call is made, so nothing reaches the helper until
		// setup succeeded.
		if (setupResult == null) {
			throw new PurchaseException(Localization.get("IAP_ERR_GOOGLE_PLAY_LOADING"));
		} else if (setupResult.isFailure()) {
			throw new PurchaseException(Localization.get("IAP_ERR_GOOGLE_PLAY_FAILURE"));
		}
	}

	private void launchPurchase(String sku)
	{
		// Perform the purchase flow
		checkSetup();
		new PurchaseFlow(sku).launch();
	}

	private void dispatchPurchase(String sku, String message)
	{
		// Look up the pending sku
		if (pendingSkus.containsKey(sku)) {
			sku = pendingSkus.remove(sku);
		}

		failPurchase(sku, message);
	}

	/**
	 * Only cached purchases are consumed; an unknown vendor id does nothing, and a failed consume
	 * leaves the entry cached.
	 */
	private void consumeStoredPurchase(String sku, final String vendorId) 
	{
		if (purchases.containsKey(vendorId)) {
			Purchase purchase = purchases.get(vendorId);
			helper.consumeAsync(purchase, new BillingHelper.OnConsumeListener() {
				@Override
				public void onConsumeFinished(Purchase p, BillingResult result) {
					if (result.isSuccess()) {
						purchases.remove(vendorId);
					}
				}
			});
		}
	}

	@Override
	public Deferred restoreVendorPurchases() 
	{
		checkSetup();
		// Null skus means no product details are queried, only owned purchases.
		return new InventoryFlow(null);
	}

	@Override
	protected Deferred sendPurchaseRequests(Array<String> skus)
	{
		checkSetup();
		return new InventoryFlow(skus);
	}

	@Override
	protected void sendPurchaseRequest(String sku)
	{
		// Admin players get a test dialog instead of the real billing flow.
		if (isAdmin()) {
			new TestPurchaseDialog(androidApp, this, sku).show();
		} else {
			launchPurchase(sku);
		}
	}

	public void purchaseSku(String sku, String purchaseSku)
	{
		// Identical skus need no mapping, since the purchase is already reported under the right
		// sku.
		if (!sku.equals(purchaseSku)) {
			this.pendingSkus.put(purchaseSku, sku);
		}

		launchPurchase(purchaseSku);
	}

	@Override
	protected void consumePurchase(final String sku, final String vendorId)
	{
		checkSetup();

		// checkSetup runs on the calling thread so setup errors throw to the caller; the consume
		// itself runs on the UI thread.
		androidApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				consumeStoredPurchase(sku, vendorId);
			}
		});
	}
	@Override	
	public void dispose() 
	{
		super.dispose();

		helper.dispose();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		if (helper != null)
		{
			helper.handleActivityResult (requestCode, resultCode, data);
		}
	}	

	/** Runs a single purchase through the billing helper. */
	private class PurchaseFlow implements BillingHelper.OnPurchaseListener
	{
		private String sku;
		private Purchase purchase;
		private BillingResult result;

		public PurchaseFlow(String sku)
		{
			this.sku = sku;
		}

		public void launch()
		{
			androidApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This flow is the listener, so the helper's outcome comes back through
					// onPurchaseResult.
					helper.launchPurchaseFlow(androidApp, sku, 1032, PurchaseFlow.this);
				}
			});
		}

		@Override
		public void onPurchaseResult(BillingResult result, Purchase purchase) {
			this.result = result;
			this.purchase = purchase;

			// The result is stored first, then handled on the game thread, where the store
			// callbacks run.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					finishPurchase();
				}
			});
		}

		public void finishPurchase()
		{
			// A null result counts as a failure with a null message; dispatchPurchase maps a
			// pending sku back before failing it.
			if (result == null || result.isFailure()) {
				dispatchPurchase(sku, result == null ? null : result.getMessage());
			} else {
				processPurchase(sku, purchase);
			}
		}
	}

	/**
	 * Deferred that completes when the inventory query returns; the constructor starts the query
	 * at once, so creating it is enough.
	 */
	private class InventoryFlow extends Deferred implements BillingHelper.OnInventoryListener, Runnable
	{
		private Array<String> skus;
		private Inventory inventory;
		private BillingResult result;

		public InventoryFlow(Array<String> skus)
		{
			this.skus = skus;

			androidApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Get the list of skus
					ArrayList<String> skuList = null;
					if (InventoryFlow.this.skus != null) {
						skuList = new ArrayList<String>();
						for (String id : InventoryFlow.this.skus) {
							skuList.add(id);
						}
					}

					// Details are requested only for a non-empty list; an empty array behaves like
					// null.
					helper.queryInventoryAsync(skuList != null && !skuList.isEmpty(), skuList, InventoryFlow.this);
				}
			});
		}

		@Override
		public void onInventoryResult(BillingResult result, Inventory inventory) {
			this.result = result;
			this.inventory = inventory;

			// The flow itself is the runnable posted back to the game thread.
			Gdx.app.postRunnable(this);
		}

		@Override
		public void run() 
		{
			// On success the inventory is processed before callback(true), so products are
			// registered by the time the deferred completes.
			if (result == null || result.isFailure()) {
				// Failure
				callback(new PurchaseException(Localization.get("IAP_ERR_GOOGLE_PLAY_FAILURE")));

			} else {
				// Success
				processInventory(skus, inventory);
				callback(true);
			}
		}
	}		
}
