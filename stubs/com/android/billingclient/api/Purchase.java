// Stand-in for Google Play Billing (stubs/): a purchase made in the stand-in store. It exists
// only after a test switched the store to paid (BillingClient.setNextPurchasePaid) and a billing
// flow was launched; it is always PURCHASED.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

  private final int purchaseState;
  private final List<String> products;
  private final long purchaseTime;
  private final AccountIdentifiers accountIdentifiers;
  private final String orderId;
  private final String originalJson;
  private final String packageName;
  private final String signature;
  private final String purchaseToken;

  Purchase(int purchaseState, List<String> products, long purchaseTime,
      AccountIdentifiers accountIdentifiers, String orderId, String originalJson,
      String packageName, String signature, String purchaseToken) {
    this.purchaseState = purchaseState;
    this.products = products;
    this.purchaseTime = purchaseTime;
    this.accountIdentifiers = accountIdentifiers;
    this.orderId = orderId;
    this.originalJson = originalJson;
    this.packageName = packageName;
    this.signature = signature;
    this.purchaseToken = purchaseToken;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public List<String> getProducts() {
    return products;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }

  public AccountIdentifiers getAccountIdentifiers() {
    return accountIdentifiers;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getSignature() {
    return signature;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public static final class PurchaseState {

    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {
    }
  }

  public static final class AccountIdentifiers {

    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
      this.obfuscatedAccountId = obfuscatedAccountId;
      this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() {
      return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
      return obfuscatedProfileId;
    }
  }
}
