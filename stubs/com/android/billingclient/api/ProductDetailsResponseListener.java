// Stand-in for Google Play Billing (stubs/): receives the products the stand-in store holds for
// a queryProductDetailsAsync call. The list is never null.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

  void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
