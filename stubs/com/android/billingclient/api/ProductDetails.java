// Stand-in for Google Play Billing (stubs/): one product held by the stand-in store, created
// only by the test hook BillingClient.addProduct. Every product is a one-time in-app product.
package com.android.billingclient.api;

public final class ProductDetails {

  private final String productId;
  private final String title;
  private final String description;
  private final String productType;
  private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

  ProductDetails(String productId, String title, String description, String productType,
      OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
    this.productId = productId;
    this.title = title;
    this.description = description;
    this.productType = productType;
    this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
  }

  public String getProductId() {
    return productId;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getProductType() {
    return productType;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return oneTimePurchaseOfferDetails;
  }

  public static final class OneTimePurchaseOfferDetails {

    private final String formattedPrice;
    private final String priceCurrencyCode;

    OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
      this.formattedPrice = formattedPrice;
      this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }
  }
}
