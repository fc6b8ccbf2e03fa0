/*
 * Connects the game's Lua layer to Google Play Billing, with results sent back through static
 * GooglePayBridge callbacks as plain strings or JSON. playStoreInit builds the BillingClient and
 * connects, retrying a limited number of times on setup errors or disconnects. querySkuDetails
 * caches product details in skuDetailMap, and makePurchase can only launch a flow for a product
 * already in that cache. Purchases from the flow and from the owned-purchase query both pass
 * through handleOnePurchases, whose JSON carries the token that consumePurchase later takes.
 */
package com.ixdelin.googlepay;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lua.IxdeLinActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayClient implements PurchasesUpdatedListener, BillingClientStateListener,
    ConsumeResponseListener {

  private static final String TAG = "GooglePayClient";
  /**
   * Set by playStoreInit, which has to run before querySkuDetails or consumePurchase because they
   * call this client directly.
   */
  private BillingClient billingClient;
  /**
   * Reconnect attempts left, shared by setup errors and disconnects. It starts at 2, each retry
   * takes one, and a successful setup or a new playStoreInit restores it. Example: three failed
   * setups in a row give two retries, then one "link" failure callback.
   */
  private int retryLimit = 2;
  private boolean isConnected = false;
  /**
   * Keeps initConnect from starting a second connection while one is pending; both connection
   * callbacks clear it before retrying, so the retry is not ignored.
   */
  private boolean isConnecting = false;
  /**
   * Maps product id to details. Only the product-details callback fills it, and makePurchase reads
   * it.
   */
  private Map<String, ProductDetails> skuDetailMap = new HashMap<>();

  public void onCreate() {
  }

  public void playStoreInit() {
    // Clearing the cache means products must be queried again after a re-init before makePurchase
    // can find them.
    skuDetailMap.clear();
    retryLimit = 2;
    // Purchase results for flows started by this client arrive in onPurchasesUpdated on this
    // object.
    billingClient = BillingClient.newBuilder(IxdeLinActivity.getContext())
        .setListener(this)
        .enablePendingPurchases()
        .build();
    initConnect();
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult,
      List<Purchase> list) {
    if (billingResult == null) {
      Log.wtf(TAG, "onPurchasesUpdated, billingResult is null");
      GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("failed");
      return;
    }

    Log.d(TAG, "onPurchasesUpdated, code=" + billingResult.getResponseCode() + ", msg="
        + billingResult.getDebugMessage());

    // ITEM_ALREADY_OWNED is treated like OK, so owned items in the list are also forwarded as
    // completed purchases.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // A success code that carries no purchases is reported to Lua as the plain string failed.
      if (list == null || list.size() == 0) {
        Log.d(TAG, "onPurchasesUpdated is OK, list is null");
        GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("failed");
        return;
      }
      for (Purchase purchase : list) {
        handleOnePurchases(purchase);
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Cancellation gets its own string, canceled, so Lua can tell it apart from errors.
      Log.wtf(TAG, "onPurchasesUpdated, user canceled");
      GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("canceled");

    } else {
      Log.d(TAG, "onQueryPurchases, billingResult");
      // Every other code goes to the shared failure callback as a JSON object with name "doPay"
      // and the response code.
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("name", "doPay");
        jsonObject.put("code", billingResult.getResponseCode());
      } catch (JSONException e) {

      }
      GooglePayBridge.callLuaFailedCallbackMethod(jsonObject.toString());
    }

  }

  private void initConnect() {
    // A connection already in progress is left alone, because its callback will report the
    // outcome.
    if (isConnecting) {
      Log.d(TAG, "initConnect, 正在链接中");
      return;
    }
    boolean isReady = billingClient.isReady();
    // On a ready client this is a no-op, so calling it after a successful setup starts nothing.
    if (!isReady) {
      Log.d(TAG, "BillingClient start connection");
      isConnecting = true;
      billingClient.startConnection(this);
    }
  }

  // 初始化结束回调，判断初始化状态
  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    Log.d(TAG, "onBillingSetupFinished, code=" + billingResult.getResponseCode() + ", msg="
        + billingResult.getDebugMessage());
    isConnecting = false;
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      isConnected = true;
      // A successful setup refills the retries, so later disconnects again get two attempts.
      retryLimit = 2;
      GooglePayBridge.callLuaSetupCompleteCallbackMethod(true);

    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
      // BILLING_UNAVAILABLE is not retried: Lua is told right away that setup failed.
      isConnected = false;
      GooglePayBridge.callLuaSetupCompleteCallbackMethod(false);
    } else {
      // Other codes retry through initConnect. Once the budget is spent, Lua gets a failure object
      // with name "link" and the response code.
      if (retryLimit > 0) {
        retryLimit--;
        initConnect();
      } else {
        isConnected = false;
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("name", "link");
          jsonObject.put("code", billingResult.getResponseCode());
        } catch (JSONException e) {

        }
        GooglePayBridge.callLuaFailedCallbackMethod(jsonObject.toString());
      }
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    Log.e(TAG, "onBillingServiceDisconnected, 我靠，链接失败了， retryLimit=" + retryLimit);
    isConnecting = false;
    // Uses the same retry budget as setup errors. When it is spent, the "link" failure carries
    // code 0 because no BillingResult exists here.
    if (retryLimit > 0) {
      retryLimit--;
      initConnect();
    } else {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("name", "link");
        jsonObject.put("code", 0);
      } catch (JSONException e) {
      }
      GooglePayBridge.callLuaFailedCallbackMethod(jsonObject.toString());
    }
  }

  /**
   * Starts two independent async requests, one for product details and one for owned one-time
   * purchases. Their callbacks can reach Lua in either order.
   */
  public void querySkuDetails(String[] skuList) {
    Log.d(TAG, "querySkuDetails, isFeatureSupported=" + billingClient
        .isFeatureSupported("bbb"));
    onQuerySkuDetails(skuList);
    onQueryPurchases();

  }

  private void onQuerySkuDetails(String[] skus) {
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    // Every id is requested as a one-time INAPP product.
    for (String sku : skus) {
      QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
          .setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build();
      productList.add(product);
    }

    final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
        .setProductList(productList).build();

    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
        new ProductDetailsResponseListener() {
          @Override
          public void onProductDetailsResponse(BillingResult billingResult,
              List<ProductDetails> list) {

            Log.d(TAG, "queryProductDetailsAsync, 商品获取, code=" + billingResult.getResponseCode()
                + ", list.size=" + list.size());
            // Each product is cached for makePurchase and added to a JSON array of objects with
            // description, price, sku, title, type and currency, which is then sent to Lua.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              if (null != list && list.size() > 0) {
                JSONArray arr = new JSONArray();
                for (ProductDetails detail : list) {
                  if (detail != null) {
                    skuDetailMap.put(detail.getProductId(), detail);
                    Log.d(TAG,
                        "queryProductDetailsAsync, id=" + detail.getProductId() + ", price=" + detail
                            .getOneTimePurchaseOfferDetails().getFormattedPrice() + ", type="
                            + detail.getProductType() + ", currency=" + detail
                            .getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    JSONObject jsonObject = new JSONObject();

                    try {
                      jsonObject.put("description", detail.getDescription());
                      // price is the store-formatted display string, and currency is the ISO 4217
                      // code from the same one-time offer.
                      jsonObject.put("price", detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                      jsonObject.put("sku", detail.getProductId());
                      jsonObject.put("title", detail.getTitle());
                      jsonObject.put("type", detail.getProductType());
                      jsonObject.put("currency", detail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                      arr.put(jsonObject);
                    } catch (JSONException e) {
                      Log.e(TAG, e.getMessage());
                    }

                  }

                }

                String skuArray = arr.toString();
                Log.d(TAG, "onSkuDetailsResponse, 最新商品信息, skuArray=" + skuArray);
                GooglePayBridge.callLuaLoadProductCompleteCallbackMethod(skuArray);
              } else {
                // An OK response with no products is reported as a skuDetails failure, so its code
                // is 0, the OK value.
                JSONObject jsonObject = new JSONObject();
                try {
                  jsonObject.put("name", "skuDetails");
                  jsonObject.put("code", billingResult.getResponseCode());
                } catch (JSONException e) {

                }
                GooglePayBridge.callLuaFailedCallbackMethod(jsonObject.toString());
              }

            } else {
              // Error codes from the query use the same skuDetails failure shape.
              JSONObject jsonObject = new JSONObject();
              try {
                jsonObject.put("name", "skuDetails");
                jsonObject.put("code", billingResult.getResponseCode());
              } catch (JSONException e) {

              }
              GooglePayBridge.callLuaFailedCallbackMethod(jsonObject.toString());
            }
          }
        });
  }

  private void onQueryPurchases() {
    boolean isReady = billingClient.isReady();

    // Readiness is only logged here; the query below is issued either way.
    if (!isReady) {
      Log.e(TAG, "onQueryPurchases, BillingClient is not ready");
    }

    final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP).build();
    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult,
          List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

          // Owned purchases found by the query go through the same handler as new ones, so Lua
          // gets them as completed purchases and can consume them.
          if (null != list & list.size() > 0) {
            for (Purchase purchase : list) {
              handleOnePurchases(purchase);
            }
          }
        }
      }
    });
  }

  /**
   * Works only for a product cached by an earlier querySkuDetails. Without cached details nothing
   * is launched and Lua gets no callback.
   */
  public void makePurchase(String skuId, String uid, String orderId) {
    ProductDetails details = skuDetailMap.get(skuId);
    Log.d(TAG, "makePurchase, sku=:" + skuId + ", details is null=" + (details != null));
    if (details != null) {

      ImmutableList productDetailsParamsList =
          ImmutableList.of(
              BillingFlowParams.ProductDetailsParams.newBuilder()
                  // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                  .setProductDetails(details)
                  .build()
          );

      BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(productDetailsParamsList)
          .setObfuscatedAccountId(orderId)
          .setObfuscatedProfileId(uid)
          .build();

      // The returned result is only logged; the purchase itself is reported through
      // onPurchasesUpdated.
      BillingResult billingResult = billingClient.launchBillingFlow(IxdeLinActivity.getContext(),
          billingFlowParams);
      Log.d(TAG,
          "makePurchase, code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage());
    }
  }

  private void handleOnePurchases(Purchase purchase) {
    Log.d(TAG, "handleOnePurchases, purchaseState=" + purchase.getPurchaseState());
    Log.d(TAG, "handleOnePurchases, products=" + purchase.getProducts().toString());
    // Only PURCHASED purchases are forwarded. Other states, such as pending, produce no callback
    // here.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("purchaseTime", purchase.getPurchaseTime());
        jsonObject.put("accountId", purchase.getAccountIdentifiers().getObfuscatedAccountId());
        jsonObject.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        jsonObject.put("orderId", purchase.getOrderId());
        jsonObject.put("originalJson", purchase.getOriginalJson());
        jsonObject.put("packageName", purchase.getPackageName());
        jsonObject.put("signature", purchase.getSignature());

        // Each product overwrites the sku key, so with several products only the last one is sent.
        for (String product : purchase.getProducts()) {
          jsonObject.put("sku", product);
        }

        // Lua must pass this token to consumePurchase to finish the purchase.
        jsonObject.put("token", purchase.getPurchaseToken());
        jsonObject.put("purchaseState", purchase.getPurchaseState());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      Log.d(TAG, jsonObject.toString());

      GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(jsonObject.toString());
    }
  }

  /**
   * Consuming the purchase by its token lets the one-time item be bought again. The result arrives
   * in onConsumeResponse on this object.
   */
  public void consumePurchase(String purchaseToken) {
    Log.d(TAG, "consumePurchase, purchaseToken=" + purchaseToken);
    ConsumeParams consumeParams =
        ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
    billingClient.consumeAsync(consumeParams, this);
  }

  @Override
  public void onConsumeResponse(BillingResult billingResult,
      String purchaseToken) {
    Log.d(TAG,
        "onConsumeResponse, code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage() + ", purchaseToken="
            + purchaseToken);
    // Lua receives a plain string that starts with success or failed and then gives the code and
    // token. It is not JSON.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      GooglePayBridge.callLuaConsumeCompleteCallbackMethod(
          "success, code=" + billingResult.getResponseCode() + ", purchaseToken=" + purchaseToken);
    } else {
      GooglePayBridge.callLuaConsumeCompleteCallbackMethod(
          "failed, code=" + billingResult.getResponseCode() + ", purchaseToken=" + purchaseToken);
    }
  }

  /**
   * Ends the connection only when a ready client exists. The client and the cache stay as they
   * are, and playStoreInit builds a new client.
   */
  public void destroy() {
    Log.d(TAG, "destroy");
    if (null != billingClient && billingClient.isReady()) {
      billingClient.endConnection();
    }
  }

}
