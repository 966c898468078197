/*
 * Models a store offer and runs its purchase as a chain of Deferred callbacks. purchase() takes
 * one of two paths. A priced bundle asks the user to confirm, checks the player's cost and posts a
 * direct purchase to the server. A bundle with only a SKU reserves the purchase on the server and
 * then hands the SKU to the in-app purchase manager. Both paths pass server results through
 * showServerErrorOnFailure and finally reduce a PurchaseResponse to its success flag. setSource
 * must be called first, because both server requests read the source's type and id.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.ui.ConfirmScreen;
import com.belvivio.net.SyncResponse;
import com.belvivio.store.Product;
import com.belvivio.util.Localization;
import com.belvivio.util.GameUtils;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

/**
 * A Bundle represents an offer from the store for a purchasable set of content to enhance the game player.
 */
public class Bundle {
	public static class Content {
		public String icon;
		public String info;
		public Asset info_image;
		public String quantity;
		
		/**
		 * Numeric quantities are passed through GameUtils.localize. Text that doesn't parse as an
		 * integer, including null, comes back unchanged.
		 */
		public String localizedQuantity() {
			String result = quantity;
			
			try {
				int i = Integer.parseInt(result);
				result = GameUtils.localize(i);
			}
			catch(NumberFormatException e) {
				// Return original quantity
			}
			
			return result;
		}
	}
	
	public static interface ISource {
		int bundleSourceId();
		
		String bundleSourceSymbol();

		String bundleSourceType();
	}
	
	public static class PendingPurchase {
		public int id;
		public String sku;
	}
	
	public static class PurchaseResponse extends SyncResponse {
		public boolean success;
	}
	
	public Content[] content;
	public Cost cost;

	public String description;
	public String icon;
	public Asset image;	
	public boolean locked;
	public String name;
	public String purchase_button_style;
	public String sku;
	public String symbol;
	
	private ISource _source;
	
	/**
	 * checkCost yields a Boolean. Only true goes on to the server request; false passes through as
	 * the chain's result.
	 */
	private Deferred onDirectCostConfirmed(final Player player) {
		Deferred result = player.checkCost(cost);
		
		result.addCallback(new Callback() {

			@Override
			public Object call(Object input, Object... args) {
				Object result = input;
				
				if ((Boolean)input == true) {					
					result = requestDirectPurchase();
				}
				
				return result;
			}
			
		});
		
		return result;
	}
	
	public void dispose() {
		if (image != null) {
			image.unload();
		}
	}

	/**
	 * Starts the download and chains onto the pending batch. It returns null when the bundle has
	 * no image, so callers must check for null.
	 */
	public Deferred getImage() {
		Deferred result = null;
		
		if (image != null) {
			image.download();	
			result = image.load();
		}
		
		return result;
	}

	/**
	 * Priced bundles show their cost, and SKU bundles show the store product's name. Anything
	 * else, or a SKU with no known product, shows the localized error text.
	 */
	public String localizedCost() {
		String result = null;
		
		if (cost != null) {
			result = cost.toLocalizedString();
		}
		else if (sku != null) {
			Product product = BaseGame.getInstance().getIapManager().getProduct(sku);
			
			if (product != null) {
				result = product.getName();
			}
			
			if (result == null) {
				result = Localization.get("ERROR");
			}
		}
		else {
			result = Localization.get("ERROR");
		}
		
		return result;
	}

	protected Deferred onRMTReserved(PendingPurchase pendingPurchase) {
		BaseGame.getInstance().getAnalytics().logEvent("rmt_reserve_complete", sku);

		// Starts the store purchase with the source symbol and SKU; its outcome also passes
		// through the error-dialog step.
		Deferred result = BaseGame.getInstance().getIapManager().beginPurchase(_source.bundleSourceSymbol(), sku);
		showServerErrorOnFailure(result);
		
		return result;
	}		
	
	public Deferred purchase(final Player player) {
		Deferred result;
		
		if (cost != null) {
			result = ConfirmScreen.showConfirm(Localization.get("PURCHASE_CONFIRM_TITLE"), 
					Localization.get("PURCHASE_CONFIRM_MESSAGE", name, cost.toLocalizedString()), 
					Localization.get("YES"), Localization.get("NO"));
			result.addCallback(new Callback() {

				@Override
				public Object call(Object input, Object... args) {
					// A declined confirmation ends the chain with false, without checking the
					// cost.
					return (Boolean)input == true ? onDirectCostConfirmed(player) : false;
				}
				
			});
		}
		else if (sku != null) {
			BaseGame.getInstance().getAnalytics().logEvent("rmt_reserve", sku);
			result = BaseGame.getInstance().getServerConnection().request("purchase/rmt_reserve", PendingPurchase.class, "POST",
											"source_type", _source.bundleSourceType(),
											"source_id", _source.bundleSourceId(),
											"bundle", symbol);
			
			result.addCallback(new Callback() {
				
				@Override
				public Object call(Object input, Object... args) {
					Object result = false;
					
					// A failed reservation arrives as a Throwable input. The error is shown and
					// the chain yields false.
					if (input instanceof Throwable) {
						ConfirmScreen.showError(input);
					}
					else {
						result = onRMTReserved((PendingPurchase) input);
					}
					
					return result;
				}
			});
		}
		else {
			// With neither a cost nor a SKU there is nothing to buy, so only an error dialog is
			// returned and the final success-flag step is skipped.
			return ConfirmScreen.showConfirm(Localization.get("PURCHASE_ERROR_TITLE"), Localization.get("PURCHASE_ERROR_MESSAGE"),
					Localization.get("OK"), null);
		}
		
		// Unwraps a PurchaseResponse to its boolean so that callers of either path see a plain
		// flag; other values pass through unchanged.
		result.addCallback(new Callback() {

			@Override
			public Object call(Object input, Object... args) {
				if (input instanceof PurchaseResponse) {
					input = ((PurchaseResponse)input).success;
				}
				
				return input;
			}
			
		});
		
		return result;		
	}
	
	protected Deferred requestDirectPurchase() {
		Deferred result = BaseGame.getInstance().getServerConnection().request("purchase/purchase_direct", PurchaseResponse.class, "POST",
												"source_type", _source.bundleSourceType(),
												"source_id", _source.bundleSourceId(),
												"bundle", symbol);
		
		showServerErrorOnFailure(result);
		return result;
	}
	
	void setSource(ISource source) {
		_source = source;
	}
	
	/**
	 * Adds an error step to the chain. Anything other than a successful PurchaseResponse shows an
	 * error dialog. A failed response shows only the generic message, while other inputs also get
	 * the exception message or toString appended.
	 */
	protected void showServerErrorOnFailure(Deferred result) {
		result.addCallback(new Callback() {

			@Override
			public Object call(Object input, Object... args) {
				Object result = null;
				PurchaseResponse purchaseResponse = null; 
				
				if (input instanceof PurchaseResponse) {
					purchaseResponse = (PurchaseResponse)input;
				}
								
				if (purchaseResponse == null || !purchaseResponse.success) {
					String message = Localization.get("PURCHASE_ERROR_MESSAGE");
					
					if (purchaseResponse == null) {
						message += "\n\n";
						
						if (input instanceof Throwable) {
							message += ((Throwable)input).getMessage();
						}
						else {
							message += input.toString();
						}
					}
					
					result = ConfirmScreen.showConfirm(Localization.get("PURCHASE_ERROR_TITLE"), message, Localization.get("OK"), null);
					((Deferred)result).addCallback(new Callback() {

						@Override
						public Object call(Object input, Object... args) {
							return false;
						}
					});
				}
				else {
					result = input;
				}
				
				return result;
			}
			
		});
	}	
}
