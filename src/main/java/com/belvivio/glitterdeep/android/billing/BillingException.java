/*
 * Checked exception that carries a BillingResult. All constructors funnel into the last one, which
 * uses the result's message as the exception message and keeps the result for getError.
 */
package com.belvivio.glitterdeep.android.billing;

public class BillingException extends Exception 
{
	BillingResult error;

	public BillingException(int response, String message) {
		this(new BillingResult(response, message));
	}

	public BillingException(int response, String message, Exception e) {
		this(new BillingResult(response, message), e);
	}

	public BillingException(BillingResult result) {
		this(result, null);
	}

	public BillingException(BillingResult result, Exception e) {
		super(result.getMessage(), e);
		this.error = result;
	}

	public BillingResult getError() {
		return error;
	}
}
