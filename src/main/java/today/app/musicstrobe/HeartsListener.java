package today.app.musicstrobe;

public class HeartsListener implements InAppBilling.PurchaseListener {

	final StrobeStore store;

	public HeartsListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if (sku.equals(StrobeStore.HEARTS_ID)) {
			AppSettings.getInstance().setHearts(true);
			AppSettings.getInstance().setScreenMode(3);

			store.callback.onPurchased(StrobeStore.HEARTS_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.HEARTS_ID, message);
	}
}
