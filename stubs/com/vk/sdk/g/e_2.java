// Stand-in for the VK Android SDK (VKParameters); the VK API server is VKWorld.
package com.vk.sdk.g;

import java.util.HashMap;

/** A request's parameters. */
public class e_2 extends HashMap<String, Object> {
    /** From key, value, key, value, ... */
    public static e_2 a(Object... keysAndValues) {
        e_2 params = new e_2();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return params;
    }
}
