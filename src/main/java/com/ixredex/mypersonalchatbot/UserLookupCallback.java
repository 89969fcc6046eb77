package com.ixredex.mypersonalchatbot;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

class UserLookupCallback extends VKRequest.VKRequestListener {

    final SendRetryCallback retryCallback;

    UserLookupCallback(SendRetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        // Only the first user of the list is used. The notification text joins two of its fields
        // with a space.
        VKApiUser vkUser = ((VKList<VKApiUser>) response.parsedModel).get(0);
        retryCallback.task.botWorker.service.notifyUser(
                retryCallback.task.record.getMessage(),
                vkUser.first_name + " " + vkUser.last_name);
    }
}
