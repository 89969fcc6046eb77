// Stand-in for the VK Android SDK (VKCallback); the VK API server is VKWorld.
package com.vk.sdk;

import com.vk.sdk.g.d_2;

/** The answer of a sign-in: the token, or the error. */
public interface c_2<T> {
    void a(T result);

    void a(d_2 error);
}
