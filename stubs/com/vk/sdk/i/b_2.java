// Stand-in for the VK Android SDK (VKStringJoiner); the VK API server is VKWorld.
package com.vk.sdk.i;

import java.util.Map;

public class b_2 {
    /** Joins the params as "k=v&k=v". */
    public static String a(Map<String, String> params) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (joined.length() > 0) joined.append('&');
            joined.append(param.getKey()).append('=').append(param.getValue());
        }
        return joined.toString();
    }
}
