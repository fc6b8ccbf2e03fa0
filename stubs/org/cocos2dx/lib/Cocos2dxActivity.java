/*
 * Stand-in for the cocos2d-x engine's activity (stubs/): the engine itself is not rebuilt. It is a
 * plain Activity, and the GL thread where Lua runs is the main looper here, so runOnGLThread posts
 * the task to the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private static final Handler glHandler = new Handler(Looper.getMainLooper());

    public void runOnGLThread(final Runnable runnable) {
        glHandler.post(runnable);
    }
}
