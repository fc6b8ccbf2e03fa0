// Stand-in for Google Play Billing (stubs/): the response code and debug message that the
// stand-in BillingClient hands to every callback and returns from its synchronous calls.
package com.android.billingclient.api;

public final class BillingResult {

  private final int responseCode;
  private final String debugMessage;

  BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getDebugMessage() {
    return debugMessage;
  }

  @Override
  public String toString() {
    return "BillingResult{code=" + responseCode + ", msg=" + debugMessage + "}";
  }
}
