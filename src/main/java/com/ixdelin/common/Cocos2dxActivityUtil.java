package com.ixdelin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.IxdeLinActivity;

/**
 * Thread hops for the plugins: the UI thread, the GL thread where Lua runs, and a background
 * thread. runOnResumed holds a task until the activity is resumed; IxdeLinActivity reports its
 * resume and pause through onResume and onPause.
 */
public class Cocos2dxActivityUtil {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final List<Runnable> resumedTasks = new ArrayList<Runnable>();
    private static boolean isResumed = false;

    /**
     * Runs the task now while the activity is resumed, else when it next resumes.
     */
    public static void runOnResumed(Runnable runnable) {
        synchronized (resumedTasks) {
            if (!isResumed) {
                resumedTasks.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    public static void onResume() {
        List<Runnable> tasks;
        synchronized (resumedTasks) {
            isResumed = true;
            tasks = new ArrayList<Runnable>(resumedTasks);
            resumedTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public static void onPause() {
        synchronized (resumedTasks) {
            isResumed = false;
        }
    }

    public static void runOnGLThread(Runnable runnable) {
        IxdeLinActivity.getContext().runOnGLThread(runnable);
    }

    public static void runOnGLThreadDelay(final Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    public static void runOnUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void runOnBGThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
