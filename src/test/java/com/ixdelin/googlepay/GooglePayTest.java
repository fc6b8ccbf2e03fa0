/*
 * Tests GooglePayBridge against BillingClient; the tests fill its catalog with addProduct and
 * decide the next purchase's outcome with setNextPurchasePaid. connect() launches the activity,
 * registers five consecutive Lua handles and initializes the store before adding products. A
 * purchase works only after its product has been queried and settled, and playStoreInit drops that
 * cached query.
 */
package com.ixdelin.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import org.cocos2dx.lua.ActivityTestBase;
import org.json.JSONObject;
import org.junit.Test;

public class GooglePayTest extends ActivityTestBase {

    // handles: h setup, h+1 products, h+2 purchase, h+3 consume, h+4 failed
    private void connect(int h, String... products) {
        launch();
        GooglePayBridge.setSetupCompleteCallback(h);
        GooglePayBridge.setLoadProductCompleteCallback(h + 1);
        GooglePayBridge.setPurchaseCompleteCallback(h + 2);
        GooglePayBridge.setConsumeCompleteCallback(h + 3);
        GooglePayBridge.setFailedCallback(h + 4);
        GooglePayBridge.playStoreInit();
        for (String id : products) {
            BillingClient.addProduct(id, "T" + id, "D" + id, "$0.99", "USD");
        }
    }

    private static String q(String s) {
        // Every single quote becomes a double quote, so expected JSON cannot contain a literal
        // apostrophe.
        return s.replace('\'', '"');
    }

    @Test
    public void setupAndProductQuery() {
        connect(401);
        // A finished setup sends "true" to the setup handle.
        assertEquals(List.of("true"), lua(401));
        BillingClient.addProduct("gq_a", "Gems", "100 gems", "$1.99", "USD");
        BillingClient.addProduct("gq_b", "Chips", "5k chips", "2,49 €", "EUR");
        GooglePayBridge.querySkuDetails("gq_a,gq_b");
        // Each product is reported with its description, price string, id, title, "inapp" type and
        // currency code, all in one JSON array.
        assertEquals(List.of(q("[{'description':'100 gems','price':'$1.99','sku':'gq_a','title':'Gems','type':'inapp','currency':'USD'},"
                + "{'description':'5k chips','price':'2,49 €','sku':'gq_b','title':'Chips','type':'inapp','currency':'EUR'}]")), lua(402));
        GooglePayBridge.querySkuDetails("gq_x,gq_y");
        // Ids with no product go to the failed handle (h+4) as skuDetails with code 0, and the
        // products handle gets nothing.
        assertEquals(List.of(q("{'name':'skuDetails','code':0}")), lua(405));
    }

    @Test
    public void purchaseCanceledWhileUnpaidThenPaid() throws Exception {
        connect(411, "gp_p");
        GooglePayBridge.querySkuDetails("gp_p");
        settle();
        GooglePayBridge.makePurchase("gp_p", "u7", "ord7");
        // A purchase is unpaid unless setNextPurchasePaid was called, and an unpaid purchase is
        // reported as "canceled".
        assertEquals(List.of("canceled"), lua(413));
        BillingClient.setNextPurchasePaid(true);
        GooglePayBridge.makePurchase("gp_p", "u8", "ord8");
        List<String> v = lua(413);
        assertEquals(2, v.size());
        JSONObject p = new JSONObject(v.get(1));
        assertEquals("gp_p", p.getString("sku"));
        // makePurchase's third argument comes back as accountId and its second as
        // developerPayload.
        assertEquals("ord8", p.getString("accountId"));
        assertEquals("u8", p.getString("developerPayload"));
        assertTrue(p.getString("orderId").startsWith("GPA.") && !p.getString("token").isEmpty());
    }

    @Test
    public void unconsumedPurchaseReportedAgainAndConsumedOnce() throws Exception {
        connect(421, "gp_c");
        GooglePayBridge.querySkuDetails("gp_c");
        settle();
        BillingClient.setNextPurchasePaid(true);
        GooglePayBridge.makePurchase("gp_c", "u", "o");
        String bought = lua(423).get(0);
        String token = new JSONObject(bought).getString("token");
        GooglePayBridge.querySkuDetails("gp_c");
        // A purchase that has not been consumed is reported again on the next product query, so
        // the same JSON appears twice.
        assertEquals(List.of(bought, bought), lua(423));
        GooglePayBridge.consumePurchase(token);
        GooglePayBridge.consumePurchase(token);
        // Consuming a token a second time fails with code 8, which is Play Billing's
        // ITEM_NOT_OWNED.
        assertEquals(List.of("success, code=0, purchaseToken=" + token, "failed, code=8, purchaseToken=" + token), lua(424));
        GooglePayBridge.querySkuDetails("gp_c");
        // Once the purchase is consumed, the next query does not report it again, so the count
        // stays at 2.
        assertEquals(2, lua(423).size());
    }

    @Test
    public void reinitDropsCachedProducts() {
        connect(431, "gp_r");
        GooglePayBridge.querySkuDetails("gp_r");
        settle();
        GooglePayBridge.playStoreInit();
        GooglePayBridge.makePurchase("gp_r", "u", "o");
        // After the store is initialized again, the earlier query is gone and the purchase
        // produces nothing.
        assertEquals(List.of(), lua(433));
        GooglePayBridge.querySkuDetails("gp_r");
        settle();
        GooglePayBridge.makePurchase("gp_r", "u", "o");
        // Querying again restores the product, and the unpaid purchase is reported as "canceled".
        assertEquals(List.of("canceled"), lua(433));
    }
}
