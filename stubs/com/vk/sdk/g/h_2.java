// Stand-in for the VK Android SDK (VKResponse); the VK API server is VKWorld.
package com.vk.sdk.g;

import org.json.JSONObject;

/** A request's answer. */
public class h_2 {
    /** The answer as sent: {"response": ...}. */
    public JSONObject b;
    /** The parsed answer (a VKList of VKApiUserFull for users.get and friends.get), else null. */
    public Object c;

    h_2(JSONObject json, Object parsed) {
        b = json;
        c = parsed;
    }
}
