package com.ixredex.mypersonalchatbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.VKSignInActivity;

/**
 * Starts the VK sign-in screen for a result; VKSdk.onActivityResult in the caller's onActivityResult takes it.
 */
class AuthLauncher {

    void launch(Activity activity, Bundle options, int requestCode, String[] scope) {
        Intent intent = new Intent(activity, VKSignInActivity.class);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, requestCode, options);
    }
}
