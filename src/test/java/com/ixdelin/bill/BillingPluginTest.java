/*
 * Drives BillingPlugin's rewarded-ad flow through a launched activity and checks which values
 * reach the registered Lua handles. Each test registers a has-ad handle and sometimes a play-ended
 * handle, then calls initBill with a token and two flags; the test names tie the second flag to
 * Vungle and the third to AppLovin. lua() settles the main looper before reading, so the answers
 * checked are the ones queued up to that point. MaxRewardedAd's fill switch is static, so the
 * tests that turn it off restore it in finally for later tests.
 */
package com.ixdelin.bill;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.applovin.mediation.ads.MaxRewardedAd;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lua.ActivityTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BillingPluginTest extends ActivityTestBase {

    @Test
    public void bothNetworksLoadThenVunglePlaysThenAppLovin() {
        launch();
        BillingPlugin.setHasBillCallback(501);
        BillingPlugin.setPlayBillEndCallback(502);
        BillingPlugin.initBill("tok", 1, 1);
        // earlier tests may leave a network reported, so each report answers; all must say "1"
        assertEquals(Set.of("1"), new HashSet<>(lua(501)));
        BillingPlugin.playBill();
        // The first play ends with one "1" on the play-ended handle.
        assertEquals(List.of("1"), lua(502));
        BillingPlugin.playBill();
        // lua() returns every value logged for the handle, so the second play adds a second "1"
        // rather than replacing the first.
        assertEquals(List.of("1", "1"), lua(502));
    }

    @Test
    public void vungleAloneAnswersAndNothingPlaysOnceSpent() {
        launch();
        BillingPlugin.setHasBillCallback(511);
        BillingPlugin.setPlayBillEndCallback(512);
        BillingPlugin.initBill("tok", 1, 0);
        assertEquals(List.of("1"), lua(511));
        BillingPlugin.playBill();
        // The single Vungle ad is spent after the first play, so this call adds nothing to handle
        // 512.
        BillingPlugin.playBill();
        assertEquals(List.of("1"), lua(512));
    }

    @Test
    public void appLovinReportsNoAdAfterThreeRetriesAndKeepsLoading() {
        MaxRewardedAd.setFill(false);
        try {
            launch();
            BillingPlugin.setHasBillCallback(521);
            BillingPlugin.initBill("tok", 0, 1);
            // Only 14 s of looper time pass here, and no has-ad answer may exist yet.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14000));
            // The log is read directly because lua() settles, and settling also runs delayed
            // tasks, which would pass the 15 s point this step checks.
            assertFalse(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().anyMatch(i -> i.msg.startsWith("call 521 ")));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
            // One more second, 15 s in total, brings the "0" no-ad answer.
            assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().anyMatch(i -> i.msg.equals("call 521 0")));
            MaxRewardedAd.setFill(true);
            // Loading keeps going after the "0", so once fill returns the has-ad handle also gets
            // "1".
            assertEquals(List.of("0", "1"), lua(521));
        } finally {
            MaxRewardedAd.setFill(true);
        }
    }

    @Test
    public void appLovinRetryThatFindsFillAnswersHasAd() {
        MaxRewardedAd.setFill(false);
        try {
            launch();
            BillingPlugin.setHasBillCallback(531);
            BillingPlugin.initBill("tok", 0, 1);
            // After 3 s without fill no answer has been sent yet, so the later successful retry
            // leaves "1" as the only value.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
            MaxRewardedAd.setFill(true);
            assertEquals(List.of("1"), lua(531));
        } finally {
            MaxRewardedAd.setFill(true);
        }
    }
}
