// Stand-in for the VK Android SDK (VKRequest); the VK API server is VKWorld.
package com.vk.sdk.g;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKWorld;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A VK API request. The VK world answers at once on the calling thread; b(listener) then posts the
 * callback to the main looper (on the calling thread after a(false)), a(listener) calls back on the
 * calling thread.
 */
public class g_2 {
    /** The method name. */
    public final String d;
    private final com.vk.sdk.g.e_2 params;
    /** Parse the answer into a VKList of VKApiUserFull. */
    boolean users;
    private boolean looper = true;
    private boolean sync;
    private e_2 listener;

    public g_2(String method, com.vk.sdk.g.e_2 parameters) {
        d = method;
        params = parameters != null ? parameters : new com.vk.sdk.g.e_2();
    }

    /** The parameters. */
    public com.vk.sdk.g.e_2 e() {
        return params;
    }

    /** false: b(listener) calls back on the calling thread. */
    public void a(boolean useLooper) {
        looper = useLooper;
    }

    /** Asynchronous: the callback comes on the main looper (see a(boolean)). */
    public void b(final e_2 requestListener) {
        listener = requestListener;
        sync = false;
        final Object result = run();
        if (looper) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(requestListener, result);
                }
            });
        } else {
            deliver(requestListener, result);
        }
    }

    /** Synchronous: the callback comes on the calling thread before this returns. */
    public void a(e_2 requestListener) {
        listener = requestListener;
        sync = true;
        deliver(requestListener, run());
    }

    /** Sends the request again, the same way, to the same listener. */
    public void k() {
        if (sync) a(listener);
        else b(listener);
    }

    /** Asks the VK world: an h_2, or a d_2 for an error. */
    Object run() {
        Map<String, Object> sent = new HashMap<>(params);
        if (!sent.containsKey("access_token") && com.vk.sdk.e_2.c != null) sent.put("access_token", com.vk.sdk.e_2.c);
        JSONObject json = VKWorld.call(d, sent);
        JSONObject apiError = json.optJSONObject("error");
        if (apiError != null) {
            d_2 error = new d_2(apiError.optInt("error_code"), apiError.optString("error_msg"), this);
            error.d = new d_2(error.f, error.g, this);
            error.captchaSid = apiError.optString("captcha_sid");
            error.captchaImg = apiError.optString("captcha_img");
            return error;
        }
        return new h_2(json, users ? parseUsers(json.opt("response")) : null);
    }

    static void deliver(e_2 requestListener, Object result) {
        if (result instanceof d_2) requestListener.a((d_2) result);
        else requestListener.a((h_2) result);
    }

    private static VKList<VKApiUserFull> parseUsers(Object response) {
        JSONArray items = response instanceof JSONObject ? ((JSONObject) response).optJSONArray("items") : (JSONArray) response;
        VKList<VKApiUserFull> list = new VKList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            Object item = items.opt(i);
            list.add(new VKApiUserFull(item instanceof JSONObject ? (JSONObject) item
                    : new JSONObject(Collections.singletonMap("id", item))));
        }
        return list;
    }

    /** The request's listener. */
    public static class e_2 {
        public void a(h_2 response) {
        }

        public void a(d_2 error) {
        }
    }
}
