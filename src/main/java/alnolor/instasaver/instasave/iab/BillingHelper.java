/*
 * Runs a setup, purchase and inventory cycle over the billing service. startSetup must succeed
 * first; until it does, launchPurchaseFlow and queryInventoryAsync throw. The purchase flow stores
 * its request code and listener, and the hosting activity must pass its result to
 * handleActivityResult, which parses and verifies the returned purchase. Inventory queries run on
 * a new thread and return through the main-looper handler, and shutdown sets the disposed flag
 * that those posted callbacks check.
 */
package alnolor.instasaver.instasave.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API v3) over the store's billing service. Listeners are called on the main
 * thread. A purchase returned by the purchase flow counts only if its signature verifies against
 * the app's public key; an inventory query lists what the store reports as owned.
 */
public class BillingHelper {
    /**
     * Zero is the success code. The codes from -1002 to -1006 are produced by this helper itself,
     * which keeps local failures apart from the store's response codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "BillingHelper";

    /**
     * Both setup results and worker-thread inventory results go through this handler, so listeners
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final String signatureBase64;
    private InAppBillingService service;
    /**
     * setupDone gates the purchase and query calls through checkSetupDone. disposed makes
     * runnables that were already posted drop their work after shutdown.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * requestCode and purchaseListener together describe the one outstanding purchase flow. A new
     * launch overwrites both, so only the latest flow's result is matched.
     */
    private int requestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface OnQueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public BillingHelper(Context context, String base64PublicKey) {
        // Only the package name is kept, and every service call identifies the app by it. The
        // context itself is not stored.
        packageName = context.getApplicationContext().getPackageName();
        signatureBase64 = base64PublicKey;
    }

    /**
     * Connects to the billing service and checks in-app billing support. The listener runs on the
     * main thread, as a service connection callback would.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // The throw happens only after a successful setup. A failed setup leaves setupDone false,
        // so startSetup can be called again.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        // The work is posted even when the caller is already on the main thread, so the listener
        // runs after startSetup has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                service = InAppBillingService.getInstance();
                // 3 is the billing API version. Every service call in this class passes the same
                // value.
                int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                BillingResult result;
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    setupDone = true;
                    result = new BillingResult(response, "Setup successful.");
                } else {
                    result = new BillingResult(response, "Error checking for billing v3 support.");
                }
                // The listener is called on failure as well, so callers must check the result
                // rather than assume setup succeeded.
                if (listener != null) listener.onSetupFinished(result);
            }
        });
    }

    /**
     * Starts the store's purchase screen for the SKU. Its answer arrives through
     * handleActivityResult with the same request code; a refusal is reported at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        try {
            // The last argument is the developer payload, passed here as an empty string.
            Bundle buyIntentBundle = service.getBuyIntent(3, packageName, sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "Unable to buy item, Error response: " + response);
                // A refusal is reported on the caller's thread and no listener is stored, so
                // handleActivityResult will not claim a later result for this attempt.
                if (listener != null) listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored only once a buy intent has been obtained.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // The fill-in intent is empty and the flags are zero. The store screen's answer comes
            // back to act's onActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            if (listener != null) listener.onPurchaseFinished(new BillingResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false if the request code is not the one of
     * the running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle its other results. It also returns false when
        // no flow is pending, for example on a second delivery of the same result.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called. Each flow's result is therefore delivered
        // once, and a purchase started from inside the callback can store its own listener.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Missing extras count as success, as does a missing response key in getResponseCode. In
        // those cases resultCode alone decides the branch.
        int responseCode = data.getExtras() == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The purchase is parsed before verification so that a failure report can still
                // name the SKU.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
                // On a failed check the Purchase is still passed along, with the failure code.
                // Callers must test the code, not whether purchase is non-null.
                listener.onPurchaseFinished(new BillingResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a nonzero store code is passed through unchanged.
            listener.onPurchaseFinished(new BillingResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported as -1005, whatever response code the store sent.
            listener.onPurchaseFinished(new BillingResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries owned in-app purchases and, if querySkuDetails, the details of moreItemSkus, on a
     * worker thread. Only in-app items are sold, so moreSubsSkus is not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final OnQueryInventoryListener listener) {
        checkSetupDone("queryInventory");
        // Each call starts a fresh thread, so the service calls in queryInventory run off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus);
                } catch (IabException e) {
                    // On failure, inventory stays null and the listener receives the error result
                    // with a null inventory.
                    result = e.getResult();
                }
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives after shutdown is dropped, even if the query had
                        // already started.
                        if (!disposed && listener != null) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws IabException {
        // The field is read once, so the whole query uses one reference even if shutdown clears
        // the field meanwhile.
        InAppBillingService s = service;
        if (s == null) throw new IabException(IABHELPER_BAD_RESPONSE, "Billing service disconnected.");
        Inventory inventory = new Inventory();
        Bundle owned = s.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        try {
            // The two lists are parallel: signature i belongs to purchase data i. A null data list
            // leaves the inventory with no purchases.
            for (int i = 0; dataList != null && i < dataList.size(); i++) {
                // Purchases are keyed by SKU, so a later entry with the same SKU replaces an
                // earlier one.
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
            }
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        // Details are fetched only when asked for and when SKUs are given. Otherwise getSkuDetails
        // on the result returns null for every SKU.
        if (querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty()) {
            Bundle query = new Bundle();
            // The SKUs are copied because the Bundle needs an ArrayList, whatever kind of List the
            // caller passed.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreItemSkus));
            Bundle details = s.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, query);
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList == null) {
                response = getResponseCode(details);
                // A missing details list is always an error. If the store still said 0, the code
                // becomes -1002, so this failure never carries the success code.
                throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Error refreshing inventory (querying prices of items).");
            }
            try {
                for (String json : detailsList) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
            }
        }
        return inventory;
    }

    /**
     * SHA1withRSA check of the purchase JSON against the Base64 X.509 public key. A key or
     * signature that does not decode fails the check.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature returns false before any cryptographic work starts.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key must be Base64 of an X.509 SubjectPublicKeyInfo. Bad Base64 or a bad key
            // lands in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string. Verification must use
            // the raw string as the store returned it, not a re-serialised copy.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle b) {
        // The value is read untyped and accepted as any Number, so both Integer and Long work. A
        // missing value means success, and any other type gives -1002.
        Object o = b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /** Disconnects from the billing service; no listener is called after this. */
    public void shutdown() {
        // After this, purchase and query calls throw. A new startSetup on this object never calls
        // its listener, because disposed stays true.
        setupDone = false;
        disposed = true;
        service = null;
        // A pending purchase result is then ignored, since handleActivityResult returns false.
        purchaseListener = null;
    }
}
