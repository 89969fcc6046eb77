// Stand-in for the VK Android SDK (VKApiMessage); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** A message of an answer. */
public class VKApiMessage {
    /** out: the account's own message. */
    public boolean e;
    /** text. */
    public String g;

    public VKApiMessage(JSONObject json) {
        e = json.optInt("out") == 1;
        g = json.optString("text");
    }
}
