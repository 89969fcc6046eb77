// Stand-in for the VK Android SDK (VKApiUser); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import org.json.JSONObject;

/** A user of an answer. */
public class VKApiUser {
    private final int id;
    public String first_name;
    public String last_name;
    public String photo_50;
    public String photo_100;

    public VKApiUser(JSONObject json) {
        id = json.optInt("id");
        first_name = json.optString("first_name");
        last_name = json.optString("last_name");
        photo_50 = json.optString("photo_50", "https://vk.com/images/camera_50.png");
        photo_100 = json.optString("photo_100", "https://vk.com/images/camera_100.png");
    }

    public int getId() {
        return id;
    }
}
