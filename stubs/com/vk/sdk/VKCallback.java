// Stand-in for the VK Android SDK (VKCallback); the VK API server is VKWorld.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

/** The answer of a sign-in: the token, or the error. */
public interface VKCallback<T> {
    void onResult(T result);

    void onError(VKError error);
}
