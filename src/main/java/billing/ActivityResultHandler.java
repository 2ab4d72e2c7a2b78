/*
 * Wraps the store's in-app billing binder service for one app. When SetupConnection connects, it
 * stores the binder interface in the helper's service field and sets setupDone.
 * queryInventoryAsync and handleResult check checkNotDisposed and checkSetupDone before using that
 * interface. flagStartAsync and flagEndAsync bracket each operation under asyncLock, so only one
 * runs at a time, and dispose refuses while one is pending. A purchase's listener, request code
 * and item type are kept in fields so handleResult can match the activity result and report a
 * parsed Purchase. Every outcome travels as a BillingResult: negative codes come from the helper,
 * zero and up from the store.
 */
package billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-app billing helper: it talks to the store's billing service (API 3), queries the
 * products and owned purchases, and handles the result of the purchase activity.
 */
public class ActivityResultHandler {

	/**
	 * The store's success code, which getResponseCodeFromBundle also returns when a bundle carries
	 * no code.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final String TAG = "InAppBilling";
	/**
	 * Store codes 0 to 8, each entry shaped "code:text". getResponseDesc matches on that prefix,
	 * so the '/' split must keep the shape.
	 */
	private static final String[] RESPONSE_DESCS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	/**
	 * Codes the helper makes itself. getResponseDesc searches this table for any code below zero,
	 * so a new helper code must be negative to be found.
	 */
	private static final String[] HELPER_DESCS = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
			+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
			+ "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
			+ "-1010:Invalid consumption attempt").split("/");

	/**
	 * Called once the billing-support checks finish, with either success or the failing code.
	 */
	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	/**
	 * Receives the inventory whatever the result, so after a failure it may hold only the pages
	 * read before the error.
	 */
	public interface QueryInventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	/**
	 * purchase is non-null only when the result is a success.
	 */
	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/**
	 * Thrown when a second async operation, or a dispose, is tried while asyncInProgress is set.
	 */
	public static class AsyncInProgressException extends Exception {
		public AsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * The application context, taken in the constructor so that an Activity passed in is not
	 * retained.
	 */
	public final Context context;
	/**
	 * Set by SetupConnection on connect and cleared on disconnect or dispose; the query methods
	 * call it directly.
	 */
	public IInAppBillingService service;
	public ServiceConnection serviceConnection;
	/**
	 * Set only after the one-time-item support check succeeds; cleared by dispose.
	 */
	public boolean setupDone;
	public boolean disposed;
	public boolean subscriptionsSupported;
	/**
	 * Guards asyncInProgress and asyncOperation. flagStartAsync, flagEndAsync and dispose read or
	 * change them only while holding it.
	 */
	public final Object asyncLock = new Object();
	public boolean asyncInProgress;
	/**
	 * When set, flagEndAsync disposes the helper as soon as the running operation ends.
	 */
	public boolean disposeAfterAsync;
	/**
	 * Name of the running operation, used only in log and exception messages; empty when none
	 * runs.
	 */
	private String asyncOperation = "";
	/**
	 * Request code of the pending purchase activity; handleResult ignores results that carry any
	 * other code.
	 */
	public int requestCode;
	/**
	 * Item type passed to the Purchase that handleResult builds.
	 */
	public String purchasingItemType;
	public PurchaseFinishedListener purchaseListener;
	final String publicKey;
	/**
	 * Posts query results to the main thread, whichever thread ran the query.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ActivityResultHandler(Context context, String publicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	/**
	 * Connects to the store's service and checks that it supports in-app billing.
	 */
	public static class SetupConnection implements ServiceConnection {
		private final ActivityResultHandler helper;
		private final SetupFinishedListener listener;

		public SetupConnection(ActivityResultHandler helper, SetupFinishedListener listener) {
			this.helper = helper;
			this.listener = listener;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only service is cleared here; setupDone and subscriptionsSupported keep their
			// values.
			helper.logDebug("Billing service disconnected.");
			helper.service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A connection that arrives after dispose is ignored, and the listener is not called.
			if (helper.disposed) {
				return;
			}
			helper.logDebug("Billing service connected.");
			helper.service = IInAppBillingService.Stub.asInterface(binder);
			String packageName = helper.context.getPackageName();
			try {
				// Checks API version 3 for one-time items. Any non-OK code ends setup with that
				// code and leaves setupDone false.
				int response = helper.service.isBillingSupported(3, packageName, "inapp");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
					return;
				}
				// Subscription support is optional: a non-OK answer only leaves
				// subscriptionsSupported false.
				helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == BILLING_RESPONSE_RESULT_OK;
				helper.setupDone = true;
			} catch (RemoteException e) {
				// -1001 is the helper's code for a remote exception; setupDone stays false.
				listener.onSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
				return;
			}
			listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	/**
	 * Throws while an async operation runs. Otherwise it unbinds and clears the service,
	 * connection and listener, then marks the helper disposed so that checkNotDisposed throws from
	 * then on.
	 */
	public void dispose() throws AsyncInProgressException {
		synchronized (asyncLock) {
			if (asyncInProgress) {
				throw new AsyncInProgressException("Can't dispose because an async operation (" + asyncOperation
						+ ") is in progress.");
			}
		}
		logDebug("Disposing.");
		setupDone = false;
		// Without a stored connection there is nothing to unbind, so unbindService is skipped.
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		disposed = true;
		service = null;
		serviceConnection = null;
		purchaseListener = null;
	}

	public void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	/**
	 * Throws instead of returning a result, so queries must wait until the setup listener has
	 * reported success.
	 */
	public void checkSetupDone(String operation) {
		if (!setupDone) {
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Callers must pair this with flagEndAsync, or every later start and every dispose will throw.
	 */
	public void flagStartAsync(String operation) throws AsyncInProgressException {
		synchronized (asyncLock) {
			if (asyncInProgress) {
				throw new AsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + asyncOperation + ") is in progress.");
			}
			asyncOperation = operation;
			asyncInProgress = true;
			logDebug("Starting async operation: " + operation);
		}
	}

	/**
	 * The monitor is reentrant, so the dispose below can take asyncLock again on the same thread
	 * without blocking.
	 */
	public void flagEndAsync() {
		synchronized (asyncLock) {
			logDebug("Ending async operation: " + asyncOperation);
			asyncOperation = "";
			asyncInProgress = false;
			if (disposeAfterAsync) {
				try {
					dispose();
				} catch (AsyncInProgressException e) {
					// not possible: the flag was just cleared
				}
			}
		}
	}

	/**
	 * Reads the owned purchases and, if asked, the details of the given skus and the owned ones.
	 * The listener is called on the main thread.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
	                                final QueryInventoryListener listener) throws AsyncInProgressException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		// Despite the async bracketing, both queries run on the calling thread; only the listener
		// call is posted.
		flagStartAsync("refresh inventory");
		final Inventory inventory = new Inventory();
		BillingResult result;
		try {
			// Owned purchases are read first because querySkuDetails adds their skus to the
			// details request.
			result = queryPurchases(inventory);
			// Details are skipped after a failed purchase query, so the result keeps that first
			// failure.
			if (result.isSuccess() && querySkuDetails) {
				result = querySkuDetails(inventory, moreSkus);
			}
		} catch (RemoteException e) {
			result = new BillingResult(-1001, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			// JSON errors from Purchase or SkuDetails parsing end up here as -1002.
			result = new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
		}
		// The flag is cleared before the listener runs, so the listener may start another
		// operation.
		flagEndAsync();
		final BillingResult finalResult = result;
		// disposed is read now on the calling thread, not when the posted runnable runs.
		if (!disposed && listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onQueryInventoryFinished(finalResult, inventory);
				}
			});
		}
	}

	/**
	 * Pages through owned one-time purchases, passing each page's continuation token to the next
	 * call and starting from null. Paging stops when the token is null or empty. Purchases are
	 * keyed by sku, so a sku on two pages keeps the later one. A bad page returns its code at
	 * once, leaving earlier pages in the inventory.
	 */
	private BillingResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", continueToken);
			int response = getResponseCodeFromBundle(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new BillingResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// A missing data list counts as an empty page. Signatures pair with data by index, and
			// all are null when their list is missing.
			for (int i = 0; data != null && i < data.size(); i++) {
				Purchase purchase = new Purchase("inapp", data.get(i), signatures == null ? null : signatures.get(i));
				inventory.purchases.put(purchase.sku, purchase);
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Merges the owned skus with moreSkus, dropping duplicates, and asks for all of them in one
	 * getSkuDetails call. For example, owned {a} and moreSkus [a, b] give [a, b].
	 */
	private BillingResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skus = new ArrayList<>(inventory.purchases.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		// With no skus, no call is made and the result is OK with skuDetails left empty.
		if (skus.isEmpty()) {
			return new BillingResult(BILLING_RESPONSE_RESULT_OK, "No skus to query.");
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
		int response = getResponseCodeFromBundle(details);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		// A missing DETAILS_LIST alongside an OK code is reported as -1002; a non-OK code is
		// passed on unchanged.
		if (response != BILLING_RESPONSE_RESULT_OK || list == null) {
			return new BillingResult(response != BILLING_RESPONSE_RESULT_OK ? response : -1002, "Error querying sku details.");
		}
		for (String json : list) {
			SkuDetails sku = new SkuDetails(json);
			inventory.skuDetails.put(sku.sku, sku);
		}
		return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Sku details received.");
	}

	/**
	 * Handles the purchase activity's result; false when the request code is not the purchase's.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to the caller, and the helper's state is not
		// touched.
		if (requestCode != this.requestCode) {
			return false;
		}
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		// Ends the running async operation before any listener call, on every path below.
		flagEndAsync();

		// Read once, so every branch notifies the same listener.
		PurchaseFinishedListener listener = purchaseListener;
		if (data == null) {
			logError("Null data in IAB activity result.");
			notifyPurchase(listener, new BillingResult(-1002, "Null data in IAB result"), null);
			return true;
		}
		// getExtras may be null; getResponseCodeFromBundle then returns OK, and the outcome rests
		// on resultCode.
		int response = getResponseCodeFromBundle(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// Success needs both the activity's RESULT_OK and an OK store code.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				Purchase purchase = new Purchase(purchasingItemType, purchaseData,
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				logDebug("Purchase successful: " + purchase.sku);
				notifyPurchase(listener, new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException | NullPointerException e) {
				logError("Failed to parse purchase data: " + purchaseData);
				notifyPurchase(listener, new BillingResult(-1002, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			logDebug("Purchase not completed, response: " + getResponseDesc(response));
			notifyPurchase(listener, new BillingResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			notifyPurchase(listener, new BillingResult(-1005, "User canceled."), null);
		} else {
			logError("Purchase failed. Result code: " + resultCode);
			notifyPurchase(listener, new BillingResult(-1006, "Unknown purchase response."), null);
		}
		return true;
	}

	private static void notifyPurchase(PurchaseFinishedListener listener, BillingResult result, Purchase purchase) {
		if (listener != null) {
			listener.onPurchaseFinished(result, purchase);
		}
	}

	/**
	 * The response code in a store's bundle; a missing one means OK.
	 */
	public int getResponseCodeFromBundle(Bundle bundle) {
		// A null bundle is treated like one with no code.
		Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		logError("Unexpected type for bundle response code: " + o.getClass().getName());
		throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
	}

	/**
	 * Searches the helper table for negative codes and the store table otherwise, and returns the
	 * first entry starting with "code:". For example, 7 gives "7:Item Already Owned" and 42 gives
	 * "42:Unknown". The colon stops a code such as 1 from matching an entry like 10.
	 */
	public static String getResponseDesc(int code) {
		for (String desc : code < 0 ? HELPER_DESCS : RESPONSE_DESCS) {
			if (desc.startsWith(code + ":")) {
				return desc;
			}
		}
		return code + ":Unknown";
	}

	public void logDebug(String message) {
		Log.d(TAG, message);
	}

	public void logError(String message) {
		Log.e(TAG, "In-app billing error: " + message);
	}
}
