// Stand-in for the VK Android SDK (VKResponse); the VK API server is VKWorld.
package com.vk.sdk.api;

import org.json.JSONObject;

/** A request's answer. */
public class VKResponse {
    /** The answer as sent: {"response": ...}. */
    public JSONObject json;
    /** The parsed answer (a VKList of VKApiUserFull for users.get and friends.get), else null. */
    public Object parsedModel;

    VKResponse(JSONObject json, Object parsed) {
        this.json = json;
        parsedModel = parsed;
    }
}
