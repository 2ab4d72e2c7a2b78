/*
 * Keeps one static list of products for display, filled through clear and add, and marks each one
 * owned or not through refresh. Lookups by sku scan the list in order. getProductName and
 * getProductIcon use the found entry directly, so the sku must be in the list.
 */
package today.app.musicstrobe;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The products that the store offers, as loaded by StrobeStore.
 */
public class ProductStore {

	/**
	 * How long a try ("reward") unlocks an item.
	 */
	static final long REWARD_MS = 5 * 60 * 1000;

	public static class PurchaseEvent {
		public final String sku;
		public final String title;
		public final Drawable icon;
		public final String description;
		public final String price;
		public final String type;
		/**
		 * Not final, because refresh overwrites it from the settings.
		 */
		public boolean purchased;

		public PurchaseEvent(String sku, String title, Drawable icon, String description, String price,
		                     String type, boolean purchased) {
			this.sku = sku;
			this.title = title;
			this.icon = icon;
			this.description = description;
			this.price = price;
			this.type = type;
			this.purchased = purchased;
		}
	}

	private static final List<PurchaseEvent> products = new ArrayList<>();

	public static List<PurchaseEvent> getProducts() {
		// Returns the live list, not a copy, so callers see later changes.
		return products;
	}

	public static void clear() {
		products.clear();
	}

	public static void add(PurchaseEvent product) {
		products.add(product);
	}

	/**
	 * Marks each product as owned or not from the saved purchases.
	 */
	public static void refresh() {
		AppSettings settings = AppSettings.getInstance();
		for (PurchaseEvent product : products) {
			// Remove-ads is read from its own key. Every other product goes through
			// AppSettings.has, which also counts buy-all and rewards.
			product.purchased = product.sku.equals(StrobeStore.REMOVE_ADS_ID)
					? settings.prefs.getBoolean("is_ads_removed", false) : settings.has(product.sku);
		}
	}

	private static PurchaseEvent find(String sku) {
		for (PurchaseEvent product : products) {
			if (product.sku.equals(sku)) {
				return product;
			}
		}
		return null;
	}

	public static String getProductName(String sku) {
		return find(sku).title;
	}

	public static Drawable getProductIcon(String sku) {
		return find(sku).icon;
	}

	/**
	 * Unlocks the item for REWARD_MS.
	 */
	public static void applyReward(String sku) {
		// Called at time t, the item counts as owned until t + 300000 ms.
		AppSettings.getInstance().setReward(sku, System.currentTimeMillis() + REWARD_MS);
	}
}
