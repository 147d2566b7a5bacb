/*
 * A Robolectric shadow of BillingClient makes the app see the "noads" product as already owned.
 * While the static paid flag is true, queryPurchases builds one acknowledged purchase and
 * launchBillingFlow reports ITEM_ALREADY_OWNED through the client's own listener. While the flag
 * is false, both calls run the real BillingClient code through a direct reflector. Because paid is
 * static, a value set by one test stays in force for later tests in the same JVM until it is set
 * again.
 */
package net.valbenor.sounds;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Test only: makes the billing stand-in (which always answers unpaid) report the "noads" product as bought
 * and acknowledged, while paid is true. Use with @Config(shadows = PaidBilling.class, instrumentedPackages =
 * PaidBilling.PACKAGE).
 */
@Implements(BillingClient.class)
public class PaidBilling {
    /**
     * Goes in instrumentedPackages so Robolectric instruments the billing library's classes;
     * without that the shadow methods below are never reached.
     */
    public static final String PACKAGE = "com.android.billingclient";

    /** While false, the stand-in answers as it does (unpaid). */
    public static boolean paid = true;

    @ForType(BillingClient.class)
    interface BillingClientReflector {
        @Direct
        Purchase.PurchasesResult queryPurchases(String skuType);

        @Direct
        BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);
    }

    /**
     * Robolectric injects the BillingClient instance that this shadow wraps.
     */
    @RealObject
    private BillingClient realClient;

    @Implementation
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!paid) return reflector(BillingClientReflector.class, realClient).queryPurchases(skuType);
        List<Purchase> purchases = new ArrayList<>();
        try {
            // purchaseState 0 plus acknowledged true describe a finished, acknowledged purchase;
            // the second argument is the signature, left empty.
            purchases.add(new Purchase(new JSONObject().put("productId", "noads").put("purchaseToken", "paid-noads")
                    .put("purchaseState", 0).put("acknowledged", true).toString(), ""));
        } catch (JSONException e) {
            // JSONObject.put throws a checked JSONException, so it is wrapped here to keep the
            // method signature of queryPurchases.
            throw new IllegalStateException(e);
        }
        return new Purchase.PurchasesResult(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
    }

    @Implementation
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) return reflector(BillingClientReflector.class, realClient).launchBillingFlow(activity, params);
        // Reads the library's private field by name, so a renamed field in the billing library
        // would make this return nothing useful.
        final PurchasesUpdatedListener listener = ReflectionHelpers.getField(realClient, "purchasesUpdatedListener");
        // Posted to the main looper, so the listener runs only after launchBillingFlow has
        // returned and the test idles the looper, as an asynchronous purchase result would. The
        // purchase list passed is null.
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null));
        // OK tells the caller that the flow was launched; the real outcome arrives only through
        // the posted callback.
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }
}
