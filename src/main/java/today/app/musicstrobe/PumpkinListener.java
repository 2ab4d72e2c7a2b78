package today.app.musicstrobe;

public class PumpkinListener implements InAppBilling.PurchaseListener {

	final StrobeStore store;

	public PumpkinListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if (sku.equals(StrobeStore.PUMPKIN_ID)) {
			AppSettings.getInstance().setPumpkin(true);
			AppSettings.getInstance().setScreenMode(5);

			store.callback.onPurchased(StrobeStore.PUMPKIN_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.PUMPKIN_ID, message);
	}
}
