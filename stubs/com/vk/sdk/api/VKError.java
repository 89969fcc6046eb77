// Stand-in for the VK Android SDK (VKError); the VK API server is VKWorld.
package com.vk.sdk.api;

/**
 * A failed request or sign-in. For an error of the VK API, errorCode and errorMessage are the API's
 * error_code and error_msg, and apiError holds the API error (the same code and message).
 */
public class VKError {
    /** The code. */
    public int errorCode;
    /** The message. */
    public String errorMessage;
    /** The VK API error; null for other errors. */
    public VKError apiError;
    /** The request that failed; null for a sign-in. */
    public VKRequest request;
    /** For a captcha (14): its captcha_sid and the address of its picture; else empty. */
    public String captchaSid = "";
    public String captchaImg = "";

    public VKError(int code, String message, VKRequest request) {
        errorCode = code;
        errorMessage = message;
        this.request = request;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + ": " + errorMessage + ")";
    }
}
