// Stand-in for the VK Android SDK (VKStringJoiner); the VK API server is VKWorld.
package com.vk.sdk.util;

import java.util.Map;

public class VKStringJoiner {
    /** Joins the params as "k=v&k=v". */
    public static String joinParams(Map<String, String> params) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (joined.length() > 0) joined.append('&');
            joined.append(param.getKey()).append('=').append(param.getValue());
        }
        return joined.toString();
    }
}
