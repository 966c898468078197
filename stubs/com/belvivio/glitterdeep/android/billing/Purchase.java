package com.belvivio.glitterdeep.android.billing;

/**
 * Stand-in for the Google Play billing service, which cannot be had here: a product the player
 * owns, with the receipt data and signature that the game server checks.
 */
public class Purchase {
	private final String sku;
	private final String orderId;
	private final String purchaseToken;
	private final long purchaseTime;
	private final String signature;

	public Purchase(String sku, String orderId, String purchaseToken, long purchaseTime, String signature) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
		this.purchaseTime = purchaseTime;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime
				+ ",\"purchaseToken\":\"" + purchaseToken + "\"}";
	}

	public String getSignature() {
		return signature;
	}
}
