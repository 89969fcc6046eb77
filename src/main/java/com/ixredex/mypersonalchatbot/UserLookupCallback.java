package com.ixredex.mypersonalchatbot;

import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.g.g_2;
import com.vk.sdk.g.h_2;

class UserLookupCallback extends g_2.e_2 {

    final SendRetryCallback retryCallback;

    UserLookupCallback(SendRetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void a(h_2 response) {
        super.a(response);
        // Only the first user of the list is used. The notification text joins two of its fields
        // with a space.
        VKApiUser vkUser = ((VKList<VKApiUser>) response.c).get(0);
        retryCallback.task.botWorker.service.notifyUser(
                retryCallback.task.record.getMessage(),
                vkUser.b + " " + vkUser.c);
    }
}
