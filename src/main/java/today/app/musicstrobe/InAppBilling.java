package today.app.musicstrobe;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import billing.ActivityResultHandler;
import billing.BillingResult;
import billing.Inventory;
import billing.Purchase;
import view.BaseActivity;

public class InAppBilling {

	public interface SetupListener {
		void onSetupFinished(boolean isSetup);
	}

	public interface PurchaseListener {
		void onPurchased(String sku);

		void onPurchaseFailed(String message);
	}

	static ActivityResultHandler helper;
	public static boolean isSetUp;
	static PurchaseListener listener;

	public static ActivityResultHandler getHelper(SetupListener setupListener) {
		try {
			if (helper == null || helper.disposed || !isSetUp) {
				setUp(setupListener);
			} else {
				return helper;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			return null;
		}
		return null;
	}

	public static void dispose() {
		if (helper != null) {
			ActivityResultHandler disposingHelper = helper;
			// Dispose now, or once the running async operation has finished
			synchronized (disposingHelper.asyncLock) {
				if (disposingHelper.asyncInProgress) {
					disposingHelper.logDebug("Will dispose after async operation finishes.");
					disposingHelper.disposeAfterAsync = true;
				} else {
					try {
						disposingHelper.dispose();
					} catch (ActivityResultHandler.AsyncInProgressException e) {
						// ignored
					}
				}
			}
			helper = null;
		}
	}

	static void queryInventory(final ActivityResultHandler.QueryInventoryListener inventoryListener,
	                    final List<String> skus) {
		ActivityResultHandler.QueryInventoryListener queryCallback = new ActivityResultHandler.QueryInventoryListener() {

			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
				if (helper == null) {
					return;
				}

				if (result.isFailure()) {
					log("Failed to query inventory: " + result);
					return;
				}
				inventoryListener.onQueryInventoryFinished(result, inventory);
			}
		};

		try {
			helper.queryInventoryAsync(true, skus, queryCallback);

		} catch (IllegalStateException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} catch (ActivityResultHandler.AsyncInProgressException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	public static void purchase(final Activity activity, final String sku, PurchaseListener purchaseListener) {
		listener = purchaseListener;

		if (helper == null || !isSetUp) {
			setUp(new SetupListener() {
				public void onSetupFinished(boolean success) {
					if (success) {
						launchPurchase(activity, sku);
					} else {
						log("Problem setting up in-app billing");
					}
				}
			});
		} else {
			launchPurchase(activity, sku);
		}

	}

	private static void launchPurchase(final Activity activity, final String sku) {
		final ActivityResultHandler.QueryInventoryListener queryCallback = new ActivityResultHandler.QueryInventoryListener() {
			public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
				if (result.isSuccess()) {
					Purchase info = inventory.purchases.get(sku);
					if (info == null) {
						log("Fail to find a purchase information for " + sku);
						return;
					}
				} else {
					log("Query fail: " + result.message);
				}
			}
		};

		final ActivityResultHandler.PurchaseFinishedListener purchaseCallback = new ActivityResultHandler.PurchaseFinishedListener() {

			@Override
			public void onPurchaseFinished(BillingResult result, Purchase purchase) {
				if (result.isFailure()) {
					if(result.response != 1) {
						log("Purchase fail: " + result.message);
					}
					return;
				}

				if (purchase.sku.equals(sku)) {
					try {
						helper.queryInventoryAsync(false, null, queryCallback);
						if (listener != null) {
							listener.onPurchased(sku);
						}
					} catch (ActivityResultHandler.AsyncInProgressException e) {
						log("Error async purchasing. Please try again later.");
					}
				}
			}
		};

		try {
			ActivityResultHandler purchaseHelper = helper;
			String payload = "dev_payload_" + sku;
			purchaseHelper.checkNotDisposed();
			purchaseHelper.checkSetupDone("launchPurchaseFlow");
			purchaseHelper.flagStartAsync("launchPurchaseFlow");
			if ("inapp".equals("subs") && !purchaseHelper.subscriptionsSupported) {
				BillingResult unavailable = new BillingResult(-1009, "Subscriptions are not available.");
				purchaseHelper.flagEndAsync();
				purchaseCallback.onPurchaseFinished(unavailable, null);
				return;
			}
			try {
				purchaseHelper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
				Bundle buyIntentBundle = purchaseHelper.service.getBuyIntent(3,
						purchaseHelper.context.getPackageName(), sku, "inapp", payload);
				int response = purchaseHelper.getResponseCodeFromBundle(buyIntentBundle);
				if (response != 0) {
					purchaseHelper.logError("Unable to buy item, Error response: "
							+ ActivityResultHandler.getResponseDesc(response));
					purchaseHelper.flagEndAsync();
					purchaseCallback.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
					return;
				}
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				purchaseHelper.logDebug("Launching buy intent for " + sku + ". Request code: 10001");
				purchaseHelper.requestCode = 10001;
				purchaseHelper.purchaseListener = purchaseCallback;
				purchaseHelper.purchasingItemType = "inapp";
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				purchaseHelper.logError("SendIntentException while launching purchase flow for sku " + sku);
				e.printStackTrace();
				purchaseHelper.flagEndAsync();
				purchaseCallback.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
			} catch (RemoteException e) {
				purchaseHelper.logError("RemoteException while launching purchase flow for sku " + sku);
				e.printStackTrace();
				purchaseHelper.flagEndAsync();
				purchaseCallback.onPurchaseFinished(
						new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
			}
		} catch (ActivityResultHandler.AsyncInProgressException e) {
			log("Error async purchasing. Please try again later.");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			log("Please try again later. Error purchasing (IllegalStateException)");
		}
	}

	private static final String TAG = InAppBilling.class.getSimpleName() + ": ";

	static void log(String message) {
		DebugLog.print();
		if (listener != null) {
			listener.onPurchaseFailed(message);
		}
	}

	static void setUp(final SetupListener setupListener) {
		String base64EncodedPublicKey = BaseActivity.getPublicKey();

		// Create the helper with the app context and the public key
		ActivityResultHandler newHelper = new ActivityResultHandler(App.context, base64EncodedPublicKey);
		helper = newHelper;

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		ActivityResultHandler.SetupFinishedListener setupCallback = new ActivityResultHandler.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess() || helper == null) {
					// Oh noes, there was a problem.
					isSetUp = false;
					helper = null;
				} else {
					isSetUp = true;
				}

				if(setupListener != null){
					setupListener.onSetupFinished(isSetUp);
				}
			}
		};

		newHelper.checkNotDisposed();
		if (newHelper.setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		newHelper.logDebug("Starting in-app billing setup.");
		newHelper.serviceConnection = new ActivityResultHandler.SetupConnection(newHelper, setupCallback);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.COIN");
		serviceIntent.setPackage("com.android.vending.billing.InAppBillingService.COIN");
		List<ResolveInfo> services = newHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()) {
			newHelper.context.bindService(serviceIntent, newHelper.serviceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		setupCallback.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
	}

}
