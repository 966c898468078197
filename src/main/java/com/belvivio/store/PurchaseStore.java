/*
 * Platform-independent side of in-app purchases, with subclasses supplying the vendor calls
 * through the abstract methods. beginPurchase records a pending Deferred and asks the vendor. The
 * vendor's completion comes back through onVendorComplete, which posts the receipt to the game
 * server. onFinalizeResult then decides whether to call consumePurchase and resolves the pending
 * Deferred with the server result. A needsPurchaseRestore setting is set before each purchase and
 * cleared only after a successful restore, so a later restorePurchases call asks the vendor again.
 */
package com.belvivio.store;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Bundle;
import com.belvivio.util.Localization;
import com.belvivio.util.Log;
import com.belvivio.util.Preferences;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public abstract class PurchaseStore implements Disposable {
    protected ObjectMap<String, PendingPurchase> pendingPurchases;
    /**
     * Registered products keyed by SKU; redeemEntitlements skips any SKU found here.
     */
    protected ObjectMap<String, Product> products;
    // SKUs whose transactions are finalized even when the server reports an error
    private static final Array<String> knownSkus = new Array<String>(new String[] {
        "gd_infinite_energy_1999",
        "gd_priestess_bundle_999",
        "gd_priestess_bundle_1999"
    });

    public PurchaseStore() {
        pendingPurchases = new ObjectMap<String, PendingPurchase>();
        products = new ObjectMap<String, Product>();
    }

    public abstract Deferred restoreVendorPurchases();

    /**
     * Without force, the vendor is asked only when the flag is set. The flag is cleared only when
     * the vendor result is Boolean true, and every result is passed on unchanged. With nothing to
     * restore, true is returned at once without contacting the vendor.
     */
    public Deferred restorePurchases(boolean force) {
        final Preferences settings = BaseGame.getInstance().getSettings();

        if (force || settings.getBoolean("needsPurchaseRestore")) {
            Deferred deferred = restoreVendorPurchases();
            deferred.addCallback(new Callback() {
                @Override
                public Object call(Object result, Object... args) {
                    if (result instanceof Boolean) {
                        Boolean success = (Boolean) result;
                        if (success) {
                            settings.putBoolean("needsPurchaseRestore", false);
                        }
                    }
                    return result;
                }
            });
            return deferred;
        } else {
            return Deferred.succeed(true);
        }
    }

    public void registerProduct(Product product) {
        this.products.put(product.getSku(), product);
    }

    protected abstract Deferred sendPurchaseRequests(Array<String> skus);

    protected abstract void sendPurchaseRequest(String id);

    /**
     * The pending entry is removed first and resolved last with the raw result whichever branch
     * ran, so waiting callers see the server response or error object itself. A success response
     * calls consumePurchase, while a failed response is only logged. An error consumes only for
     * the listed SKUs, and any other result type does neither.
     */
    public void onFinalizeResult(String id, String transactionId, Object result) {
        PendingPurchase pendingPurchase = pendingPurchases.remove(id);
        if (result instanceof Bundle.PurchaseResponse) {
            Bundle.PurchaseResponse response = (Bundle.PurchaseResponse) result;
            if (response.success) {
                BaseGame.getInstance().getAnalytics().logEvent("rmt_finalized", id);
                consumePurchase(id, transactionId);
            } else {
                BaseGame.getInstance().getAnalytics().logEvent("rmt_finalize_failed", id);
                Log.error("Failed to finalize purchase of sku {0} [transaction id: {1}].", id, transactionId);
            }
        } else if (result instanceof Throwable) {
            Throwable error = (Throwable) result;
            Log.logError(error, "Error finalizing purchase of sku {0} [transaction id: {1}].", id, transactionId);
            if (knownSkus.contains(id, false)) {
                BaseGame.getInstance().getAnalytics().logEvent("rmt_finalize_invalid", id);
                Log.warning("Invalid sku {0}, finalizing transaction {1}.", id, transactionId);
                consumePurchase(id, transactionId);
            } else {
                BaseGame.getInstance().getAnalytics().logEvent("rmt_finalize_error", id);
            }
        }
        if (pendingPurchase != null) {
            pendingPurchase.callback(result);
        }
    }

    public void onVendorComplete(String vendor, final String id, final String transactionId, final String data, final String signature) {
        BaseGame.getInstance().getAnalytics().logEvent("rmt_vendor_complete", id);

        PendingPurchase pendingPurchase = pendingPurchases.get(id);
        // The SKU stored at beginPurchase is used only for analytics. With no pending entry, the
        // purchase is still posted to the server and recorded as "unknown".
        String vendorSku = pendingPurchase != null ? pendingPurchase.getSku() : "unknown";

        BaseGame.getInstance().getAnalytics().recordPurchase(this, vendorSku, id, data, signature);

        BaseGame.getInstance().getServerConnection().request("purchase/rmt_complete", Bundle.PurchaseResponse.class, "POST",
            "sku", id,
            "vendor", vendor,
            "data", data,
            "signature", signature
        )
        .addCallback(new Callback() {
            @Override
            public Object call(Object result, Object... args) {
                BaseGame.getInstance().getAnalytics().logEvent("rmt_complete", id);
                onFinalizeResult(id, transactionId, result);
                return result;
            }
        });
    }

    public Product getProduct(String id) {
        return products.get(id, null);
    }

    /**
     * Removes already registered SKUs from the caller's array in place. Walking backwards keeps
     * removeIndex from skipping the element that shifts into the freed slot.
     */
    public Deferred redeemEntitlements(Array<String> entitlements) {
        Deferred pricePointDeferred;

        // Remove already registered products.
        for (int i = entitlements.size - 1; i >= 0; i--) {
            String sku = entitlements.get(i);
            if (products.containsKey(sku)) {
                entitlements.removeIndex(i);
            }
        }

        // A PurchaseException thrown by the subclass is delivered as a successful result rather
        // than rethrown, so callers must check the result's type. An empty list yields null.
        if (entitlements.size > 0) {
            try {
                pricePointDeferred = sendPurchaseRequests(entitlements);
            } catch (PurchaseException pexc) {
                pricePointDeferred = Deferred.succeed(pexc);
            }
        } else {
            pricePointDeferred = Deferred.succeed((Object) null);
        }

        return pricePointDeferred;
    }

    protected abstract void consumePurchase(String id, String transactionId);

    /**
     * A transaction id that is already pending throws before the restore flag is set or any
     * request is sent. The flag is set before the vendor is contacted, so it stays set until a
     * restore succeeds.
     */
    public Deferred beginPurchase(String id, String transactionId) {
        if (pendingPurchases.containsKey(transactionId)) {
            BaseGame.getInstance().getAnalytics().logEvent("rmt_purchase_in_progress", transactionId);
            throw new PurchaseException(Localization.get("IAP_ERR_IN_PROCESS", transactionId));
        }

        BaseGame.getInstance().getSettings().putBoolean("needsPurchaseRestore", true);

        PendingPurchase pendingPurchase = new PendingPurchase(id, transactionId);
        pendingPurchases.put(transactionId, pendingPurchase);

        // A vendor failure resolves the returned Deferred with the exception instead of throwing,
        // and the request analytics event below is still logged.
        try {
            sendPurchaseRequest(transactionId);
        } catch (PurchaseException pexc) {
            BaseGame.getInstance().getAnalytics().logEvent("rmt_vendor_error", pexc.getMessage());
            pendingPurchase.callback(pexc);
        }

        BaseGame.getInstance().getAnalytics().logEvent("rmt_requested_from_vendor", transactionId);

        return pendingPurchase;
    }

    /**
     * Unknown ids are ignored; otherwise the waiter receives a PurchaseException carrying the
     * message.
     */
    public void failPurchase(String id, String message) {
        PendingPurchase pendingPurchase = pendingPurchases.remove(id);
        if (pendingPurchase != null) {
            pendingPurchase.callback(new PurchaseException(message));
        }
    }

    @Override
    public void dispose() {
        // Pending Deferreds are dropped without being resolved.
        pendingPurchases.clear();
        products.clear();
    }

    private class PendingPurchase extends Deferred {
        private String sku;
        private String transactionId;

        public PendingPurchase(String sku, String transactionId) {
            this.sku = sku;
            this.transactionId = transactionId;
        }

        public String getSku() {
            return sku;
        }
    }

    public static class PurchaseException extends RuntimeException {
        public PurchaseException(String message) {
            super(message);
        }
    }
}
