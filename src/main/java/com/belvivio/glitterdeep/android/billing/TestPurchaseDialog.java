/*
 * Shows an Android list dialog with the given SKU followed by four fixed test SKUs, and starts a
 * purchase through the billing object when a row is tapped. show() moves to the UI thread to build
 * the dialog. The click handler moves back to the libGDX render thread, where purchaseAt passes
 * the first list entry and the tapped entry to purchaseSku.
 */
package com.belvivio.glitterdeep.android.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;

import java.util.ArrayList;
import java.util.List;

public class TestPurchaseDialog implements DialogInterface.OnClickListener, Runnable {
	private AndroidApplication activity;
	private GooglePlayBilling billing;
	private List<String> skus;
	
	public TestPurchaseDialog(AndroidApplication activity, GooglePlayBilling billing, String sku) {
		this.activity = activity;
		this.billing = billing;
		
		skus = new ArrayList<String>();
		skus.add(sku);
		skus.add("android.test.purchased");
		skus.add("android.test.canceled");
		skus.add("android.test.refunded");
		skus.add("android.test.item_unavailable");
	}
	
	/**
	 * which is the tapped row index, and index 0 is always the constructor's SKU, so tapping the
	 * first row passes that SKU as both arguments.
	 */
	private void purchaseAt(int which) {
		billing.purchaseSku(skus.get(0), skus.get(which));
	}
	
	public void show() {
		activity.runOnUiThread(this);
	}

	@Override
	public void onClick(DialogInterface dialog, final int which) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				purchaseAt(which);
			}
		});
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select SKU");
		builder.setItems(skus.toArray(new String[skus.size()]), this);
		
		builder.create().show();		
	}

}
