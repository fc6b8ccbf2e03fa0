package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import java.util.Arrays;

import org.junit.Test;

public class LuaCallManagerTest extends ActivityTestBase {

    @Test
    public void batteryBroadcastSetsLevelAndReachesLua() {
        launch();
        LuaCallManager.setBatteryCallbackId(11);
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(Arrays.asList("42"), lua(11));
        assertEquals(42, LuaCallManager.getBatteryLevel());
    }
}
