// Stand-in for the VK Android SDK (VKBatchRequest); the VK API server is VKWorld.
package com.vk.sdk.g;

import android.os.Handler;
import android.os.Looper;

/**
 * Requests sent together: the answers in their order, or the first error, on the main looper.
 */
public class b_2 {
    private final g_2[] requests;

    public b_2(g_2... requests) {
        this.requests = requests;
    }

    public void a(final b_3 listener) {
        final h_2[] responses = new h_2[requests.length];
        d_2 error = null;
        for (int i = 0; i < requests.length && error == null; i++) {
            Object result = requests[i].run();
            if (result instanceof d_2) error = (d_2) result;
            else responses[i] = (h_2) result;
        }
        final d_2 failed = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failed != null) listener.a(failed);
                else listener.a(responses);
            }
        });
    }

    /** The batch's listener. */
    public static class b_3 {
        public void a(h_2[] responses) {
        }

        public void a(d_2 error) {
        }
    }
}
