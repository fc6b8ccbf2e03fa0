// Stand-in for Google Play Billing (stubs/): receives the result of consumeAsync together with
// the token that was asked for.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
