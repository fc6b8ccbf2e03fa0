// Stand-in for Google Play Billing (stubs/): receives the owned, unconsumed purchases for a
// queryPurchasesAsync call. The list is never null.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

  void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
