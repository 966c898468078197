package com.belvivio.glitterdeep.android.billing;

/**
 * Stand-in for the Google Play billing service, which cannot be had here: the outcome of a billing
 * call, a response code (0 is success) and its message.
 */
public class BillingResult {
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int ITEM_NOT_OWNED = 8;

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
