// Stand-in for Google Play Billing (stubs/): receives the outcome of launchBillingFlow, posted to
// the main looper after the call returns.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
