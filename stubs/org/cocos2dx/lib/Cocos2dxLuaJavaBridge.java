/*
 * Stand-in for the cocos2d-x Lua bridge (stubs/): it stands for Lua. Each string handed to a Lua
 * function handle, and each handle released, is written to the log under the tag
 * Cocos2dxLuaJavaBridge ("call <handle> <value>", "release <handle>"), where the start example
 * and the tests read what reached Lua.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d(TAG, "call " + luaFunctionId + " " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.d(TAG, "release " + luaFunctionId);
        return 0;
    }
}
