// Stand-in for the Facebook SDK (stubs/): GameRequestDialog starts the stand-in game-request
// screen and decodes its answer. Each instance has its own request code (from the counter shared
// with ShareDialog), so an answer reaches the dialog that was shown.
//
// Screen: activity.startActivityForResult(intent, <instance code>) with action
// "com.facebook.stub.GAME_REQUEST" and extra "message" (String).
// Answer (through CallbackManager.onActivityResult with the instance code):
//   - an "error" String extra, with any result code -> onError(FacebookException(error))
//   - RESULT_OK -> onSuccess(Result) with the "request_id" String extra and the recipients from the
//     "to" String extra, comma separated ("11,22"); missing or empty gives an empty list
//   - any other result code (RESULT_CANCELED) -> onCancel()
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    private static final String TAG = "GameRequestDialog";
    private static final String ACTION_GAME_REQUEST = "com.facebook.stub.GAME_REQUEST";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_REQUEST_ID = "request_id";
    private static final String EXTRA_TO = "to";

    private final Activity activity;
    private final int requestCode;

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
        this.requestCode = ShareDialog.nextRequestCode();
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerHandler(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
                Log.d(TAG, "game request answer, requestCode:" + requestCode + ", resultCode:" + resultCode
                    + ", error:" + error);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    String requestId = data != null ? data.getStringExtra(EXTRA_REQUEST_ID) : null;
                    String to = data != null ? data.getStringExtra(EXTRA_TO) : null;
                    List<String> recipients = (to == null || to.isEmpty())
                        ? Collections.<String>emptyList()
                        : Arrays.asList(to.split(","));
                    callback.onSuccess(new Result(requestId, recipients));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(GameRequestContent content) {
        Log.d(TAG, "show, requestCode:" + requestCode);
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        activity.startActivityForResult(intent, requestCode);
    }
}
