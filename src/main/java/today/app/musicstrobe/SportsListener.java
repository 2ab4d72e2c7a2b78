package today.app.musicstrobe;

public class SportsListener implements InAppBilling.PurchaseListener{
	final StrobeStore store;
	public SportsListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if(sku.equals(StrobeStore.SPORTS_ID)) {
			AppSettings.getInstance().setSports(true);
			AppSettings.getInstance().setScreenMode(4);

			store.callback.onPurchased(StrobeStore.SPORTS_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.SPORTS_ID, message);
	}
}
