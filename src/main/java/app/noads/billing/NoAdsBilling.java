/*
 * Sells and restores a single in-app product with the id "noads" through the Play Billing client.
 * Both public entry points first call connect, which builds a client, starts its connection, loads
 * the product's SkuDetails and price into the public fields, and then runs the given
 * ConnectionCallback. Purchase outcomes arrive at purchaseUpdateListener, which acknowledges new
 * purchases and reports ownership through the shared listener field. Restoring checks current
 * purchases first and falls back to purchase history. The listener field holds whichever callback
 * was assigned last, so results reach that caller.
 */
package app.noads.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.sounds.Analytics;

public class NoAdsBilling {
    // Application No Ads product details and price
    public SkuDetails noAdsDetails = null;
    /**
     * Set when a details response contains the sku "android.test.purchased".
     */
    public SkuDetails testDetails = null;
    /**
     * Formatted price of "noads" taken from SkuDetails.getPrice, and empty until a details query
     * succeeds.
     */
    public String     price       = "";
    /**
     * Shared by the purchase and acknowledge paths. It is assigned in purchaseNoAds and
     * queryOwnership, and read by purchaseUpdateListener and acknowledgePurchase.
     */
    private OwnershipCallback      listener;       // Receives ownership results
    /**
     * Replaced with a newly built client on every call to connect.
     */
    private BillingClient          billingClient   = null;
    /**
     * Incremented on each service disconnect and only reported to Crashlytics in connect's catch
     * block.
     */
    private int                    disconnectCount = 0;
    /**
     * Incremented on every setup result, successful or not, and also reported only to Crashlytics.
     */
    private int                    connectCount    = 0;
    private Context                context         = null;

    /**
     * Only stores the context, and no connection is made until a public method runs.
     */
    public NoAdsBilling(Context c) {
        context = c;
    }


    /**
     * If billing setup does not return OK, onConnected is never reached and the callback is never
     * invoked.
     */
    public void restoreNoAds(final OwnershipCallback callback) {
        connect(new ConnectionCallback() {
            @Override
            public void onConnected() {
                queryOwnership(context, callback);
            }
        });
    }

    /**
     * The flow launches only if noAdsDetails has loaded. Otherwise nothing is shown and the
     * callback is not called, and when a flow does run its result arrives later through
     * purchaseUpdateListener.
     */
    public void purchaseNoAds(final Activity activity, final OwnershipCallback callback) {
        connect(new ConnectionCallback() {
            @Override
            public void onConnected() {
                try {
                    // Assigned before launching so that the update listener and the acknowledge
                    // response can reach this callback.
                    listener = callback;
                    if (noAdsDetails != null) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(noAdsDetails).build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registered as the purchases listener on each client built in connect.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
            // On success each purchase goes through handlePurchase, and ownership is reported only
            // after acknowledgement.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // TODO user has cancelled the purchase
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // An item that is already owned counts as ownership without any acknowledge step.
                listener.onOwnershipResult(true);
            }
        }
    };

    private void handlePurchase(Purchase purchase) {
        // Pending purchases, allowed by enablePendingPurchases in connect, are skipped here, as
        // are purchases already acknowledged, so neither produces a callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase);
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // The purchase token identifies which purchase Play should mark as acknowledged.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // This local name shadows the field, which is why the field is reached below as
        // NoAdsBilling.this.listener.
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    NoAdsBilling.this.listener.onOwnershipResult(true);
                    Analytics.reportAcknowledgePurchase(true, context);
                } else {
                    NoAdsBilling.this.listener.onOwnershipResult(false);
                    Analytics.reportAcknowledgePurchase(false, context);
                }
            }
        };
        billingClient.acknowledgePurchase(params, listener);
    }

    // Determines whether the user already owns the ad removal: first from the acknowledged
    // purchases, otherwise from the purchase history, looking for the "noads" product.

    private void queryOwnership(Context context, final OwnershipCallback callback) {
        // Set so that later purchase updates also reach this callback.
        listener = callback;
        boolean isOwned = false;
        // A synchronous query of the client's purchases. Only acknowledged PURCHASED entries whose
        // sku equals "noads", ignoring case, make isOwned true.
        Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (pr != null && pr.getPurchasesList() != null) {
            for (Purchase p : pr.getPurchasesList()) {
                if (p.isAcknowledged() && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String sku : p.getSkus()) {
                        if ("noads".equalsIgnoreCase(sku)) {
                            isOwned = true;
                        }
                    }
                }
            }
        }
        // The asynchronous history lookup runs only when no current purchase matched, so the
        // callback fires exactly once on either branch.
        if (!isOwned) {
             billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                 @Override
                 public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records) {
                     if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null) {
                         for (PurchaseHistoryRecord r : records) {
                             // Only the first sku of each record is checked, so a record listing
                             // ["noads"] matches.
                             String sku = r.getSkus().get(0);

                             if (sku.equalsIgnoreCase("noads")) {
                                 callback.onOwnershipResult(true);
                                 return;
                             }
                         }
                     }
                     // Reached when the response is not OK, the records are null, or no record
                     // matched.
                     callback.onOwnershipResult(false);
                 }
             });
        }
        else {
            callback.onOwnershipResult(isOwned);
        }
    }

    private void connect(ConnectionCallback connectionCallback) {
        try {
            // A new client is built on every call. Pending purchases must be enabled before the
            // builder will build.
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchaseUpdateListener).build();

            // The connection starts asynchronously, and all further work happens inside these
            // callbacks.
            billingClient.startConnection(new BillingClientStateListener() {
                                              @Override
                                              public void onBillingSetupFinished(BillingResult result) {
                                                  connectCount++;
                                                  // For any code other than OK, the details query and
                                                  // connectionCallback never run.
                                                  if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                      List<String> skuList = new ArrayList<>();
                                                      skuList.add("noads");
                                                      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                                      params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                                      // onConnected runs from inside this response
                                                      // whatever its code, so callers can proceed with
                                                      // noAdsDetails still null.
                                                      billingClient.querySkuDetailsAsync(params.build(),
                                                              new SkuDetailsResponseListener() {
                                                                  @Override
                                                                  public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                                      // Process the result.
                                                                      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                                                          for (SkuDetails skuDetails : skuDetailsList) {
                                                                              String sku = skuDetails.getSku();
                                                                              // This is an exact, case-sensitive match, unlike the
                                                                              // ownership checks, which ignore case.
                                                                              if ("noads".equals(sku)) {
                                                                                  noAdsDetails = skuDetails;
                                                                                  price = skuDetails.getPrice();
                                                                              }
                                                                              else if ("android.test.purchased".equals(sku)) {
                                                                                  testDetails = skuDetails;
                                                                              }
                                                                          }
                                                                      }
                                                                      if (connectionCallback != null) {
                                                                          connectionCallback.onConnected();
                                                                      }
                                                                  }
                                                              });
                                                      // The BillingClient is ready. You can query purchases here.
                                                  }
                                              }

                                              @Override
                                              public void onBillingServiceDisconnected() {
                                                  // This only counts the disconnect. The next public
                                                  // call builds and connects a fresh client through
                                                  // connect.
                                                  disconnectCount++;
                                                  // Try to restart the connection on the next request to
                                                  // Google Play by calling the startConnection() method.
                                              }
                                          }

            );
        } catch (Exception e) {
            // After two setups and one disconnect, the key reads "ntimes disconnected: 1, ntimes
            // connected: 2" with the exception message appended directly.
            FirebaseCrashlytics.getInstance().setCustomKey("exception", "ntimes disconnected: " + disconnectCount + ", ntimes connected: " + connectCount + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error in billingclient. "));
        }
    }


    /**
     * Reads the boolean "admob" from private preferences and defaults to true when it was never
     * written. Nothing in this class writes it.
     */
    public static boolean isAdsEnabled(Context context) {
        return context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getBoolean("admob", true);
    }


    /**
     * The argument is true when the "noads" product is found owned or is newly acknowledged.
     */
    public interface OwnershipCallback {
        void onOwnershipResult(boolean hasNoAd);
    }

    /**
     * Lets connect defer work until the product details response has arrived.
     */
    interface ConnectionCallback {
        void onConnected();
    }
}
