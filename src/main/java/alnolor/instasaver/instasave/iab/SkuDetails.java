/*
 * Parses one product's store JSON into its id, its display price and its price in micro-units.
 */
package alnolor.instasaver.instasave.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product: its id, formatted price and price in micro-units.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        // Micro-units are millionths of the currency unit, so 1990000 stands for a price of 1.99.
        // Missing keys give an empty string or 0 instead of throwing.
        priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
