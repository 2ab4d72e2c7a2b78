/*
 * Holds an inventory query's result: sku details and owned purchases, each map keyed by sku and
 * filled by the billing helper.
 */
package billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products' details and the owned purchases, by sku.
 */
public class Inventory {
	public final Map<String, SkuDetails> skuDetails = new HashMap<>();
	public final Map<String, Purchase> purchases = new HashMap<>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
