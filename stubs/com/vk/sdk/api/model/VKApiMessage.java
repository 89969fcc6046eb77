// Stand-in for the VK Android SDK (VKApiMessage); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** A message of an answer. */
public class VKApiMessage {
    /** The account's own message. */
    public boolean out;
    public String text;

    public VKApiMessage(JSONObject json) {
        out = json.optInt("out") == 1;
        text = json.optString("text");
    }
}
