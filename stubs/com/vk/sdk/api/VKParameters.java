// Stand-in for the VK Android SDK (VKParameters); the VK API server is VKWorld.
package com.vk.sdk.api;

import java.util.HashMap;

/** A request's parameters. */
public class VKParameters extends HashMap<String, Object> {
    /** From key, value, key, value, ... */
    public static VKParameters from(Object... keysAndValues) {
        VKParameters params = new VKParameters();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return params;
    }
}
