// Stand-in for Google Play Billing (stubs/): a local store that answers unpaid. It connects at
// once, sells the products of its catalogue, and cancels every purchase unless a test said the
// next one is paid. Every listener callback is posted to the main looper, never run
// inside the call.
//
// The catalogue is the store's setting, the system property "billing.products": entries separated
// by ';', each id|title|description|price|currency, one-time in-app products. Without it the store
// starts empty.
//
// Test hooks (the app never calls them; nothing else changes this state):
//   addProduct(productId, title, description, formattedPrice, currencyCode) puts a one-time
//     in-app product into the store, replacing one with the same id.
//   setNextPurchasePaid(paid) decides how the next launchBillingFlow ends: true makes it a
//     PURCHASED purchase, false (the default) makes it USER_CANCELED. The switch applies to the
//     next purchase only; launchBillingFlow sets it back to unpaid.
// Both live in static fields, so they outlast a client and the test that set them.
//
// Owned, unconsumed purchases belong to the client instance that made them: queryPurchasesAsync
// returns them until consumeAsync removes them, and a new client starts with none.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {

  private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
  private static boolean nextPurchasePaid = false;
  private static long lastOrderNumber = 0;

  static {
    for (String entry : System.getProperty("billing.products", "").split(";")) {
      String[] fields = entry.split("\\|", -1);
      if (fields.length == 5) {
        addProduct(fields[0], fields[1], fields[2], fields[3], fields[4]);
      }
    }
  }

  private final Context context;
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
  private boolean ready = false;

  private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
    this.context = context;
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  /** Test hook: puts a one-time in-app product into the store (same id: replaced). */
  public static synchronized void addProduct(String productId, String title, String description,
      String formattedPrice, String currencyCode) {
    if (productId == null) {
      throw new IllegalArgumentException("productId is null");
    }
    products.put(productId, new ProductDetails(productId, title, description, ProductType.INAPP,
        new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, currencyCode)));
  }

  /** Test hook: true makes the next launchBillingFlow a paid purchase; it then resets to false. */
  public static synchronized void setNextPurchasePaid(boolean paid) {
    nextPurchasePaid = paid;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  public synchronized boolean isReady() {
    return ready;
  }

  public synchronized void startConnection(final BillingClientStateListener listener) {
    ready = true;
    final BillingResult result = result(BillingResponseCode.OK, "Stand-in store connected");
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onBillingSetupFinished(result);
      }
    });
  }

  public synchronized void endConnection() {
    ready = false;
  }

  public BillingResult isFeatureSupported(String feature) {
    return result(BillingResponseCode.OK, "");
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params,
      final ProductDetailsResponseListener listener) {
    final List<ProductDetails> found = new ArrayList<>();
    synchronized (BillingClient.class) {
      for (QueryProductDetailsParams.Product product : params.productList) {
        ProductDetails details = products.get(product.productId);
        if (details != null && details.getProductType().equals(product.productType)) {
          found.add(details);
        }
      }
    }
    final BillingResult result = result(BillingResponseCode.OK, "");
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onProductDetailsResponse(result, found);
      }
    });
  }

  public synchronized void queryPurchasesAsync(QueryPurchasesParams params,
      final PurchasesResponseListener listener) {
    final List<Purchase> found = new ArrayList<>();
    if (ProductType.INAPP.equals(params.productType)) {
      found.addAll(ownedPurchases.values());
    }
    final BillingResult result = result(BillingResponseCode.OK, "");
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onQueryPurchasesResponse(result, found);
      }
    });
  }

  public synchronized BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    final boolean paid;
    long orderNumber = 0;
    synchronized (BillingClient.class) {
      paid = nextPurchasePaid;
      nextPurchasePaid = false;
      if (paid) {
        orderNumber = ++lastOrderNumber;
      }
    }
    final BillingResult result;
    final List<Purchase> purchases;
    if (paid) {
      Purchase purchase = newPurchase(params, "GPA." + orderNumber);
      ownedPurchases.put(purchase.getPurchaseToken(), purchase);
      result = result(BillingResponseCode.OK, "");
      purchases = Collections.singletonList(purchase);
    } else {
      result = result(BillingResponseCode.USER_CANCELED, "Stand-in store: purchase not paid");
      purchases = null;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
      }
    });
    return result(BillingResponseCode.OK, "");
  }

  public synchronized void consumeAsync(ConsumeParams params,
      final ConsumeResponseListener listener) {
    final String token = params.getPurchaseToken();
    final BillingResult result;
    if (token != null && ownedPurchases.remove(token) != null) {
      result = result(BillingResponseCode.OK, "");
    } else {
      result = result(BillingResponseCode.ITEM_NOT_OWNED, "Stand-in store: token not owned");
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onConsumeResponse(result, token);
      }
    });
  }

  private Purchase newPurchase(BillingFlowParams params, String orderId) {
    List<String> productIds = new ArrayList<>();
    for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
      productIds.add(item.productDetails.getProductId());
    }
    long purchaseTime = System.currentTimeMillis();
    String token = UUID.randomUUID().toString();
    String packageName = context.getPackageName();
    JSONObject json = new JSONObject();
    try {
      json.put("orderId", orderId);
      json.put("packageName", orJsonNull(packageName));
      json.put("products", new JSONArray(productIds));
      json.put("purchaseTime", purchaseTime);
      json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
      json.put("purchaseToken", token);
      json.put("obfuscatedAccountId", orJsonNull(params.obfuscatedAccountId));
      json.put("obfuscatedProfileId", orJsonNull(params.obfuscatedProfileId));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return new Purchase(Purchase.PurchaseState.PURCHASED,
        Collections.unmodifiableList(productIds), purchaseTime,
        new Purchase.AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId),
        orderId, json.toString(), packageName, "stand-in-signature", token);
  }

  private static Object orJsonNull(String value) {
    return value == null ? JSONObject.NULL : value;
  }

  private static BillingResult result(int code, String message) {
    return new BillingResult(code, message);
  }

  public static final class Builder {

    private final Context context;
    private PurchasesUpdatedListener listener;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      if (context == null || listener == null) {
        throw new IllegalArgumentException("Context and PurchasesUpdatedListener are required");
      }
      return new BillingClient(context, listener);
    }
  }

  public static final class BillingResponseCode {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private BillingResponseCode() {
    }
  }

  public static final class ProductType {

    public static final String INAPP = "inapp";

    private ProductType() {
    }
  }
}
