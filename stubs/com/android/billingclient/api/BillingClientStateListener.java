// Stand-in for Google Play Billing (stubs/): told when the stand-in store has connected. The
// stand-in never disconnects on its own, so onBillingServiceDisconnected is never called here.
package com.android.billingclient.api;

public interface BillingClientStateListener {

  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
