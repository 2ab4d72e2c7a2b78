package today.app.musicstrobe;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import billing.ActivityResultHandler;
import billing.BillingResult;
import billing.Inventory;
import billing.SkuDetails;
import today.app.a.music.strobe.pro.R;

public class StrobeStore extends InAppBilling {

	public interface StrobeCallback {
		void onLoaded();

		Activity getActivity();

		void onPurchased(String sku);

		void onPurchaseFailed(String sku, String message);
	}

	public StrobeCallback callback;
	public ActivityResultHandler billingHelper;
	final Context context;

	private StrobeStore(StrobeCallback callback) {
		this.callback = callback;
		this.context = callback.getActivity();
		loadPurchases();
	}

	static StrobeStore instance;

	public static void init(StrobeCallback callback) {
		instance = new StrobeStore(callback);
	}

	public static StrobeStore getInstance() {
		return instance;
	}

	private void loadPurchases() {
		billingHelper = getHelper(new SetupListener() {
			@Override
			public void onSetupFinished(boolean success) {
				if (success) {
					loadPurchases();
				}
			}
		});
		if (billingHelper == null || !isSetUp) {
			return;
		}
		if (billingHelper == null || !isSetUp) {
			return;
		}

		if (ProductStore.getProducts().size() > 0) {
			return;
		}

		ProductStore.clear();

		final List<String> list = new ArrayList<>();
		list.add(PUMPKIN_ID);
		list.add(STARS_ID);
		list.add(HEARTS_ID);
		list.add(SPORTS_ID);
		list.add(INTERNAL_ID);
		list.add(REMOVE_ADS_ID);
		list.add(BUY_ALL_ID);

		final ActivityResultHandler.QueryInventoryListener inventoryListener = new ActivityResultHandler.QueryInventoryListener() {
			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

				for (String item : list) {
					try {
						SkuDetails itemData = inventory.skuDetails.get(item);
						Drawable icon;
						switch (item) {
							case REMOVE_ADS_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_remove_ads);
								break;
							case STARS_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_stars);
								break;
							case HEARTS_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_hearts_menu);
								break;
							case SPORTS_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_sports_menu);
								break;
							case PUMPKIN_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_ghost_menu);
								break;
							case INTERNAL_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_mode_internal);
								break;
							case BUY_ALL_ID:
								icon = context.getResources().getDrawable(R.drawable.ic_music_strobe_white);
								break;
							default:
								icon = context.getResources().getDrawable(R.drawable.ic_music_strobe_white);

						}
						ProductStore.add(new ProductStore.PurchaseEvent(item,
								itemData.title, icon, itemData.description, itemData.price, itemData.type,
								inventory.hasPurchase(item)));

						if (inventory.hasPurchase(item)) {
							AppSettings settings = AppSettings.getInstance();
							switch (item) {
								case REMOVE_ADS_ID:
									settings.setRemoveAds(true);
									callback.onLoaded();
									break;
								case STARS_ID:
									settings.setStars(true);
									break;
								case HEARTS_ID:
									settings.setHearts(true);
									break;
								case SPORTS_ID:
									settings.setSports(true);
									break;
								case PUMPKIN_ID:
									settings.setPumpkin(true);
									break;
								case INTERNAL_ID:
									settings.setInternal(true);
									break;
								case BUY_ALL_ID:
									settings.setBuyAll(true);
									break;
							}
						} else {
							AppSettings settings = AppSettings.getInstance();
							switch (item) {
								case REMOVE_ADS_ID:
									settings.setRemoveAds(false);
									callback.onLoaded();
									break;
								case STARS_ID:
									settings.setStars(false);
									break;
								case HEARTS_ID:
									settings.setHearts(false);
									break;
								case SPORTS_ID:
									settings.setSports(false);
									break;
								case PUMPKIN_ID:
									settings.setPumpkin(false);
									break;
								case INTERNAL_ID:
									settings.setInternal(false);
									break;
								case BUY_ALL_ID:
									settings.setBuyAll(false);
									break;
							}
						}
					} catch (NullPointerException e) {
						// Do nothing
					}
				}

				ProductStore.refresh();
			}
		};

		if (helper == null || !isSetUp) {
			setUp(new SetupListener() {
				@Override
				public void onSetupFinished(boolean success) {
					if (success) {
						queryInventory(inventoryListener, list);
					} else {
						log("Problem setting up in-app billing");
					}
				}
			});
		} else {
			queryInventory(inventoryListener, list);
		}

	}

	public void buyRemoveAds() {
		purchase(callback.getActivity(), REMOVE_ADS_ID, new RemoveAdsListener(this));
	}

	public void buyStars() {
		purchase(callback.getActivity(), STARS_ID, new StarsListener(this));
	}

	public void buySports() {
		purchase(callback.getActivity(), SPORTS_ID, new SportsListener(this));
	}

	public void buyPumpkin() {
		purchase(callback.getActivity(), PUMPKIN_ID, new PumpkinListener(this));
	}

	public void buyHearts() {
		purchase(callback.getActivity(), HEARTS_ID, new HeartsListener(this));
	}

	public void buyReward() {
		purchase(callback.getActivity(), INTERNAL_ID, new InternalListener(this));
	}

	public void buyAll() {
		purchase(callback.getActivity(), BUY_ALL_ID, new BuyAllListener(this));
	}

	public static final String REMOVE_ADS_ID = "remove_ads";
	public static final String STARS_ID = "stars";
	public static final String HEARTS_ID = "hearts";
	public static final String SPORTS_ID = "sports";
	public static final String INTERNAL_ID = "internal";
	public static final String PUMPKIN_ID = "pumpkin";
	public static final String BUY_ALL_ID = "buy_all";

	public static final String TAG = StrobeStore.class.getSimpleName() + ": ";
}
