package today.app.musicstrobe;

public class RemoveAdsListener implements InAppBilling.PurchaseListener {
	final StrobeStore store;

	public RemoveAdsListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if (sku.equals(StrobeStore.REMOVE_ADS_ID)) {
			AppSettings.getInstance().setRemoveAds(true);

			store.callback.onPurchased(StrobeStore.REMOVE_ADS_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.REMOVE_ADS_ID, message);
	}
}
