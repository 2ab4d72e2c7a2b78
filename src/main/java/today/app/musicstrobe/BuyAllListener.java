package today.app.musicstrobe;

public class BuyAllListener implements InAppBilling.PurchaseListener{
	final StrobeStore store;


	public BuyAllListener(StrobeStore store) {
		this.store = store;
	}

	@Override
	public void onPurchased(String sku) {
		if(sku.equals(StrobeStore.BUY_ALL_ID)) {
			AppSettings.getInstance().setBuyAll(true);
			store.callback.onPurchased(StrobeStore.BUY_ALL_ID);
		}
	}

	@Override
	public void onPurchaseFailed(String message) {
		store.callback.onPurchaseFailed(StrobeStore.BUY_ALL_ID, message);
	}
}
