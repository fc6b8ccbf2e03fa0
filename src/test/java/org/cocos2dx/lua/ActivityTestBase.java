package org.cocos2dx.lua;

import android.content.Intent;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts IxdeLinActivity as the app starts, lets posted work run as the engine would, and reads
 * what reached Lua from the log that the Cocos2dxLuaJavaBridge stand-in writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineDrm.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ActivityTestBase {
    protected ActivityController<IxdeLinActivity> controller;
    protected IxdeLinActivity activity;

    protected IxdeLinActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(IxdeLinActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected IxdeLinActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * FileProvider keeps the roots of the first test's data folder in a static cache.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void finishActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Runs the main looper's tasks, delayed ones included, as the start does.
     */
    protected static void settle() {
        try {
            ExampleMain.settle();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Settles, then gives every string that reached this Lua function handle, in order.
     */
    protected static List<String> lua(int handle) {
        settle();
        List<String> values = new ArrayList<>();
        String prefix = "call " + handle + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith(prefix)) {
                values.add(item.msg.substring(prefix.length()));
            }
        }
        return values;
    }
}
