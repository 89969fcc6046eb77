// Stand-in for the VK Android SDK (VKUIHelper); the VK API server is VKWorld.
package com.vk.sdk;

import android.content.Context;

public class VKUIHelper {
    /** The application context: Android's current application, which Robolectric sets too. */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
