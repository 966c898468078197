package standin;

import com.badlogic.gdx.utils.Array;
import com.belvivio.store.Product;
import com.belvivio.store.PurchaseStore;
import com.belvivio.util.async.Deferred;

/**
 * Stand-in for an app store on the desktop, which has none. It knows every product, with no price,
 * and answers every real-money purchase unpaid. Only a test's own call to completePurchase pays one.
 */
public class DesktopPurchaseStore extends PurchaseStore {

	public static final String VENDOR = "desktop";

	@Override
	public Deferred restoreVendorPurchases() {
		return Deferred.succeed(true);
	}

	@Override
	protected Deferred sendPurchaseRequests(Array<String> skus) {
		for (String sku : skus) {
			registerProduct(new Product(sku, "-", sku, 0));
		}
		return Deferred.succeed(null);
	}

	@Override
	protected void sendPurchaseRequest(String id) {
		failPurchase(id, "Not paid: there is no app store on the desktop.");
	}

	@Override
	protected void consumePurchase(String id, String transactionId) {
	}

	/** For tests only: reports the purchase as paid, as a store would after the player paid. */
	public void completePurchase(String id, String transactionId) {
		onVendorComplete(VENDOR, id, transactionId, "{\"orderId\":\"" + transactionId + "\"}", "test");
	}
}
