// Stand-in for the Play Store's billing service (it can't be had here): the binder that
// InAppBilling.setUp binds through "com.android.vending.billing.InAppBillingService.COIN". It serves
// the seven products' details and answers unpaid: nothing is owned and a buy is refused, unless the
// caller marks an item bought with markBought (only tests do). The host registers it for that intent.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class StoreStandIn extends IInAppBillingService.Stub {

    public static final String ACTION = "com.android.vending.billing.InAppBillingService.COIN";
    private static final String[][] PRODUCTS = {
            {"remove_ads", "Remove ads", "0.99"}, {"stars", "Stars", "0.99"}, {"hearts", "Hearts", "0.99"},
            {"sports", "Sports", "0.99"}, {"pumpkin", "Pumpkin", "0.99"}, {"internal", "Music mode", "1.99"},
            {"buy_all", "Everything", "3.99"}};
    private static final int OK = 0;
    private static final int ERROR = 6;

    private final Context context;
    private final Set<String> bought = new LinkedHashSet<>();

    public StoreStandIn(Context context) {
        this.context = context;
    }

    public void markBought(String sku) {
        bought.add(sku);
    }

    private static String purchaseJson(String packageName, String sku, String payload) {
        try {
            return new JSONObject().put("orderId", "order." + sku).put("packageName", packageName)
                    .put("productId", sku).put("purchaseToken", "token." + sku)
                    .put("developerPayload", payload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (skus != null && skus.contains(product[0])) {
                try {
                    details.add(new JSONObject().put("productId", product[0]).put("type", type)
                            .put("title", product[1]).put("description", product[1])
                            .put("price", product[2]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * A bought item gets a buy intent whose result (its intent's extras) carries the purchase;
     * any other is refused.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An owned item gets an OK buy intent here, unlike the Play Store, which answers 7 (item
        // already owned). An unowned item gets 6 here, where the store would let it be bought.
        Bundle answer = new Bundle();
        if (!bought.contains(sku)) {
            answer.putInt("RESPONSE_CODE", ERROR);
            return answer;
        }
        Intent result = new Intent(ACTION);
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchaseJson(packageName, sku, developerPayload));
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), result,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(bought);
        ArrayList<String> data = new ArrayList<>();
        for (String sku : bought) {
            data.add(purchaseJson(packageName, sku, "dev_payload_" + sku));
        }
        // No INAPP_DATA_SIGNATURE_LIST is returned and continuationToken is ignored, unlike the
        // Play Store, which signs each purchase and may page the list.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }
}
