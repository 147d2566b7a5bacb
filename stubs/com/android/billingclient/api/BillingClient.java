// Stand-in for Google Play Billing (com.android.billingclient:billing 4.0.0), a plain billing service: no Play
// Store here, so it always answers unpaid (no purchases, no history; a billing flow ends USER_CANCELED).
// Every product asked for exists in its catalogue (without a price). Answers come on the main looper, as the
// real client's do. Only test code may make it report a product as paid: testPaidSku.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /**
     * TEST ONLY: no app code may set this. When a test sets a product id here, the stand-in reports that
     * product as bought and acknowledged (in the purchases and the history; a billing flow for it answers
     * ITEM_ALREADY_OWNED). Null (the default): nothing is paid.
     */
    public static volatile String testPaidSku = null;

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static boolean isPaid(String sku) {
        return sku != null && sku.equals(testPaidSku);
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                try {
                    for (String sku : params.getSkusList()) {
                        details.add(new SkuDetails(new JSONObject().put("productId", sku)
                                .put("type", params.getSkuType()).put("price", "").toString()));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        String paid = testPaidSku;
        if (paid != null && SkuType.INAPP.equals(skuType)) {
            try {
                purchases.add(new Purchase(paidJson(paid).put("acknowledged", true).toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onPurchaseHistoryResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                    return;
                }
                List<PurchaseHistoryRecord> records = new ArrayList<>();
                String paid = testPaidSku;
                if (paid != null && SkuType.INAPP.equals(skuType)) {
                    try {
                        records.add(new PurchaseHistoryRecord(paidJson(paid).toString(), ""));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
            }
        });
    }

    // The flow shows nothing: the purchase ends not bought (USER_CANCELED), or ITEM_ALREADY_OWNED for a paid one.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final int code = isPaid(params.getSkuDetails().getSku())
                ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(code), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String paid = testPaidSku;
                boolean owned = ready && paid != null && paidJson(paid).optString("purchaseToken")
                        .equals(params.getPurchaseToken());
                listener.onAcknowledgePurchaseResponse(result(owned ? BillingResponseCode.OK
                        : BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }

    private static JSONObject paidJson(String sku) {
        try {
            return new JSONObject().put("productId", sku).put("purchaseToken", "test-token-" + sku)
                    .put("purchaseState", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
