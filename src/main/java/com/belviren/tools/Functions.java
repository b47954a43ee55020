/*
 * Hands a string to a Lua callback on the GL thread and then releases it, so each luaFunctionId
 * answers only once.
 */
package com.belviren.tools;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Functions {
    public static void luaFunction(Cocos2dxActivity activity, int luaFunctionId, String value) {
        activity.runOnGLThread(() -> {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, value);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        });
    }
}
