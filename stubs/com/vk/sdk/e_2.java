// Stand-in for the VK Android SDK (VKSdk); the VK API server is VKWorld.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.vk.sdk.g.d_2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in state. The signed-in accounts are the id -> token map under KEY in the default
 * SharedPreferences (the app adds to it too); c is the token of the last sign-in.
 */
public class e_2 {
    static final String KEY = "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH";
    /** The request code of the sign-in screen. */
    static final int SIGN_IN = 10485;
    /** The token of the last sign-in; a request without access_token sends it. */
    public static String c;

    /**
     * Takes the result of the sign-in screen (VKSignInActivity): the token is saved in the map
     * under its user id and given to callback; a cancelled sign-in gives the error -102. False for
     * other request codes.
     */
    public static boolean a(int requestCode, int resultCode, Intent data, c_2<a_2> callback) {
        if (requestCode != SIGN_IN) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            callback.a(new d_2(-102, "Canceled", null));
            return true;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", data.getStringExtra("access_token"));
        params.put("expires_in", data.getStringExtra("expires_in"));
        params.put("user_id", data.getStringExtra("user_id"));
        params.put("created", String.valueOf(System.currentTimeMillis()));
        String saved = com.vk.sdk.i.b_2.a(params);
        Map<String, String> tokens = a_2.b(f_2.a(), KEY);
        tokens.put(data.getStringExtra("user_id"), saved);
        save(tokens);
        c = data.getStringExtra("access_token");
        callback.a(a_2.b(saved));
        return true;
    }

    /** Whether any account is signed in. */
    public static boolean e() {
        return !a_2.b(f_2.a(), KEY).isEmpty();
    }

    /** Signs all accounts out. */
    public static void f() {
        save(new HashMap<String, String>());
        c = null;
    }

    /** Signs the account with this id out. */
    public static void a(String id) {
        Map<String, String> tokens = a_2.b(f_2.a(), KEY);
        a_2 token = a_2.b(tokens.remove(id));
        if (token != null && token.a != null && token.a.equals(c)) c = null;
        save(tokens);
    }

    private static void save(Map<String, String> tokens) {
        PreferenceManager.getDefaultSharedPreferences(f_2.a()).edit()
                .putString(KEY, new JSONObject(tokens).toString()).apply();
    }
}
