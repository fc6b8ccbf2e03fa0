/*
 * Robolectric tests of AppFlyersPlugin, run on an activity launched through ActivityTestBase and
 * checked against the strings read back with lua(handle). They cover how a launch link decides the
 * attribution source reported to Lua, the user id that is set once, event logging, invite URLs and
 * the boolean store. Some plugin state lasts across tests in the same process, so several
 * expectations look only at this test's part of it.
 */
package com.ixdelin.aflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerProperties;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lua.ActivityTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AppFlyersPluginTest extends ActivityTestBase {

    /**
     * Turns single quotes into double quotes so expected JSON can be written without escapes:
     * {'a':'b'} becomes {"a":"b"}.
     */
    private static String q(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Keeps the last n items. The start is clamped at 0, so a one-item list with n = 2 comes back
     * whole.
     */
    private static List<String> tail(List<String> v, int n) {
        return v.subList(Math.max(0, v.size() - n), v.size());
    }

    // setAppFlyerCall first replays the source left by earlier tests, so only the tail is this launch's
    @Test
    public void inviteLinkLaunchIsNonOrganicWithReferrer() {
        // The invite link carries pid=af_app_invites and af_referrer_uid=777. The expected results
        // are a Non-organic source from that media source followed by "success".
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://com.ggpoker.ixdelin/invite?pid=af_app_invites&af_referrer_uid=777")));
        AppFlyersPlugin.setAppFlyerCall(601);
        assertEquals(List.of(q("{'af_cmd':'af_source','af_status':'Non-organic','media_source':'af_app_invites','af_agency':''}"), "success"),
                tail(lua(601), 2));
        assertEquals(q("{'af_uid':'777','af_pid':'af_app_invites'}"), AppFlyersPlugin.getAFStatus());
        assertEquals(1, AppFlyersPlugin.getIsAppsFlyer());
    }

    @Test
    public void plainLaunchIsOrganic() {
        launch();
        AppFlyersPlugin.setAppFlyerCall(611);
        List<String> v = lua(611);
        assertEquals(List.of(q("{'af_cmd':'af_source','af_status':'Organic','media_source':'','af_agency':''}")), tail(v, 1));
        // A plain launch has no referrer, so no "success" reaches the handle.
        assertFalse(v.contains("success"));
    }

    @Test
    public void userIdIsSetOnceThenReported() {
        launch();
        // An earlier test in the same process may already have set AppUserId, so the expected id
        // is that one, or u1 when none was set.
        String before = AppsFlyerProperties.getInstance().getString("AppUserId");
        String kept = before == null ? "u1" : before;
        AppFlyersPlugin.setAppFlyerCall(621);
        AppFlyersPlugin.setAppFlyerUserId("u1");
        assertEquals(kept, AppsFlyerProperties.getInstance().getString("AppUserId"));
        // The second id must not overwrite the first.
        AppFlyersPlugin.setAppFlyerUserId("u2");
        assertEquals(kept, AppsFlyerProperties.getInstance().getString("AppUserId"));
        List<String> v = lua(621);
        v.removeIf(s -> s.contains("af_source"));
        // The af_source entries are removed because setAppFlyerCall reports the source. The
        // expected number of af_uid messages is 1 when this test set the id and 2 when one was
        // already set.
        assertEquals(Collections.nCopies(before == null ? 1 : 2, q("{'af_cmd':'af_uid'}")), v);
    }

    @Test
    public void eventsAreLoggedWithTheirValue() {
        launch();
        AppFlyersPlugin.reportAppFlyer("level_up");
        AppFlyersPlugin.reportAppFlyer("pay", 2.5f);
        // Events are read from the log messages under the AppsFlyerLib tag. An event sent without
        // a value is expected with the value 1.
        List<String> logs = ShadowLog.getLogsForTag("AppsFlyerLib").stream().map(i -> i.msg).collect(Collectors.toList());
        assertTrue(logs.contains("logEvent, name=level_up, values={level_up=1}"));
        assertTrue(logs.contains("logEvent, name=pay, values={pay=2.5}"));
    }

    @Test
    public void inviteUrlCarriesChannelAndReferrer() {
        launch();
        AppFlyersPlugin.createAFInviteUrl("whatsapp", "88", 641);
        List<String> v = lua(641);
        assertEquals(1, v.size());
        // The single delivered string is parsed as a URI, so the check is on its query parameters
        // rather than its exact text.
        Uri link = Uri.parse(v.get(0));
        assertEquals("whatsapp", link.getQueryParameter("af_channel"));
        assertEquals("88", link.getQueryParameter("af_referrer_uid"));
    }

    @Test
    public void boolStoreKeepsValueAndDefaultsUnknownKeys() {
        launch();
        AppFlyersPlugin.setBoolForKey("af_shown", false);
        // A stored false wins over the default of true, while a key that was never set returns the
        // default.
        assertFalse(AppFlyersPlugin.getBoolForKey("af_shown", true));
        assertTrue(AppFlyersPlugin.getBoolForKey("af_never_set", true));
    }
}
