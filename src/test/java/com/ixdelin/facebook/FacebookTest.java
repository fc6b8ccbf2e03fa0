/*
 * Runs FacebookBridge against a local HTTP server that answers in place of the Graph API.
 * startServer binds an ephemeral port and puts its address in the facebook.graph.url property;
 * serve() stores a canned status and body per path, and the handler logs each request into hits as
 * "METHOD path query". Login, invite and share calls start screens for result, which screen()
 * collects and answer() replies to. Graph replies come back off the main thread, so await() and
 * the loops poll until values or hits appear.
 */
package com.ixdelin.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lua.ActivityTestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class FacebookTest extends ActivityTestBase {
    /**
     * Token "t" for user "9" expiring at Date(5000); the login JSON shows these as token, fbId and
     * exptime 5000.
     */
    private static final AccessToken TOKEN = new AccessToken("t", "9", new Date(5000));
    /**
     * A Graph error body whose message "x" is the only text the login test expects to reach Lua.
     */
    private static final String ERR = "{\"error\":{\"message\":\"x\"}}";
    /**
     * Keyed by request path, each value is {Integer status, byte[] body}; it is concurrent because
     * the server thread reads it while the test thread writes it.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Clears login state left over from an earlier test, because a current token makes
        // loginFacebook skip the login screen.
        LoginManager.getInstance().logOut();
        // Port 0 lets the system choose a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + x.getRequestURI().getQuery());
            // Unknown paths get 404 with a one-byte body, because HttpServer treats a response
            // length of 0 as chunked.
            Object[] r = routes.getOrDefault(x.getRequestURI().getPath(), new Object[] {404, new byte[1]});
            byte[] body = (byte[]) r[1];
            x.sendResponseHeaders((Integer) r[0], body.length);
            x.getResponseBody().write(body);
            // Closing ends the exchange; without it the client would keep waiting for the response
            // to finish.
            x.close();
        });
        server.start();
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Removes the property and the current token so the next test starts logged out and
        // without this server's address.
        System.clearProperty("facebook.graph.url");
        AccessToken.setCurrentAccessToken(null);
    }

    private void serve(String path, int code, String body) {
        routes.put(path, new Object[] {code, body.getBytes()});
    }

    /** The last screen started for a result since the previous call, or null. */
    private Intent screen() {
        settle();
        IntentForResult last = null, next;
        // Draining every pending screen means the next call sees only screens started after this
        // one.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            last = next;
        }
        return last == null ? null : last.intent;
    }

    private Intent answer(int code, Intent data) {
        // A screen must have been started before this, otherwise receiveResult gets a null intent.
        Intent s = screen();
        shadowOf(activity).receiveResult(s, code, data);
        return s;
    }

    private static Intent extra(String key, String value) {
        return new Intent().putExtra(key, value);
    }

    private static List<String> await(int handle, int n) {
        List<String> v = lua(handle);
        // Each lua() call settles the looper, giving up to 41 reads; if fewer than n values
        // arrive, the shorter list is returned and the caller's assertion fails on it.
        for (int i = 0; i < 40 && v.size() < n; i++) {
            v = lua(handle);
        }
        return v;
    }

    private static void png(OutputStream out) {
        // A 2x2 ARGB bitmap; PNG is lossless, so the quality of 100 has no effect.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    @Test
    public void loginAnswerFetchesMeAndSendsToken() {
        launch();
        serve("/me", 200, "{\"id\":\"9\"}");
        FacebookBridge.setLoginCallback(101);
        FacebookBridge.loginFacebook();
        // The result extras play the part of the login screen's reply, and the expected JSON
        // combines them with the /me response.
        Intent s = answer(RESULT_OK, extra("token", "t").putExtra("user_id", "9").putExtra("expires", 5000L));
        assertEquals("com.facebook.stub.LOGIN", s.getAction());
        assertEquals(asList("{\"exptime\":5000,\"token\":\"t\",\"fbId\":\"9\"}"), await(101, 1));
        // Exactly one request reaches the server: GET /me carrying the new token.
        assertEquals(asList("GET /me access_token=t"), hits);
    }

    @Test
    public void loginCancelErrorCurrentTokenAndLogout() {
        launch();
        serve("/me", 200, "{}");
        FacebookBridge.setLoginCallback(102);
        FacebookBridge.loginFacebook();
        answer(RESULT_CANCELED, null);
        FacebookBridge.loginFacebook();
        answer(RESULT_OK, extra("error", "e"));
        // A canceled screen gives "canceled", and an OK result carrying an error extra gives
        // "error".
        assertEquals(asList("canceled", "error"), lua(102));
        AccessToken.setCurrentAccessToken(TOKEN);
        FacebookBridge.loginFacebook();
        // With a current token no login screen is started, and the token's JSON becomes the
        // handle's third value.
        assertNull(screen());
        assertEquals("{\"exptime\":5000,\"token\":\"t\",\"fbId\":\"9\"}", await(102, 3).get(2));
        FacebookBridge.logoutFacebook();
        settle();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginGraphErrorSendsItsMessageOnly() {
        launch();
        serve("/me", 400, ERR);
        AccessToken.setCurrentAccessToken(TOKEN);
        FacebookBridge.setLoginCallback(103);
        FacebookBridge.loginFacebook();
        assertEquals(asList("x"), await(103, 1));
        // Reading again after await shows that nothing beyond the single message arrived, and hits
        // shows that no request was retried.
        assertEquals(asList("x"), lua(103));
        assertEquals(1, hits.size());
    }

    @Test
    public void inviteFriendsListReachesLuaWithLimit() {
        launch();
        AccessToken.setCurrentAccessToken(TOKEN);
        serve("/me/invitable_friends", 200,
                "{\"data\":[{\"id\":\"1\",\"name\":\"A\",\"picture\":{\"data\":{\"url\":\"u\"}}}]}");
        FacebookBridge.setInviteFriendCallback(201);
        FacebookBridge.getInviteFriends("5");
        assertEquals(asList("[{\"id\":\"1\",\"name\":\"A\",\"url\":\"u\"}]"), await(201, 1));
        // The limit string is passed on as the limit query parameter after the token.
        assertEquals(asList("GET /me/invitable_friends access_token=t&limit=5"), hits);
    }

    @Test
    public void inviteFriendsWithoutLimitAndGraphError() {
        launch();
        AccessToken.setCurrentAccessToken(TOKEN);
        serve("/me/invitable_friends", 400, ERR);
        FacebookBridge.setInviteFriendCallback(202);
        FacebookBridge.getInviteFriends("");
        assertEquals(asList("failed"), await(202, 1));
        // An empty limit leaves out the limit parameter, and a Graph error gives only "failed".
        assertEquals(asList("GET /me/invitable_friends access_token=t"), hits);
    }

    @Test
    public void sendInviteGivesRecipients() {
        launch();
        FacebookBridge.setSendInviteCallback(301);
        FacebookBridge.sendInviteFriends();
        // The comma-separated "to" extra reaches Lua as it stands.
        Intent s = answer(RESULT_OK, extra("to", "11,22").putExtra("request_id", "r"));
        assertEquals("com.facebook.stub.GAME_REQUEST", s.getAction());
        assertEquals(asList("11,22"), lua(301));
    }

    @Test
    public void sendInviteWithoutRecipientsOrCanceled() {
        launch();
        FacebookBridge.setSendInviteCallback(302);
        FacebookBridge.sendInviteFriends();
        // An OK result without recipients gives "failed", and a cancel gives "canceled".
        answer(RESULT_OK, extra("request_id", "r"));
        FacebookBridge.sendInviteFriends();
        answer(RESULT_CANCELED, null);
        assertEquals(asList("failed", "canceled"), lua(302));
    }

    @Test
    public void shareFeedSharesLink() {
        launch();
        FacebookBridge.setShareFeedCallback(401);
        FacebookBridge.shareFeed("https://x.test/a", false);
        Intent s = answer(RESULT_OK, extra("post_id", "p"));
        assertEquals("com.facebook.stub.SHARE", s.getAction());
        assertEquals("https://x.test/a", s.getStringExtra("link"));
        assertEquals(asList("success"), lua(401));
    }

    @Test
    public void shareFeedCancelErrorAndLocalPhoto() throws Exception {
        launch();
        FacebookBridge.setShareFeedCallback(402);
        FacebookBridge.shareFeed("https://x.test/a", false);
        answer(RESULT_CANCELED, null);
        FacebookBridge.shareFeed("https://x.test/a", false);
        answer(RESULT_OK, extra("error", "e"));
        // For sharing, an error extra gives "failed", whereas login reports "error".
        assertEquals(asList("canceled", "failed"), lua(402));
        File f = new File(activity.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            png(out);
        }
        // With the flag set to true, the argument is treated as a local file, so the screen has no
        // link and instead one photo with a bitmap.
        FacebookBridge.shareFeed(f.getPath(), true);
        Intent s = screen();
        assertNull(s.getStringExtra("link"));
        assertEquals(1, s.getIntExtra("photo_count", 0));
        assertTrue(s.getBooleanExtra("has_bitmap", false));
    }

    @Test
    public void sharePhotoDownloadsAndShares() {
        launch();
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        png(img);
        routes.put("/img.png", new Object[] {200, img.toByteArray()});
        FacebookBridge.setSharePhotoCallback(501);
        String url = System.getProperty("facebook.graph.url") + "/img.png";
        FacebookBridge.sharePhoto(url);
        Intent s = null;
        // The image is downloaded off the main thread, so the share screen may appear only after
        // several settles.
        for (int i = 0; i < 40 && s == null; i++) {
            s = screen();
        }
        assertTrue(s.getBooleanExtra("has_bitmap", false));
        assertEquals(1, s.getIntExtra("photo_count", 0));
        shadowOf(activity).receiveResult(s, RESULT_OK, extra("post_id", "p"));
        assertEquals(asList("success"), lua(501));
        // The URL has no query, and URI.getQuery returns null, which is logged as "null".
        assertEquals(asList("GET /img.png null"), hits);
        // the same URL again shares the kept bitmap, still whole
        FacebookBridge.sharePhoto(url);
        assertTrue(screen().getBooleanExtra("has_bitmap", false));
        // No second request was made for the repeated URL.
        assertEquals(1, hits.size());
    }

    @Test
    public void getRequestIdThenDeleteIt() {
        launch();
        AccessToken.setCurrentAccessToken(TOKEN);
        serve("/me/apprequests", 200, "{\"data\":[{\"id\":\"r1\",\"data\":\"d\"},{\"id\":\"r2\"}]}");
        FacebookBridge.setGetRequestIdCallback(601);
        FacebookBridge.getRequestId();
        // Only the first request, which carries data, is reported, and its id and data are renamed
        // requestId and requestData.
        assertEquals(asList("{\"requestId\":\"r1\",\"requestData\":\"d\"}"), await(601, 1));
        FacebookBridge.deleteRequestId("r1");
        // Deleting sends nothing to Lua, so the loop settles until the server has logged the
        // DELETE.
        for (int i = 0; i < 40 && hits.size() < 2; i++) {
            settle();
        }
        assertEquals(asList("GET /me/apprequests access_token=t", "DELETE /r1 access_token=t"), hits);
    }

    @Test
    public void getRequestIdWithoutTokenOrRequests() {
        launch();
        serve("/me/apprequests", 200, "{\"data\":[]}");
        FacebookBridge.setGetRequestIdCallback(602);
        FacebookBridge.getRequestId();
        assertEquals(asList("failed"), lua(602));
        // Without a token the answer is "failed" at once and no request is sent.
        assertTrue(hits.isEmpty());
        AccessToken.setCurrentAccessToken(TOKEN);
        FacebookBridge.getRequestId();
        // With a token but an empty data list, the answer is "{}".
        assertEquals(asList("failed", "{}"), await(602, 2));
    }
}
