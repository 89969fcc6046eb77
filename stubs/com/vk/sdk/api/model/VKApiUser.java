// Stand-in for the VK Android SDK (VKApiUser); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** A user of an answer. */
public class VKApiUser {
    private final int id;
    /** first_name. */
    public String b;
    /** last_name. */
    public String c;
    /** photo_50. */
    public String f;
    /** photo_100. */
    public String g;

    public VKApiUser(JSONObject json) {
        id = json.optInt("id");
        b = json.optString("first_name");
        c = json.optString("last_name");
        f = json.optString("photo_50", "https://vk.com/images/camera_50.png");
        g = json.optString("photo_100", "https://vk.com/images/camera_100.png");
    }

    /** The id. */
    public int a() {
        return id;
    }
}
