package today.app.musicstrobe;

public class InternalListener implements InAppBilling.PurchaseListener {

	final StrobeStore store;


	public InternalListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if (sku.equals(StrobeStore.INTERNAL_ID)) {
			AppSettings.getInstance().setInternal(true);
			AppSettings.getInstance().setSoundMode(1);

			store.callback.onPurchased(StrobeStore.INTERNAL_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.INTERNAL_ID, message);
	}
}
