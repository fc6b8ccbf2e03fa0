// Stand-in for the Facebook SDK (stubs/): ShareDialog starts the stand-in share screen and decodes
// its answer. Each instance has its own request code (from a counter starting at 0xFB01, shared
// with GameRequestDialog), so an answer reaches the dialog that was shown.
//
// Screen: activity.startActivityForResult(intent, <instance code>) with action
// "com.facebook.stub.SHARE" and extras
//   - link content: "link" (String, the content URL)
//   - photo content: "photo_count" (int) and "has_bitmap" (boolean, true when every photo has a
//     bitmap that is not recycled); the bitmaps themselves are not kept past show().
// Answer (through CallbackManager.onActivityResult with the instance code):
//   - an "error" String extra, with any result code -> onError(FacebookException(error))
//   - RESULT_OK -> onSuccess(Sharer.Result) with the "post_id" String extra (may be null)
//   - any other result code (RESULT_CANCELED) -> onCancel()
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    private static final String ACTION_SHARE = "com.facebook.stub.SHARE";
    private static final String EXTRA_LINK = "link";
    private static final String EXTRA_PHOTO_COUNT = "photo_count";
    private static final String EXTRA_HAS_BITMAP = "has_bitmap";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_POST_ID = "post_id";

    private static final AtomicInteger NEXT_REQUEST_CODE = new AtomicInteger(0xFB01);

    private final Activity activity;
    private final int requestCode;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        this.requestCode = nextRequestCode();
    }

    /** Request codes for ShareDialog and GameRequestDialog instances. */
    static int nextRequestCode() {
        return NEXT_REQUEST_CODE.getAndIncrement();
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
                Log.d(TAG, "share answer, requestCode:" + requestCode + ", resultCode:" + resultCode
                    + ", error:" + error);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra(EXTRA_POST_ID) : null));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_LINK, content.getContentUrl() != null ? content.getContentUrl().toString() : null);
        start(intent);
    }

    public void show(SharePhotoContent content) {
        boolean hasBitmap = !content.getPhotos().isEmpty();
        for (SharePhoto photo : content.getPhotos()) {
            if (photo.getBitmap() == null || photo.getBitmap().isRecycled()) {
                hasBitmap = false;
            }
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_PHOTO_COUNT, content.getPhotos().size());
        intent.putExtra(EXTRA_HAS_BITMAP, hasBitmap);
        start(intent);
    }

    private void start(Intent intent) {
        Log.d(TAG, "show, requestCode:" + requestCode);
        activity.startActivityForResult(intent, requestCode);
    }
}
