/*
 * Parses one purchase's JSON into its fields, keeping the raw JSON and the signature exactly as
 * given.
 */
package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it (JSON) with its signature.
 */
public class Purchase {
	public final String itemType;
	public final String orderId;
	public final String sku;
	public final String token;
	public final String developerPayload;
	public final String originalJson;
	public final String signature;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = json;
		this.signature = signature;
		// optString turns missing fields into empty strings; only JSON that fails to parse throws.
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
		developerPayload = o.optString("developerPayload");
	}
}
