// Stand-in for the VK Android SDK (VKApiUserFull); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** A user of an answer with the extra fields. */
public class VKApiUserFull extends VKApiUser {
    /** The name to show: e is the first name. */
    public final Text g0 = new Text();
    /** deactivated (deleted or banned). */
    public boolean b0;
    /** blacklisted. */
    public boolean c0;

    public VKApiUserFull(JSONObject json) {
        super(json);
        g0.e = b;
        b0 = json.has("deactivated");
        c0 = json.optInt("blacklisted") == 1;
    }

    public static class Text {
        public String e;
    }
}
