/*
 * Holds one purchase as the store reports it: its item type, the raw purchase JSON, the SKU taken
 * from that JSON, and the signature.
 */
package alnolor.instasaver.instasave.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON and its signature.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // A missing productId gives an empty string. Malformed JSON throws JSONException to the
        // caller.
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
