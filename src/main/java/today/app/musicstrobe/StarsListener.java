package today.app.musicstrobe;

public class StarsListener implements InAppBilling.PurchaseListener{
	final StrobeStore store;
	public StarsListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if(sku.equals(StrobeStore.STARS_ID)) {
			AppSettings.getInstance().setStars(true);
			AppSettings.getInstance().setScreenMode(2);

			store.callback.onPurchased(StrobeStore.STARS_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.STARS_ID, message);
	}
}
