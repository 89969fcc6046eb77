// Stand-in for the VK Android SDK (VKRequest); the VK API server is VKWorld.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKWorld;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A VK API request. The VK world answers at once on the calling thread; executeWithListener then
 * posts the callback to the main looper (on the calling thread after
 * setUseLooperForCallListener(false)), executeSyncWithListener calls back on the calling thread.
 */
public class VKRequest {
    /** The method name. */
    public final String methodName;
    private final VKParameters params;
    /** Parse the answer into a VKList of VKApiUserFull. */
    boolean users;
    private boolean looper = true;
    private boolean sync;
    private VKRequestListener listener;

    public VKRequest(String method, VKParameters parameters) {
        methodName = method;
        params = parameters != null ? parameters : new VKParameters();
    }

    /** The parameters. */
    public VKParameters getMethodParameters() {
        return params;
    }

    /** false: executeWithListener calls back on the calling thread. */
    public void setUseLooperForCallListener(boolean useLooper) {
        looper = useLooper;
    }

    /** Asynchronous: the callback comes on the main looper (see setUseLooperForCallListener). */
    public void executeWithListener(final VKRequestListener requestListener) {
        listener = requestListener;
        sync = false;
        // Unlike the VK Android SDK, which sends the request on a background thread, this stub
        // asks the VK world on the calling thread, so the call blocks until the answer exists and
        // only the callback is posted.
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
    public void executeSyncWithListener(VKRequestListener requestListener) {
        listener = requestListener;
        sync = true;
        deliver(requestListener, run());
    }

    /** Sends the request again, the same way, to the same listener. */
    public void repeat() {
        if (sync) executeSyncWithListener(listener);
        else executeWithListener(listener);
    }

    /** Asks the VK world: a VKResponse, or a VKError for an error. */
    Object run() {
        Map<String, Object> sent = new HashMap<>(params);
        if (!sent.containsKey("access_token") && VKSdk.lastToken != null) sent.put("access_token", VKSdk.lastToken);
        JSONObject json = VKWorld.call(methodName, sent);
        JSONObject apiError = json.optJSONObject("error");
        if (apiError != null) {
            // Unlike the VK Android SDK, where an API error's own errorCode is VK_API_ERROR (-101)
            // and only apiError carries the API's code, this stub puts the API's code in both.
            VKError error = new VKError(apiError.optInt("error_code"), apiError.optString("error_msg"), this);
            error.apiError = new VKError(error.errorCode, error.errorMessage, this);
            error.captchaSid = apiError.optString("captcha_sid");
            error.captchaImg = apiError.optString("captcha_img");
            return error;
        }
        return new VKResponse(json, users ? parseUsers(json.opt("response")) : null);
    }

    static void deliver(VKRequestListener requestListener, Object result) {
        if (result instanceof VKError) requestListener.onError((VKError) result);
        else requestListener.onComplete((VKResponse) result);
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
    public static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
