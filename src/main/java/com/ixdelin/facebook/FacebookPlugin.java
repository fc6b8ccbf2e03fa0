/*
 * Connects a Cocos2d-x Lua game to the Facebook Android SDK for login, user info, invitable
 * friends, link and photo sharing, game requests and app requests. Results go back to Lua through
 * FacebookBridge callbacks, each with a status word or a JSON string plus a boolean. onCreate must
 * run first, because it creates the callbackManager that onActivityResult and every dialog
 * registration use. Login goes from fbLogin to either the SDK login screen or fetchUserInfo
 * directly. A thrown error in fetchUserInfo counts toward a retry limit, and reLogin calls fbLogin
 * again after a delay. pendingAction survives activity recreation through the saved-instance
 * Bundle, and the last shared bitmap and URL are cached between sharePhoto calls.
 */
package com.ixdelin.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.ixdelin.common.Cocos2dxActivityUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lua.IxdeLinActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the login retry state, the share-photo cache and the shared SDK callback manager for one
 * activity's Facebook features.
 */
public class FacebookPlugin {
    private static final String TAG = "FacebookPlugin";

    /**
     * One-shot timer used by reLogin for a delayed retry; cancelTimer and fetchUserInfo clear it
     * so an old retry cannot fire later.
     */
    private Timer loginTimer = null;
    /**
     * Counts thrown errors in fetchUserInfo; it is set to zero only by the constructor and
     * resetLoginCount, so the retry budget carries across logins until reset.
     */
    private int curLoginCount = 0;
    /**
     * Retry limit. Starting from 0, errors one and two (count 1 and 2, both below 3) schedule
     * reLogin, and the third error (count 3) reports "failed" to Lua.
     */
    private int loginCount = 3;
    /**
     * Delay in milliseconds before reLogin calls fbLogin again; 5000 means five seconds.
     */
    private int loginTimeout = 5000;
    /**
     * Last bitmap shown by postFB; sharePhoto reuses it instead of downloading again, and postFB
     * recycles it when a different bitmap replaces it.
     */
    private Bitmap sharePhotoBmp = null;
    private String sharePhotoUrl = "";
    /**
     * Created lazily in postFB and then reused, so its share callback is registered only once.
     */
    private ShareDialog sharePhotoDialog = null;

    /**
     * Stays null until onCreate runs with a non-null activity; onActivityResult and every
     * registerCallback call dereference it.
     */
    private CallbackManager callbackManager = null;
    /**
     * Saved by enum name in onSaveInstanceState and restored in onCreate; login cancel and
     * authorization errors reset it to NONE.
     */
    private PendingAction pendingAction = PendingAction.NONE;

    private enum PendingAction {
        NONE,
        LOGIN,
        INVITE,
        GET_REQUEST_ID,
        INVITABLE_FRIENDS,
        SHARE_FEED
    }

    private final String PENDING_ACTION_BUNDLE_KEY = "com.ggpoker.ixdelin:PendingAction";

    public FacebookPlugin() {
        curLoginCount = 0;
    }

    /**
     * Initializes the SDK and registers the login callback. A null activity returns before
     * anything is set up, which leaves callbackManager null.
     */
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        if (activity == null) {
            return;
        }

        FacebookSdk.sdkInitialize(activity);
        callbackManager = CallbackManager.Factory.create();
        // Login success with a token goes on to fetchUserInfo. Cancel and error report "canceled"
        // or "error" to Lua straight away.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "Login success, accessToken:" + loginResult.getAccessToken());
                    AccessToken accessToken = loginResult.getAccessToken();
                    if (accessToken != null) {
                        fetchUserInfo(accessToken);
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Login Cancel!");
                    if (pendingAction != PendingAction.NONE) {
                        pendingAction = PendingAction.NONE;
                    }

                    FacebookBridge.callLuaLogin("canceled", false);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "Login Error! " + error.toString());
                    // Only authorization failures clear pendingAction; other SDK errors leave it
                    // as it was but still report "error".
                    if (pendingAction != PendingAction.NONE
                        && (error instanceof FacebookAuthorizationException)) {
                        pendingAction = PendingAction.NONE;
                    }

                    FacebookBridge.callLuaLogin("error", false);
                }
            }
        );

        // Asks the SDK for deferred app link data; the completion handler does nothing with the
        // result.
        AppLinkData.fetchDeferredAppLinkData(activity,
            new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                }
            }
        );

        // The saved string must be the name of a PendingAction constant, because valueOf throws
        // for an unknown name or null.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }

        // Forces these classes to load and initialize on the thread running onCreate; a class that
        // cannot be found only prints a stack trace.
        String[] classNames = new String[] { "android.os.AsyncTask",  "com.facebook.GraphRequestAsyncTask" };
        for (String cls : classNames) {
            try {
                Class.forName(cls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes activity results to the SDK so that the login, share and game-request callbacks
     * registered on callbackManager fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle bundle) {
        if (bundle != null && pendingAction != null) {
            bundle.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
        }
    }

    /**
     * Replaces any existing timer, then schedules a single fbLogin after loginTimeout. The timer
     * task cancels its own timer so the timer thread ends, and posts the login to the UI thread.
     */
    public void reLogin() {
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }

        loginTimer = new Timer();
        loginTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loginTimer.cancel();
                Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        fbLogin();
                    }
                });
            }
        }, loginTimeout);
    }

    public void resetLoginCount() {
        curLoginCount = 0;
    }

    public void cancelTimer() {
        if (loginTimer != null) {
            loginTimer.cancel();
        }
        loginTimer = null;
    }

    /**
     * An existing token skips the login screen and goes straight to fetchUserInfo. Otherwise the
     * SDK login asks for public_profile and user_friends, and its result arrives through
     * onActivityResult to the callback registered in onCreate.
     */
    public void fbLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "fbLogin, accessToken:" + accessToken);
        if (accessToken == null) {
            LoginManager.getInstance().logInWithReadPermissions(IxdeLinActivity.getContext(),
                Arrays.asList("public_profile", "user_friends"));
        } else {
            fetchUserInfo(accessToken);
        }
    }

    public void fbLogout() {
        Log.d(TAG, "fbLogout");
        LoginManager.getInstance().logOut();
    }

    /**
     * Without a current token nothing happens and Lua receives no callback. With a token, it
     * requests me/invitable_friends asynchronously and reports the list or "failed".
     */
    public void getFriends(String limit) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Log.d(TAG, "getFriends, limit:" + limit);
            pendingAction = PendingAction.INVITABLE_FRIENDS;
            GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "me/invitable_friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            Log.e(TAG, "getFriends Error!! " + response.getError().getErrorMessage());
                            FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                        } else {
                            try {
                                // Besides the SDK error check, the HTTP status must be 200; any
                                // other code reports "failed".
                                HttpURLConnection connection = response.getConnection();
                                int code = connection.getResponseCode();
                                if (code == HttpURLConnection.HTTP_OK) {
                                    String rawStr = response.getRawResponse();
                                    try {
                                        // Turns each entry into {id, name, url}. For example, an
                                        // entry
                                        // {"id":"7","name":"a","picture":{"data":{"url":"u"}}}
                                        // becomes {"id":"7","name":"a","url":"u"}.
                                        JSONArray jaData = new JSONObject(rawStr).getJSONArray("data");
                                        JSONObject jsData, jsPicData, jsPicDataItem;
                                        JSONArray jaFriend = new JSONArray();
                                        JSONObject jsFriendItem;
                                        int len = jaData.length();
                                        for (int i = 0; i < len; i++) {
                                            jsData = jaData.getJSONObject(i);

                                            // getJSONObject throws when "picture" is absent, and
                                            // the catch then reports "failed" for the whole list,
                                            // not just that entry.
                                            jsPicData = jsData.getJSONObject("picture");
                                            jsFriendItem = new JSONObject();
                                            jsFriendItem.put("id", jsData.optString("id"));
                                            jsFriendItem.put("name", jsData.optString("name"));
                                            if (jsPicData != null) {
                                                jsPicDataItem = jsPicData.optJSONObject("data");
                                                if (jsPicDataItem != null) {
                                                    jsFriendItem.put("url", jsPicDataItem.optString("url"));
                                                }
                                            }
                                            jaFriend.put(jsFriendItem);
                                        }

                                        FacebookBridge.callLuaInviteFriendsInfo(jaFriend.toString(), true);
                                    } catch (Exception ex) {
                                        FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                                    }
                                } else {
                                    FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                            }
                        }
                    }
                }
            );

            // The limit parameter is sent only for a non-null, non-empty string; otherwise the
            // server's default page size applies.
            if (limit != null && limit.length() > 0) {
                Bundle params = new Bundle();
                params.putString("limit", limit);
                request.setParameters(params);
            }
            request.executeAsync();
        }
    }

    /**
     * Builds a new dialog and callback on every call. When isLocal is true, url is a file path
     * decoded into a photo; otherwise it is shared as a link. If the SDK cannot show that content
     * type, nothing appears and Lua gets no callback.
     */
    public void showShareDialog(String url, boolean isLocal) {
        Log.i(TAG, "showShareDialog IxdeLinActivity.getContext() == null : " + (IxdeLinActivity.getContext() == null));
        ShareDialog shareDialog = new ShareDialog(IxdeLinActivity.getContext());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "showShareDialog, result:" + result.toString());

                FacebookBridge.callLuaShareFeed("success", false);
            }

            @Override
            public void onCancel() {
                FacebookBridge.callLuaShareFeed("canceled", false);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "showShareDialog, error.getMessage:" + error.getMessage());
                FacebookBridge.callLuaShareFeed("failed", false);
            }
        });

        if (isLocal) {
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                Bitmap image = BitmapFactory.decodeFile(url);
                SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
                SharePhotoContent contentPhoto = new SharePhotoContent.Builder().addPhoto(photo).build();
                shareDialog.show(contentPhoto);
            }
        } else {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent contentLink = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
                shareDialog.show(contentLink);
            }
        }
    }

    /**
     * Shows the cached bitmap only when one exists and the URL check passes; otherwise it
     * downloads in the background, and postFB runs when the download finishes. sharePhotoUrl is
     * updated at once, before any download completes.
     */
    public void sharePhoto(String photoUrl) {
        Log.i(TAG, "sharePhoto, sharePhotoBmp:" + sharePhotoBmp + ", sharePhotoUrl:" + sharePhotoUrl + ", photoUrl:" + photoUrl);
        if (sharePhotoBmp == null || sharePhotoUrl != photoUrl) {
            new DownloadImgTask().execute(photoUrl);
        } else {
            postFB(sharePhotoBmp);
        }
        sharePhotoUrl = photoUrl;
    }

    /**
     * Swaps the new bitmap into the cache and shows it. After that it recycles the previous
     * bitmap, but only if it is a different object that is not yet recycled, so a reused bitmap is
     * never recycled while it is being shared.
     */
    private void postFB(Bitmap bitmap) {
        if (sharePhotoDialog == null) {
            sharePhotoDialog = new ShareDialog(IxdeLinActivity.getContext());
            sharePhotoDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "sharePhoto, result:" + result.toString());
                    FacebookBridge.callLuaSharePhoto("success", false);
                }

                @Override
                public void onCancel() {
                    FacebookBridge.callLuaSharePhoto("canceled", false);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "sharePhoto, error.getMessage:" + error.getMessage());
                    FacebookBridge.callLuaSharePhoto("failed", false);
                }
            });
        }
        Bitmap oldBmp = sharePhotoBmp;
        sharePhotoBmp = bitmap;
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        sharePhotoDialog.show(content);
        if (oldBmp != null && oldBmp != bitmap && !oldBmp.isRecycled()) {
            oldBmp.recycle();
        }
    }

    /**
     * Downloads and decodes one image from the first URL argument. Any exception is logged and the
     * task yields null; onPostExecute runs on the UI thread and hands the result to postFB.
     */
    private class DownloadImgTask extends AsyncTask<String, Void, Bitmap> {
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon = null;
            try {
                InputStream in = new URL(urlDisplay).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            postFB(result);
        }
    }

    /**
     * Results go to Lua with the flag true. Recipients are joined with commas, so ["a","b","c"]
     * becomes "a,b,c". An empty recipient list is reported as "failed".
     */
    public void showGameRequestDialog() {
        GameRequestDialog requestDialog = new GameRequestDialog(IxdeLinActivity.getContext());
        requestDialog.registerCallback(callbackManager,
            new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    List<String> requestRecipients = result.getRequestRecipients();
                    int length = requestRecipients.size();
                    if (length > 0) {
                        String value = requestRecipients.get(0);
                        for (int i = 1; i < length; i++) {
                            value += "," + requestRecipients.get(i);
                        }

                        Log.d(TAG, "showGameRequestDialog, onSuccess, value:" + value);
                        FacebookBridge.callLuaInviteResult(value, true);
                    } else {
                        Log.d(TAG, "showGameRequestDialog, onSuccess");
                        FacebookBridge.callLuaInviteResult("failed", true);
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "showGameRequestDialog, onCancel");
                    FacebookBridge.callLuaInviteResult("canceled", true);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "showGameRequestDialog, error.getMessage:" + error.getMessage());
                    FacebookBridge.callLuaInviteResult("failed", true);
                }
            }
        );

        Log.d(TAG, "GameRequestDialog.canShow:" + GameRequestDialog.canShow());

        // When the dialog cannot be shown, only a Toast appears and Lua receives no invite result.
        if (GameRequestDialog.canShow()) {
            GameRequestContent content = new GameRequestContent.Builder().setMessage("ggtexas").build();
            requestDialog.show(content);
        } else {
            Toast.makeText(IxdeLinActivity.getContext(),
                "GameRequestDialog.canShow() is false, dialog can not show", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the first pending app request and sends {"requestId","requestData"} to Lua. An empty
     * data array sends "{}". A missing token, an SDK error or a JSON parse error sends "failed".
     */
    public void getRequestId() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            FacebookBridge.callLuaGetRequestId("failed", true);
            return;
        }

        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "me/apprequests",
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null) {
                        FacebookBridge.callLuaGetRequestId("failed", true);
                    } else {
                        String rawStr = response.getRawResponse();
                        Log.d(TAG, "getRequestId, rawStr:" + rawStr);
                        try {
                            JSONArray jaData = new JSONObject(rawStr).getJSONArray("data");
                            JSONObject jsonObject = new JSONObject();
                            if (jaData != null && jaData.length() > 0) {
                                JSONObject item = jaData.getJSONObject(0);
                                String requestId = item.optString("id");
                                String requestData = item.optString("data");

                                jsonObject.putOpt("requestId", requestId);
                                jsonObject.putOpt("requestData", requestData);
                            }
                            FacebookBridge.callLuaGetRequestId(jsonObject.toString(), true);
                        } catch (Exception e) {
                            FacebookBridge.callLuaGetRequestId("failed", true);
                        }
                    }
                }
            }
        );
        request.executeAsync();
    }

    /**
     * Deletes a request by id asynchronously. A missing token returns silently, and the outcome is
     * only logged, never passed to Lua.
     */
    public void deleteRequestId(String requestId) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return;
        }

        GraphRequest request = GraphRequest.newDeleteObjectRequest(accessToken, requestId,
            new GraphRequest.Callback() {
				public void onCompleted(GraphResponse response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.d(TAG, "deleteRequestId, error=" + error.toString());
					} else {
						String rawStr = response.getRawResponse();
						Log.d(TAG, "deleteRequestId, rawStr=" + rawStr);
					}
				}
			}
        );
        request.executeAsync();
    }

    /**
     * Cancels any pending retry timer first, so a scheduled reLogin cannot fire after this fetch
     * has started. An SDK error sends its message to Lua, and HTTP 200 sends {exptime, token,
     * fbId}; any other status sends "failed". A thrown exception uses the retry budget.
     */
    private void fetchUserInfo(final AccessToken accessToken) {
        Log.d(TAG, "fetchUserInfo, accessToken:" + accessToken);
        cancelTimer();
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    Log.d(TAG, "newMeRequest, object:" + object);
                    if (response.getError() != null) {
                        Log.e(TAG, "fetchUserInfo Error!! " + response.getError().getErrorMessage());
                        FacebookBridge.callLuaLogin(response.getError().getErrorMessage(), false);
                        return;
                    }

                    try {
                        HttpURLConnection conn = response.getConnection();
                        int code = conn.getResponseCode();
                        Log.d(TAG, "fetchUserInfo, code:" + code);

                        if (code == HttpURLConnection.HTTP_OK) {
                            Date expriedDate = accessToken.getExpires();
                            String token = accessToken.getToken();
                            String id = accessToken.getUserId();
                            // Expiry is sent as milliseconds since the epoch, taken from the token
                            // and not from the response body.
                            long exptime = expriedDate.getTime();

                            JSONObject json = new JSONObject();
                            json.put("exptime", exptime);
                            json.put("token", token);
                            json.put("fbId", id);

                            FacebookBridge.callLuaLogin(json.toString(), false);
                        } else {
                            FacebookBridge.callLuaLogin("failed", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Each exception raises the count by one; reLogin retries only while the
                        // count stays below loginCount, and after that Lua gets "failed".
                        curLoginCount++;
                        if (curLoginCount < loginCount) {
                            reLogin();
                        } else {
                            FacebookBridge.callLuaLogin("failed", false);
                        }
                    }
                }
            }
        );
        request.executeAsync();
    }
}
