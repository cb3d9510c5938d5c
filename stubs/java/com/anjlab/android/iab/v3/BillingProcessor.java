// Stand-in for the Google Play billing library: no store is reached. It answers unpaid: a
// purchase ends in onBillingError unless a test has called setPurchaseAnswer(true). Products are
// known only when a test adds them with addProduct.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static final Map<String, String> products = new HashMap<String, String>();
    private static boolean purchaseAnswer;

    private final IBillingHandler handler;
    private final Set<String> owned = new HashSet<String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /** For tests: a product the store knows, with its price text. */
    public static void addProduct(String productId, String priceText) {
        products.put(productId, priceText);
    }

    /** For tests only: whether the next purchases are paid. */
    public static void setPurchaseAnswer(boolean paid) {
        purchaseAnswer = paid;
    }

    /**
     * Always true here, while the library checks whether Google Play's billing service can be
     * bound.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onBillingInitialized();
            }
        });
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        String price = products.get(productId);
        return price == null ? null : new SkuDetails(productId, price);
    }

    public boolean purchase(Activity activity, final String productId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!products.containsKey(productId)) {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, null);
                } else if (!purchaseAnswer) {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
                } else {
                    owned.add(productId);
                    handler.onProductPurchased(productId, new TransactionDetails(new PurchaseInfo("{\"productId\":\"" + productId + "\"}", "")));
                }
            }
        });
        return true;
    }

    public boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    public boolean consumePurchase(String productId) {
        return owned.remove(productId);
    }

    /**
     * Always false here, while the library returns true when the result belongs to its own
     * purchase request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Does nothing here, while the library unbinds from the billing service.
     */
    public void release() {
    }
}
