/*
 * Parses one product entry from the store's details list.
 */
package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (JSON).
 */
public class SkuDetails {
	public final String sku;
	public final String type;
	public final String price;
	public final String title;
	public final String description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// optString gives an empty string for any missing field, so the sku used as a map key may
		// be empty.
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}
}
