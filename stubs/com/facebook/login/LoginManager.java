// Stand-in for the Facebook SDK (stubs/): LoginManager starts the stand-in login screen and
// decodes its answer.
//
// Screen: activity.startActivityForResult(intent, 0xFB00) with action "com.facebook.stub.LOGIN"
// and extra "permissions" (ArrayList<String>, via getStringArrayListExtra).
// Answer (through CallbackManager.onActivityResult with request code 0xFB00):
//   - an "error" String extra, with any result code -> onError(FacebookAuthorizationException(error))
//   - RESULT_OK -> extras "token" (String), "user_id" (String), "expires" (long, ms since the epoch)
//     become an AccessToken that is made current, then onSuccess(LoginResult); RESULT_OK without a
//     "token" extra -> onError(FacebookAuthorizationException)
//   - any other result code (RESULT_CANCELED) -> onCancel()
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final int LOGIN_REQUEST_CODE = 0xFB00;
    private static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_EXPIRES = "expires";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
                String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
                Log.d(TAG, "login answer, resultCode:" + resultCode + ", error:" + error);
                if (error != null) {
                    callback.onError(new FacebookAuthorizationException(error));
                } else if (resultCode == Activity.RESULT_OK && token == null) {
                    callback.onError(new FacebookAuthorizationException("login answer has no token"));
                } else if (resultCode == Activity.RESULT_OK) {
                    AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                        new Date(data.getLongExtra(EXTRA_EXPIRES, 0L)));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
