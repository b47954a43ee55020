package org.cocos2dx.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the engine's Lua bridge: no Lua; it keeps what each Lua function received. */
public class Cocos2dxLuaJavaBridge {
    public static final Map<Integer, String> received = new ConcurrentHashMap<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        received.put(luaFunctionId, value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        // Releases nothing; the engine frees the Lua function reference here.
        return 0;
    }
}
