/*
 * Handles a one-time in-app purchase that removes ads, and caches the result, the price and a
 * derived original price in the User singleton. setupBilling builds a BillingHelper on a
 * background thread, and a successful setup runs queryPurchases, which syncs the flag and prices
 * from the store inventory and then notifies the callback. startPurchaseFlow rebuilds the helper
 * and, once setup succeeds, calls launchPurchase. The store's answer returns only through
 * handleActivityResult, which the host activity must forward. Results reach the UI as messages to
 * handler: 0 shows the failure dialog, 1 confirms a purchase, and 2 calls onComplete.
 */
package alnolor.instasaver.instasave.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import alnolor.instasaver.instasave.R;
import alnolor.instasaver.instasave.iab.BillingHelper;
import alnolor.instasaver.instasave.iab.BillingResult;
import alnolor.instasaver.instasave.iab.Inventory;
import alnolor.instasaver.instasave.iab.Purchase;
import alnolor.instasaver.instasave.iab.PurchaseConfig;
import alnolor.instasaver.instasave.vo.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AdRemovalManager {

    private Activity activity;
    private BillingHelper billingHelper;
    /**
     * Holds only the configured remove-ads SKU, added in the constructor, so queryPurchases asks
     * the store about that one product.
     */
    private final List<String> skus = new ArrayList<>();
    private RemoveAdsCallback listener;
    /**
     * Built when the manager is constructed, so it posts to that thread's Looper, normally the
     * main thread. This lets billing callbacks that arrive on other threads show toasts and
     * dialogs safely.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showPurchaseDialog();
                    break;
                case 1:
                    Toast.makeText(activity, activity.getString(R.string.msg_please_wait), Toast.LENGTH_LONG).show();
                    User.getInstance(activity).setRemoveAd(true);
                    User.getInstance(activity).save(activity);
                    // Chaining to message 2 makes a finished purchase end in the same onComplete
                    // path as a finished inventory query.
                    handler.sendEmptyMessage(2);
                    break;
                case 2:
                    if (listener != null) listener.onComplete();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The SKU a purchase will be started for; launchPurchase does nothing when it is empty or
     * differs from the configured remove-ads SKU.
     */
    private String productSku = "";
    private boolean setupOk = true;

    /**
     * The activity hosts the store's purchase screen and any dialogs. The listener may be null,
     * and then message 2 is ignored.
     */
    public AdRemovalManager(Activity activity, String productSku, RemoveAdsCallback listener) {
        this.activity = activity;
        this.productSku = productSku;
        this.listener = listener;

        skus.add(PurchaseConfig.getRemoveAdsSku(activity));
    }

    /**
     * Reads the cached flag, not the store, so the answer is only as fresh as the last query or
     * purchase; a null context counts as not removed.
     */
    public static boolean isAdRemoved(Context context) {
        if (context == null) return false;
        return User.getInstance(context).isRemoveAd();
    }

    public static String getRemoveAdPrice(Context context) {
        return User.getInstance(context).getRemoveAdPrice();
    }

    /**
     * Returns the string built in saveInventory, for example "9.95" for a price of 1990000 micros.
     */
    public static String getRemoveAdOriginalPrice(Context context) {
        return User.getInstance(context).getRemoveAdOriginalPrice();
    }


    /**
     * Runs from the setup callback in startPurchaseFlow, so billingHelper has already been
     * replaced and set up.
     */
    private void launchPurchase() {
        if (TextUtils.isEmpty(productSku)) return;
        try {
            if (!setupOk) {
                Log.e("iab", "setup failed");
                handler.sendEmptyMessage(0);
            } else {
                Log.e("iab", "setup success");

                // Any other SKU is dropped silently, with no dialog and no callback.
                if (PurchaseConfig.getRemoveAdsSku(activity).equals(productSku)) {
                    try {
                        EventLogHelper.logEvent(activity, "IAB", "开始付费");
                        billingHelper.launchPurchaseFlow(activity, productSku, 104, new BillingHelper.OnPurchaseFinishedListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, Purchase info) {
                                // The flag is saved here before messaging, so isAdRemoved is
                                // already true even if the activity closes before message 1 is
                                // handled.
                                if (result.isSuccess()) {
                                    Log.e("iab", "purchase success");
                                    AnalyticsLogger.logEventWithLabel(activity, "IAB", "Pay to Remove Ads Forever", "Success");
                                    User.getInstance(activity).setRemoveAd(true);
                                    User.getInstance(activity).save(activity);
                                    handler.sendEmptyMessage(1);
                                    EventLogHelper.logEvent(activity, "IAB", "付费成功");
                                } else {
                                    EventLogHelper.logEvent(activity, "IAB", "付费失败");
                                    AnalyticsLogger.logEventWithLabel(activity, "IAB", "Pay to Remove Ads Forever", "Failed");
                                    Log.e("iab", "purchase failed " + result.getMessage());
                                    EventLogHelper.logEvent(activity, "IAB-error", result.getMessage());
                                    // response code -1005 gets no failure dialog
                                    if (result == null || result.getResponseCode() != -1005) {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If launching the flow throws, the user still gets the failure dialog
                        // rather than no response.
                        handler.sendEmptyMessage(0);
                    }

                }
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Shown on setup failure, purchase failure, or when Google Play services are missing. The
     * window token can be invalid once the activity is finishing, hence the catch.
     */
    private void showPurchaseDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.txt_buy_failed);

            builder.setMessage(R.string.msg_buy_failed)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both button listeners are empty, so either button only closes the
                        // dialog.
                        public void onClick(DialogInterface dialog, int id) {
                        }

                    }).setNegativeButton(R.string.btn_contact, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup runs on a new thread, and every exception is swallowed. On failure only events are
     * logged, no dialog is shown, and the cached flag is left unchanged.
     */
    public void setupBilling() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EventLogHelper.logEvent(activity, "IAB setup", "start");
                    billingHelper = new BillingHelper(activity.getApplicationContext(), PurchaseConfig.getPublicKey(activity));
                    billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                        @Override
                        public void onSetupFinished(BillingResult result) {
                            if (result != null && result.isSuccess()) {
                                Log.e("iab", " setup success");
                                // Runs before the success event is logged, so the query is already
                                // queued when that event is written.
                                queryPurchases();
                                EventLogHelper.logEvent(activity, "IAB setup", "success");
                            } else {
                                EventLogHelper.logEvent(activity, "IAB setup", "failed");
                                if (result != null) {
                                    EventLogHelper.logEvent(activity, "IAB-setup error", result.getMessage());
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Expects billingHelper to be set up. A successful result overwrites the cached flag either
     * way, so a purchase missing from the inventory turns ads back on.
     */
    public void queryPurchases() {
        // A Handler created with no Looper argument binds to the calling thread's Looper, so this
        // must be called on a thread that has one.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    billingHelper.queryInventoryAsync(true, skus, new ArrayList<String>(), new BillingHelper.OnQueryInventoryListener() {
                        @Override
                        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                            try {
                                if (result.isSuccess()) {
                                    Purchase tmp = inventory.getPurchase(PurchaseConfig.getRemoveAdsSku(activity));
                                    Log.e("--year-forever--", tmp + "--");
                                    if (null == tmp) {
                                        User.getInstance(activity).setRemoveAd(false);
                                        User.getInstance(activity).save(activity);
                                    } else {
                                        User.getInstance(activity).setRemoveAd(true);
                                        User.getInstance(activity).save(activity);
                                    }
                                    // If the inventory has no details for the SKU, this line
                                    // throws. The catch then skips saveInventory and the
                                    // onComplete message, although the flag is already saved.
                                    Log.e("--result--", inventory.getSkuDetails(PurchaseConfig.getRemoveAdsSku(activity)).getSku() + "--");

                                    saveInventory(inventory);
                                    handler.sendEmptyMessage(2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Entry point for the buy button. Each attempt shuts down any existing helper and sets up a
     * new one before purchasing.
     */
    public void startPurchaseFlow() {
        EventLogHelper.logEvent(activity, "IAB", "开始付费流程");
        // A result other than 0 (ConnectionResult.SUCCESS) means Play services are missing or
        // unusable, so the dialog is shown without contacting the store.
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != 0) {
            showPurchaseDialog();
            EventLogHelper.logEvent(activity, "IAB", "GP服务不可以");
        } else {
            try {
                if (billingHelper != null) {
                    // Shutting down the old helper keeps two helpers from staying bound to the
                    // billing service at the same time.
                    billingHelper.shutdown();
                    billingHelper = null;
                }
                billingHelper = new BillingHelper(activity.getApplicationContext(),
                        PurchaseConfig.getPublicKey(activity));
                billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        if (result.isFailure()) {
                            handler.sendEmptyMessage(0);
                        } else {
                            launchPurchase();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false once dispose has cleared the helper, so the activity then handles the result
     * itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper != null)
            return billingHelper.handleActivityResult(requestCode, resultCode, data);
        else return false;
    }


    private void saveInventory(Inventory inventory) {
        String price = inventory.getSkuDetails(PurchaseConfig.getRemoveAdsSku(activity)).getPrice();
        // the stored original price is the current price divided by 0.2
        float originalPriceFload = ((float) inventory.getSkuDetails(PurchaseConfig.getRemoveAdsSku(activity)).getPriceAmountMicros() / 0.2f / 1000000f);
        // new BigDecimal(float) keeps the float's exact binary value, such as 9.9499998..., so
        // rounding to two places half up is what yields "9.95".
        String originalPrice = new BigDecimal(originalPriceFload).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

        User.getInstance(activity).setRemoveAdPrice(price);
        User.getInstance(activity).setRemoveAdOriginalPrice(originalPrice);
        User.getInstance(activity).save(activity);
    }

    /**
     * Call when the host activity is destroyed. After this, purchases and results are ignored
     * until startPurchaseFlow or setupBilling builds a new helper.
     */
    public void dispose() {
        if (billingHelper != null) {
            billingHelper.shutdown();
            billingHelper = null;
        }
    }

    public interface RemoveAdsCallback {
        void onComplete();
    }
}
