// Stand-in for the VK Android SDK (VKSdk); the VK API server is VKWorld.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.vk.sdk.api.VKError;
import com.vk.sdk.util.VKStringJoiner;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in state. The signed-in accounts are the id -> token map under KEY in the default
 * SharedPreferences (the app adds to it too); lastToken is the token of the last sign-in.
 */
public class VKSdk {
    static final String KEY = "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH";
    /** The request code of the sign-in screen. */
    public static final int SIGN_IN = 10485;
    /** The token of the last sign-in; a request without access_token sends it. */
    public static String lastToken;

    /**
     * Takes the result of the sign-in screen (VKSignInActivity): the token is saved in the map
     * under its user id and given to callback; a cancelled sign-in gives the error -102. False for
     * other request codes.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != SIGN_IN) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            callback.onError(new VKError(-102, "Canceled", null));
            return true;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", data.getStringExtra("access_token"));
        params.put("expires_in", data.getStringExtra("expires_in"));
        params.put("user_id", data.getStringExtra("user_id"));
        params.put("created", String.valueOf(System.currentTimeMillis()));
        String saved = VKStringJoiner.joinParams(params);
        Map<String, String> tokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), KEY);
        tokens.put(data.getStringExtra("user_id"), saved);
        save(tokens);
        lastToken = data.getStringExtra("access_token");
        callback.onResult(VKAccessToken.tokenFromUrlString(saved));
        return true;
    }

    /** Whether any account is signed in. */
    public static boolean isLoggedIn() {
        return !VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), KEY).isEmpty();
    }

    /** Signs all accounts out. */
    public static void logout() {
        save(new HashMap<String, String>());
        lastToken = null;
    }

    /** Signs the account with this id out. */
    public static void logout(String id) {
        Map<String, String> tokens = VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), KEY);
        VKAccessToken token = VKAccessToken.tokenFromUrlString(tokens.remove(id));
        if (token != null && token.accessToken != null && token.accessToken.equals(lastToken)) lastToken = null;
        save(tokens);
    }

    private static void save(Map<String, String> tokens) {
        PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext()).edit()
                .putString(KEY, new JSONObject(tokens).toString()).apply();
    }
}
