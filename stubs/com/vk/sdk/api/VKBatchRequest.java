// Stand-in for the VK Android SDK (VKBatchRequest); the VK API server is VKWorld.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Requests sent together: the answers in their order, or the first error, on the main looper.
 */
public class VKBatchRequest {
    private final VKRequest[] requests;

    public VKBatchRequest(VKRequest... requests) {
        this.requests = requests;
    }

    public void executeWithListener(final VKBatchRequestListener listener) {
        final VKResponse[] responses = new VKResponse[requests.length];
        VKError error = null;
        for (int i = 0; i < requests.length && error == null; i++) {
            // As in VKRequest, each request is answered here on the calling thread; only the
            // listener call goes to the main looper.
            Object result = requests[i].run();
            if (result instanceof VKError) error = (VKError) result;
            else responses[i] = (VKResponse) result;
        }
        final VKError failed = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failed != null) listener.onError(failed);
                else listener.onComplete(responses);
            }
        });
    }

    /** The batch's listener. */
    public static class VKBatchRequestListener {
        public void onComplete(VKResponse[] responses) {
        }

        public void onError(VKError error) {
        }
    }
}
