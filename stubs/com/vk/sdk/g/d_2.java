// Stand-in for the VK Android SDK (VKError); the VK API server is VKWorld.
package com.vk.sdk.g;

/**
 * A failed request or sign-in. For an error of the VK API, f and g are the API's error_code and
 * error_msg, and d holds the API error (the same code and message).
 */
public class d_2 {
    /** The code. */
    public int f;
    /** The message. */
    public String g;
    /** The VK API error; null for other errors. */
    public d_2 d;
    /** The request that failed; null for a sign-in. */
    public g_2 e;
    /** For a captcha (14): its captcha_sid and the address of its picture; else empty. */
    public String captchaSid = "";
    public String captchaImg = "";

    public d_2(int code, String message, g_2 request) {
        f = code;
        g = message;
        e = request;
    }

    @Override
    public String toString() {
        return "VKError (" + f + ": " + g + ")";
    }
}
