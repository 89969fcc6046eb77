// Stand-in for the VK Android SDK (VKApiUserFull); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** A user of an answer with the extra fields. */
public class VKApiUserFull extends VKApiUser {
    /** Deleted or banned. */
    public boolean deactivated;
    public boolean blacklisted;

    public VKApiUserFull(JSONObject json) {
        super(json);
        deactivated = json.has("deactivated");
        blacklisted = json.optInt("blacklisted") == 1;
    }
}
