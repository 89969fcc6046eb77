/*
 * Handles the two-request batch that ConversationLoadListener sends when its conversations held
 * extra users but no communities. Responses arrive in the order the batch was built: index 0 is
 * friends.get and index 1 is users.get for the conversation users. Both are appended to the
 * fragment's names, ids and images lists, which stay parallel by position. The chat picker then
 * opens with the listener's excluded ids, name and image maps and result list. A failure logs,
 * shows a toast and hides the progress bar without opening the picker.
 */
package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.Toast;

import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

class BatchTwoUsersListener extends VKBatchRequest.VKBatchRequestListener {
    final ConversationLoadListener listener;

    BatchTwoUsersListener(ConversationLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(VKResponse[] responses) {
        super.onComplete(responses);
        // Stops before touching the fragment's lists or resources if it was detached while the
        // batch ran.
        if (!listener.fragment.isAdded()) return;
        //Парсинг ответов
        int usersCount = ((VKList) responses[0].parsedModel).size();
        VKApiUserFull user;
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[0].parsedModel).get(i);
            // Friends are filtered only against excludedIds, by decimal id string.
            if (!listener.excludedIds.contains(Integer.toString(user.getId()))) {
                listener.fragment.names.add(user.first_name+" "+user.last_name);
                listener.fragment.ids.add(Integer.toString(user.getId()));
                listener.fragment.images.add(user.photo_50);
            }
        }
        // The second list holds the ids ConversationLoadListener collected after leaving out ids
        // that fragment.ids already held at that time.
        usersCount = ((VKList) responses[1].parsedModel).size();
        for (int i = 0; i < usersCount; i++) {
            user = (VKApiUserFull) ((VKList) responses[1].parsedModel).get(i);
            // Skips deactivated or blacklisted users and ids already added from index 0, so nobody
            // is listed twice.
            if(!user.deactivated && !user.blacklisted && !listener.fragment.ids.contains(String.valueOf(user.getId()))) {
                listener.fragment.names.add(user.first_name+" "+user.last_name);
                listener.fragment.ids.add(Integer.toString(user.getId()));
                listener.fragment.images.add(user.photo_50);
            }
        }
        // The lists were filled friends first, then conversation users, and the picker shows them
        // in that order.
        listener.fragment.showChatPicker(listener.excludedIds, listener.chatNames, listener.chatImages, listener.resultList);
        listener.fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        if (!listener.fragment.isAdded()) return;
        ErrorLogger.create("Ошибка загрузки списка пользователей: " + error.toString())
                .save(listener.fragment.getActivity(), listener.fragment.formattedDate);
        Toast.makeText(listener.fragment.getActivity(), listener.fragment.getString(R.string.error_loading_list) + " "
                + error.toString(), Toast.LENGTH_LONG).show();
        listener.fragment.progressBar.setVisibility(View.GONE);
    }
}
