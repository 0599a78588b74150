// Stands in for the store's in-app billing service (billing API v3) that BillingHelper talks to.
// It answers UNPAID: nothing is owned, every product is listed at $1.99, and a purchase flow is
// refused (billing unavailable) unless a test offers the store's purchase screen, whose answer the
// test then gives. Only a test's own recordPurchaseForTest call makes a SKU owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final InAppBillingService INSTANCE = new InAppBillingService();
    private static final Set<String> ownedSkus = new LinkedHashSet<>();
    private static PendingIntent purchaseScreen;

    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    /** Test hook: the store now reports the SKU as owned. */
    public static synchronized void recordPurchaseForTest(String sku) {
        ownedSkus.add(sku);
    }

    public static synchronized void clearPurchasesForTest() {
        ownedSkus.clear();
    }

    /** Test hook: a purchase flow opens this screen of the store (null: refused again). */
    public static synchronized void offerPurchaseScreenForTest(PendingIntent screen) {
        purchaseScreen = screen;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /** Details for each SKU in ITEM_ID_LIST, all priced "$1.99" (1990000 micros, USD). */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (String sku : skus) {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", "$1.99").put("price_amount_micros", 1990000L)
                        .put("price_currency_code", "USD").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** Refused, unless a test offers the store's purchase screen. */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", purchaseScreen == null ? RESULT_BILLING_UNAVAILABLE : RESULT_OK);
        result.putParcelable("BUY_INTENT", purchaseScreen);
        return result;
    }

    /** The SKUs recorded by tests, as unsigned purchase JSON. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String sku : ownedSkus) {
                items.add(sku);
                data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).put("purchaseToken", "test:" + sku).toString());
                signatures.add("");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
