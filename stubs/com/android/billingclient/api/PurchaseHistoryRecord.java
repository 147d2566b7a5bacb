// Stand-in for Google Play Billing (com.android.billingclient:billing 4.0.0), a plain billing service: no Play
// Store here, so it always answers unpaid (no purchases, no history; a billing flow ends USER_CANCELED).
// PurchaseHistoryRecord: the most recent purchase of a product, as the store reports it in JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PurchaseHistoryRecord {
    private final JSONObject parsedJson;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        if (parsedJson.has("productId")) {
            skus.add(parsedJson.optString("productId"));
        }
        return skus;
    }
}
