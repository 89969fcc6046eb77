// Stand-in for the VK Android SDK (VKAccessToken); the VK API server is VKWorld.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access token as the app saves it: "access_token=..&expires_in=..&user_id=..&created=..".
 */
public class VKAccessToken {
    /** The access_token. */
    public String accessToken;
    /** The user_id it was saved with. */
    String userId;

    /**
     * The id -> saved token map kept as a JSON object under key in the default SharedPreferences;
     * empty when nothing is saved. The map is the caller's to change.
     */
    public static Map<String, String> tokensFromSharedPreferences(Context context, String key) {
        Map<String, String> tokens = new LinkedHashMap<>();
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (saved == null) return tokens;
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                String id = ids.next();
                tokens.put(id, json.getString(id));
            }
        } catch (JSONException ignored) {
        }
        return tokens;
    }

    /** Parses one saved token; null for null. */
    public static VKAccessToken tokenFromUrlString(String saved) {
        if (saved == null) return null;
        Map<String, String> params = new HashMap<>();
        for (String pair : saved.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(pair.substring(0, i), pair.substring(i + 1));
        }
        VKAccessToken token = new VKAccessToken();
        // Only access_token and user_id are read; expires_in and created are dropped. The VK SDK's
        // token also keeps its expiry and creation time.
        token.accessToken = params.get("access_token");
        token.userId = params.get("user_id");
        return token;
    }
}
