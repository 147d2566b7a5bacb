// Stand-in for Google Play Billing (com.android.billingclient:billing 4.0.0), a plain billing service: no Play
// Store here, so it always answers unpaid (no purchases, no history; a billing flow ends USER_CANCELED).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
